/*
 * Lets a caller ask whether the file with a given name is playing.
 */
package com.hs.kbro.kbrohs.data;

public interface VideoFilePlaying {
	public boolean isFilePlaying(String filename);
}

/*
 * Callback that receives a single string item through its one post method.
 */
package com.hs.kbro.kbrohs.Interface;

public interface Post {
	public void post(String item);
}

/*
 * Plain holder for one drawer entry: title string id, icon drawable id and original array index.
 */
package com.hs.kbro.kbrohs.drawer;

public class KbroMenuItem {

	public int title;
	public int img;
	public int num;
}

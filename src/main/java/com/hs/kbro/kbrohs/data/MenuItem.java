/*
 * Holds a menu entry's image, number and title, each as an int.
 */
package com.hs.kbro.kbrohs.data;

public class MenuItem {
    public int img;

    public int num;

    public int title;

}

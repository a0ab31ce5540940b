package com.hs.kbro.kbrohs.ui;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Gives access to the video audio switch, the list flag and the ViewPager2 of a playback screen.
 */
public interface FilePlayingInterface {
    boolean getVideoAudio();
    void setVideoAudio(final boolean enable);

    boolean isList(); // whether this is the list fragment

    ViewPager2 getPager();
}

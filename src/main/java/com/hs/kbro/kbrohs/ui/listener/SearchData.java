/*
 * Holds the start, end and fetch calendars of one fragment's video search; SearchClick replaces
 * all three with clones of the chosen hour.
 */
package com.hs.kbro.kbrohs.ui.listener;

import androidx.fragment.app.Fragment;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.api.VideoFileApi;

import java.util.Calendar;

public class SearchData {
    int Dayhour = 1;
    /**
     * Each calendar starts at its creation time until it is overwritten.
     */
    public Calendar start_Calendar = Calendar.getInstance();
    public Calendar end_Calendar = Calendar.getInstance();
    public Calendar fetch_Calendar = Calendar.getInstance();
    Fragment fragment;
    KbroActivity act;
    VideoFileApi fileApiContinu;

    public SearchData(Fragment fragment) {
        this.fragment = fragment;
    }


    public void setDayhour(int x) {
        Dayhour = x;
    }

    public int getDayhour() {
        return Dayhour;
    }



    public void setFileApiContinu(VideoFileApi fileApiContinu) {
        this.fileApiContinu = fileApiContinu;
    }

}

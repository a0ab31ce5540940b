/*
 * Sizes a video frame layout to a 16:9 box as wide as the stored screen width, setting its own
 * layout params in the constructor.
 */
package com.hs.kbro.kbrohs.fragment.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hs.kbro.kbrohs.Informations.Informations;

public class PlayerLayout extends FrameLayout {
    /**
     * The context is cast to Activity, so only an Activity context works here.
     */
    public PlayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics metric = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metric);

        ViewGroup.LayoutParams l = getLayoutParams();

        // 0.5625 is 9/16; a width_px of 1080 gives a height of 607 after the int cast drops the
        // .5.
        int h = (int) (Informations.width_px * 0.5625);
        int w = Informations.width_px;

        // In landscape, height_px serves as the width, so the box keeps its 16:9 shape along that
        // axis.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            h = (int) (Informations.height_px * 0.5625);
            w = Informations.height_px;
        }

        if (l == null) {
            l = new ViewGroup.LayoutParams(w, h);
        } else {
            l.height = h;
            l.width = w;
        }
        setLayoutParams(l);
    }
}

/*
 * Shows an error message for one camera in a Sky's error text view, and does so only while that
 * view is not already visible.
 */
package com.hs.kbro.kbrohs.data;

import android.util.Log;
import android.view.View;

import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.fragment.sub.PanelButton;

public class ErrorText {
    Ipcam cam;
    Sky sky;

    public ErrorText(Sky sky, Ipcam cam) {
        this.sky = sky; this.cam = cam;
    }
    /**
     * Returns false if ipcam is not the camera given to the constructor (compared by reference) or
     * the text is already showing. A non-empty bill replaces e and hides retry; an empty bill
     * shows e with retry. bill must not be null.
     */
    public boolean error(Ipcam ipcam, String e, String ink) {
        if (cam != ipcam) return false;
        Log.d("HsuErrorText", ipcam.location + " " + e + " [" + ink + "] {" + ipcam.bill + "}");
        if (sky.error_Text.getVisibility() == View.VISIBLE)  return false;
        sky.error_Text.setVisibility(View.VISIBLE);
        if (!ipcam.bill.equals("")) {
            Log.d("HsuErrorText", "read Ipcam.bill -- " + ipcam.bill);
            sky.error_Text.setText(ipcam.bill);
            sky.btRetry.setVisibility(View.GONE);
        }
        else {
            sky.error_Text.setText(e);
            sky.btRetry.setVisibility(View.VISIBLE);
        }
        if (PanelButton.Sound != null) PanelButton.Sound.setBackgroundResource(R.drawable.main_btn020);
        return true;
    }
}

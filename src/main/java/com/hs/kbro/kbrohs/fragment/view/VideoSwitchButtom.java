/*
 * Round back and forward buttons that step through the shared file list. A click gets the current
 * switch from LiveCamService, moves the position one step and gives the switch the enclosing
 * fragment. It then shows the progress dialog and calls switchVideo on a new thread, so URL
 * lookups stay off the UI thread.
 */
package com.hs.kbro.kbrohs.fragment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.LiveCamService;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.View.LabeledImageView;
import com.hs.kbro.kbrohs.data.CamVideoFile;
import com.hs.kbro.kbrohs.ui.FilePlayingInterface;

public class VideoSwitchButtom extends LabeledImageView implements View.OnClickListener{
    FilePlayingInterface sv;
    VideoSwitch videoSwitch;
    Context context;
    CamVideoFile file;
    public VideoSwitchButtom(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOnClickListener(this);
    }
    @Override
    public void onClick(final View v)  {
        // The listener is the view itself, so getId equals v's id.
        int id = getId();
        videoSwitch = LiveCamService.Service().setSwitchType(context, -1, null);
        switch (id) {
            // Img_RoundBack passes false, which moves to the next index, and Img_RoundForward
            // passes true, which moves to the previous one.
            case R.id.Img_RoundBack:
                Log.d("AppVideoSwitchButton", "Back");
                file = videoSwitch.changePlayingVideoPosition(false);
                break;
            case R.id.Img_RoundForward:
                Log.d("AppVideoSwitchButton", "Forward");
                file = videoSwitch.changePlayingVideoPosition(true);
                break;
        }
        // The fragment must be set before switchVideo runs, because the switch casts it to reset
        // buttons and to play.
        videoSwitch.setPanelFragment( FragmentManager.findFragment(v) );
        ((KbroActivity) v.getContext()).showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                videoSwitch.switchVideo(file, "switch button");
            }
        }).start();
    }
}

/*
 * Extends the streaming player's touch listener so that a horizontal fling switches cameras.
 * onFling lets the superclass handle the gesture first, then moves the shared SkyView.whichipcam
 * index by one within the bounds of MyApplication.IpcamList. When the index changed, it schedules
 * a ResetIpcamRunner on the UI thread and closes the current audio and player.
 */
package com.hs.kbro.kbrohs.fragment.listener;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import com.selvetix.vsviewer.activity.MyApplication;
import com.hs.kbro.kbrohs.api.ResetIpcam;
import com.hs.kbro.kbrohs.data.Sky;
import com.hs.kbro.kbrohs.fragment.RealtimeVideo;
import com.obdenor.SkyView;
import com.privalin.www.streaming_player.controller.PlainModelOnTouchListener;

public class VideoViewTouchListener extends PlainModelOnTouchListener {
    Sky sky;
    SkyView skyView;
    Context context;
    ResetIpcam resetIpcam;

    public VideoViewTouchListener(Context context, ResetIpcam resetIpcam, SkyView skyView, double[] vW_vH_cC_cH, int sw, int sh){
        super(context, skyView.sky, vW_vH_cC_cH, sw, sh);
        this.context = context;
        sky = skyView.sky;
        this.skyView = skyView;
        this.resetIpcam = resetIpcam;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e){
        return super.onDoubleTap(e);
    }

    @Override
    protected void onActionDragWhenScale(float preScale){
        super.onActionDragWhenScale(preScale);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
        boolean handled = super.onFling(e1, e2, velocityX, velocityY);
        Log.d("HsuDemo", "Fling");
        try{
            int previousIpcam = SkyView.whichipcam;
            // swipe left/right switches to the next/previous camera
            if(e1.getX() - e2.getX() > 100){
                // A left swipe of more than 100 pixels, such as from x 400 to x 250, moves to the
                // next camera unless the index is already the last; right swipes stop at index 0.
                if(SkyView.whichipcam < MyApplication.IpcamList.size() - 1){
                    SkyView.whichipcam++;
                }
            }else if(e2.getX() - e1.getX() > 100 && SkyView.whichipcam > 0){
                SkyView.whichipcam--;
            }
            if(previousIpcam != SkyView.whichipcam){
                // The runner is posted from a worker thread with runOnUiThread, so context must be
                // an Activity.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(resetIpcam != null){
                            ((Activity)context).runOnUiThread(new RealtimeVideo.ResetIpcamRunner(resetIpcam, "Fling"));
                        }
                    }
                }).start();
                skyView.closeAudio();
                skyView.close_player("fling in touchlistener");
                SkyView.Ipcam180Turn = "1";
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Returns the superclass result whether or not the camera changed.
        return handled;
    }
}

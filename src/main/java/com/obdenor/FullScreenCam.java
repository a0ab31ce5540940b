/*
 * Turns a labeled image into a button that opens a full-screen viewer, either for a recorded video
 * file or for the live camera of its SkyView. InformationPanel fills these fields beforehand. A
 * click with neither a camera nor a video file does nothing. Otherwise the click pauses the
 * SkyView's player; for a video file it also saves the service player's position and pauses that
 * player. A background thread then waits 100 ms, passes extras through KbroActivity and starts
 * StartVideoView or StartFullView.
 */
package com.obdenor;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.LiveCamService;
import com.hs.kbro.kbrohs.View.LabeledImageView;
import com.hs.kbro.kbrohs.data.CamVideoFile;
import com.hs.kbro.kbrohs.data.Sky;
import com.hs.kbro.kbrohs.ui.StartFullView;
import com.hs.kbro.kbrohs.ui.StartVideoView;

public class FullScreenCam extends LabeledImageView {
    public Sky sky;
    public MediaPlayer mediaPlayer;
    public String dipsid;
    public String url;
    CamVideoFile camVideoFile;
    public SkyView skyView;
    public String location;

    public FullScreenCam(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Needs either a Sky whose camera is set or a video file; with neither,
                        // the click is only logged.
                        if((sky==null || sky.getIpcam()==null) && camVideoFile==null){ Log.d("HsuFullScreenCam","No Data. return"); return; }
                        if(skyView!=null) skyView.onPause();
                        if(camVideoFile!=null){
                            // The live service's player position is read and handed to the service
                            // before that player is paused.
                            int playingnow = LiveCamService.Service().getPlayingMediaPlayer().getCurrentPosition();
                            LiveCamService.Service().startNextPlayingPosition(playingnow);
                            LiveCamService.Service().getPlayingMediaPlayer().pause();
                        }
                        new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try { Thread.sleep(100);
                                        } catch (InterruptedException e) {e.printStackTrace(); }

                                        // A video file takes precedence over the live camera. The
                                        // live branch also needs skyView, so with only sky set and
                                        // skyView null the thread ends without opening anything.
                                        if(camVideoFile!=null){
                                            ((KbroActivity)getContext()).putExtra("mp4_url_off", "true");
                                            ((KbroActivity)getContext()).putExtra("location", location);
                                            ((KbroActivity)getContext()).putExtra("mp4_url", url);
                                            ((KbroActivity)getContext()).putExtra("view","videofile");
                                            ((KbroActivity)getContext()).putExtra("dipsid",dipsid);
                                            ((KbroActivity)getContext()).putExtra("BtonClick","FullTime");
                                            ((KbroActivity)getContext()).putExtra("time",camVideoFile.time);
                                            ((KbroActivity)getContext()).putExtra("care",camVideoFile.care);
                                            ((KbroActivity)getContext()).startKbroActivity(StartVideoView.class);
                                        }else if(skyView!=null){
                                            // The camera is handed over through StartFullView's
                                            // static Cam field rather than an extra, so it must be
                                            // set before the activity starts.
                                            StartFullView.Cam=skyView.sky.getIpcam();
                                            ((KbroActivity)getContext()).startKbroActivity(StartFullView.class);
                                        }
                                    }
                                }
                        ).start();
                    }
                }
        );
    }
}

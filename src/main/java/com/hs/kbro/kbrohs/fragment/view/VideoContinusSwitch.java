package com.hs.kbro.kbrohs.fragment.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.hs.kbro.kbrohs.LiveCamService;
import com.hs.kbro.kbrohs.data.CamVideoFile;
import com.hs.kbro.kbrohs.fragment.VideoPanelFragment;
import com.hs.kbro.kbrohs.ui.FilePlayingInterface;
import com.hs.kbro.kbrohs.ui.WarningHistoryVideo;

public class VideoContinusSwitch extends VideoSwitch{

    String fromView;
    FilePlayingInterface sv;
    String videodipsid;
    String BtonClick;
    static String videoUrl;
    public VideoContinusSwitch(Context context, String fragmentName) {
        super(context,fragmentName);
    }

    /**
     * Runs on a new thread, so everything it starts, including switchVideo and the URL request,
     * begins off the main thread.
     */
    @Override
    public void getVideoFileUrl(final CamVideoFile cvf, final String bton, final String type){
        Log.d("HsuContinusSwitch", "getVideoFileUrl ["+bton+"] {" + type +"}");

        new Thread(new Runnable() {
            public void run() {

                // For ShrinkTime requests other than "next", the playing file is used. cvf only
                // supplies the all value, and an empty one skips to switchVideo.
                if(bton.equals("ShrinkTime") && !type.equals("next")){
                    String time = cvf.all;
                    Log.d("HsuShrinkTime", cvf.time + " | " + time);
                    if(time == null || time.isEmpty()){
                        switchVideo();
                    }else{
                        final CamVideoFile file = LiveCamService.Service().getPlayingFile();
                        // An empty MP4 URL triggers a request with the time; a file that already
                        // has a URL is handed to the fragment.
                        if(file.getMp4Url().equals("") &&time != null && !time.isEmpty()){
                            Log.d("HsuContinusSwitch", "video time:" + time + " [null]");

                            VideoUrlPost(file,time,type);

                        }else {
                            file.hasMp4Url(fragment);
                        }
                    }
                }else{
                    if(LiveCamService.Service().FileItem == null || LiveCamService.Service().FileItem.size() == 0){

                    }else{
                        LiveCamService cs = LiveCamService.Service();
                        // In this branch cvf is not read; the file comes from the playing
                        // position.
                        int pos = cs.FileItem.indexOf(cs.getPlayingFile());

                        if(cs.getPlayingFile() == null) return;

                        // Walks forward cyclically, at most size - 1 steps, to the first item with
                        // a time. Example: with size 4 and pos 2, if item 2 lacks a time, pos
                        // becomes 3. If no item has a time, the loop ends on one without a time
                        // and switchVideo takes over.
                        for(int n = 1; n < cs.FileItem.size() && (cs.FileItem.get(pos).time == null || cs.FileItem.get(pos).time.isEmpty()); n++){
                            pos = (pos + 1) % cs.FileItem.size();
                        }

                        String time = LiveCamService.Service().FileItem.get(pos).time;
                        String all = LiveCamService.Service().FileItem.get(pos).all;
                        if(time == null || time.isEmpty()){
                            switchVideo();
                        }else {
                            CamVideoFile file = LiveCamService.Service().FileItem.get(pos);
                            if(file.getMp4Url().equals("") &&time != null && !time.isEmpty()){
                                Log.d("HsuContinusSwitch", "getVideoFileUrl with time : " + cs.getPlayingFile().time);
                                VideoUrlPost(file,time,type);

                            }else {
                                Log.d("HsuContinusSwitch", "getVideoFileUrl : " + time + "/" + all);
                                file.hasMp4Url(fragment);
                            }

                        }
                    }
                }
            }
        }).start();

    }

    @Override
    public void switchVideo(CamVideoFile cvf, String type) {
        super.switchVideo(cvf,type);
        // Stops after the base call unless the context is a FilePlayingInterface. The context is
        // also cast to Activity to read the intent.
        if(context instanceof FilePlayingInterface){
            sv = (FilePlayingInterface)context;
        }else{
            return;
        }
        Intent intent = ((Activity)context).getIntent();
        fromView = intent.getStringExtra("view");
        videodipsid = intent.getStringExtra("dipsid");
        BtonClick = intent.getStringExtra("BtonClick");

        // A missing "view" extra or "videofile" selects recorded files; any other value reads the
        // event mp4_url at videoPosition.
        if(fromView == null || fromView.equals("videofile")){
            getVideoFileUrl(cvf, BtonClick, "now");
        }else{
            videoUrl = WarningHistoryVideo.Item.get(LiveCamService.Service().videoPosition()).get("mp4_url").toString();
            if(videoUrl == null || videoUrl.isEmpty()){
                Log.d("HsuSVV", "eventVideo null && autoClick");
                switchVideo();
            }else{

                Log.d("HsuContinusSwitch", LiveCamService.Service().videoPosition() + " -- FileName :" + videoUrl);
                ((VideoPanelFragment)fragment).playVideoFileUrl(videoUrl, "0003");
            }
        }
    }

    public void nextVideo(String who){
        Log.d("HsuContinusSwitch", "nextVideo "+who);
        if(context instanceof FilePlayingInterface){
            sv = (FilePlayingInterface)context;
        }else{
            return;
        }

        Intent intent = ((Activity)context).getIntent();
        fromView = intent.getStringExtra("view");
        videodipsid = intent.getStringExtra("dipsid");
        BtonClick = intent.getStringExtra("BtonClick");

        // "Next" is the previous index, wrapping to the last file: position 0 with 5 files gives
        // 4.
        int nextVideoPos = LiveCamService.Service().videoPosition()- 1;
        if( nextVideoPos < 0 ){
            nextVideoPos = LiveCamService.Service().FileItem.size() - 1;
        }
        CamVideoFile next = getVideoWithPosition(nextVideoPos);

        if(fromView == null || fromView.equals("videofile")){
            getVideoFileUrl(next, BtonClick, "next");
        }else{
            // This branch only logs and plays nothing.
            if(WarningHistoryVideo.Item.size() == 0) return ;
            videoUrl = WarningHistoryVideo.Item.get(LiveCamService.Service().videoPosition()).get("mp4_url").toString();
            if(videoUrl == null || videoUrl.isEmpty()){
                Log.d("HsuContinusSwitch", "eventVideo null && autoClick");
            }else{

                Log.d("HsuContinusSwitch", LiveCamService.Service().videoPosition() + " -- FileName :" + videoUrl);
            }
        }
    }

    public void switchVideo(){
        if(context instanceof FilePlayingInterface){
            sv = (FilePlayingInterface)context;
        }else{
            return;
        }
        Intent intent = ((Activity)context).getIntent();
        fromView = intent.getStringExtra("view");
        videodipsid = intent.getStringExtra("dipsid");
        BtonClick = intent.getStringExtra("BtonClick");

        CamVideoFile next = getVideoWithPosition(LiveCamService.Service().videoPosition());
        if(fromView == null || fromView.equals("videofile")){
            getVideoFileUrl(next, BtonClick, "now");
            nextVideo("next01");
        }else{
            videoUrl = WarningHistoryVideo.Item.get(LiveCamService.Service().videoPosition()).get("mp4_url").toString();
            if(videoUrl == null || videoUrl.isEmpty()){
                Log.d("HsuContinusSwitch", "eventVideo null && autoClick");
                // An event without a video moves the position down by one, wrapping to the last
                // event, and then retries.
                int p = LiveCamService.Service().videoPosition() - 1; // 沒有影片的事件跳到下一段
                LiveCamService.Service().videoPosition(p < 0 ? WarningHistoryVideo.Item.size() - 1 : p, "eventVideo null");
                switchVideo();
                nextVideo("next02");
            }else{

                Log.d("HsuContinusSwitch", LiveCamService.Service().videoPosition() + " -- FileName :" + videoUrl);
                ((VideoPanelFragment)fragment).playVideoFileUrl(videoUrl, "0003");
                nextVideo("next03");
            }
        }
    }

    /**
     * type is not sent. The request carries videodipsid, which is only set when a switch or next
     * method reads the intent.
     */
    private void VideoUrlPost(final CamVideoFile cvf, String time ,final String type){
        this.cvf = cvf;
        api.VideoUrlPost(videodipsid, time);
    }
}

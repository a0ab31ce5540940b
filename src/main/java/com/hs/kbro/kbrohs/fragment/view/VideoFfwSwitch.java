/*
 * Extends VideoSwitch with the logic that finds a playable MP4 URL for the current recording.
 * switchVideo first resets the panel buttons through the base class, then reads the launching
 * Intent. For event views it plays the mp4_url from WarningHistoryVideo.Item at the service's
 * current position; otherwise it calls getVideoFileUrl with type now. getVideoFileUrl runs on a
 * new thread. If the playing file has no MP4 URL yet, it posts a request through the inherited
 * MainApi, whose handler plays the reply; otherwise it calls hasMp4Url on the playing file.
 */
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

public class VideoFfwSwitch extends VideoSwitch {
    /**
     * These fields are copied from the host activity and its launching Intent on every switchVideo
     * call.
     */
    FilePlayingInterface sv;
    String fromView;
    String BtonClick;

    public VideoFfwSwitch(Context context, String care) {
        super(context, care);
    }

    /**
     * 取得將撥放的影片網址，沒有網址時到 api.VideoUrlPost 取得可撥放的網址
     * @param type "next" for next，"now" for current
     */
    @Override
    public void getVideoFileUrl(final CamVideoFile cvf, final String BtonClick, final String type) {
        Log.d("AppFfwSwitch", "getVideoFileUrl [" + BtonClick + "] {" + type + "}");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Looper.prepare gives this new thread a message queue. Each call starts a fresh
                // thread, so prepare never runs twice on the same thread.
                Looper.prepare();
                // Time-lapse requests other than next use the passed-in file's all value as the
                // time key. Every other case searches the shared list.
                if (BtonClick.equals("ShrinkTime") && !type.equals("next")) {
                    // 縮時下使用傳入的影片
                    String time = cvf.time, file = cvf.all;
                    Log.d("AppFfwSwitch", type + " " + time + " | " + file);
                    final CamVideoFile  nowPlaying = LiveCamService.Service().getPlayingFile();
                    if (file != null && !file.isEmpty()) {
                        // An empty MP4 URL on the playing file means a request is posted with the
                        // all value. A known URL is handed to hasMp4Url with the panel fragment.
                        if (nowPlaying.getMp4Url().equals("") && file != null && !file.isEmpty()) {
                            Log.d("AppFfwSwitch","getVideoFileUrl 3");
                            Log.d("AppFfwSwitch", "video time:" + file + " [null]");
                            VideoUrlPost(nowPlaying, file, type);
                        } else {
                            Log.d("AppFfwSwitch","getVideoFileUrl 2");
                            nowPlaying.hasMp4Url(fragment);
                        }
                    } else {
                        Log.d("AppFfwSwitch","getVideoFileUrl 1");
                        // Without an all value it falls back to switchVideo, which rereads the
                        // Intent and calls back here with type now.
                        switchVideo(nowPlaying,"getVideoFileUrl 2");
                    }
                } else {

                    if (LiveCamService.Service().FileItem == null) return;
                    if (LiveCamService.Service().FileItem.size() == 0) return;
                    LiveCamService liveService = LiveCamService.Service();
                    int p = liveService.FileItem.indexOf(liveService.getPlayingFile());
                    if  (liveService.getPlayingFile() == null) return;
                    // Steps forward with wrap-around until an item with a non-empty time is found,
                    // taking at most size-1 steps. With 4 items, if p is 3 and that time is empty,
                    // p becomes 0.
                    for (int n = 1; n < liveService.FileItem.size() && (liveService.FileItem.get(p).time == null || liveService.FileItem.get(p).time.isEmpty()); n++) {
                        p = (p + 1) % liveService.FileItem.size();
                    }
                    String time = LiveCamService.Service().FileItem.get(p).time;
                    String file = LiveCamService.Service().FileItem.get(p).all;
                    final CamVideoFile nowPlaying = LiveCamService.Service().getPlayingFile();
                    if (time != null && !time.isEmpty()) {
                        // The request sends the found item's time and passes that item, so
                        // MainApi's handler later marks it as playing. The empty-URL check,
                        // however, looks at the currently playing file.
                        if (nowPlaying.getMp4Url().equals("") && time != null && !time.isEmpty()) {
                            Log.d("AppFfwSwitch","getVideoFileUrl with time : " + liveService.getPlayingFile().time);
                            VideoUrlPost(LiveCamService.Service().FileItem.get(p), time, type);
                        } else {
                            Log.d("AppFfwSwitch","getVideoFileUrl : " + time + "/" + file);
                            nowPlaying.hasMp4Url(fragment);
                        }
                    } else {
                        // When no item has a time, control goes back through switchVideo.
                        switchVideo(nowPlaying, "getVideoFileUrl 1");
                    }
                }
            }
        }).start();
    }

    @Override
    public void switchVideo(CamVideoFile cvf, String taskName) {
        super.switchVideo(cvf, taskName);
        // Hosts that do not implement FilePlayingInterface get only the base-class button reset.
        if (context instanceof FilePlayingInterface) {
            sv = (FilePlayingInterface) context;
            Intent i = ((Activity) context).getIntent();
            fromView = i.getStringExtra("view");
            // The dipsid extra from the Intent replaces any value set through setDipsid and is
            // sent with each later URL request.
            videodipsid = i.getStringExtra("dipsid");
            BtonClick = i.getStringExtra("BtonClick");
            // first:videofile ,second : eventvideo
            if (fromView != null && !fromView.equals("videofile")) {
                Log.d("AppFfwSwitch","switchVideo 2");
                // The event URL is read at the service's current position, so that position must
                // already point at an entry of WarningHistoryVideo.Item.
                videoUrl = WarningHistoryVideo.Item.get(LiveCamService.Service().videoPosition()).get("mp4_url").toString();
                if (videoUrl != null && !videoUrl.isEmpty()) {
                    Log.d("AppFfwSwitch", LiveCamService.Service().videoPosition() + " -- FileName :" + videoUrl);
                    ((VideoPanelFragment) fragment).playVideoFileUrl(videoUrl, "0003");
                } else { // frist, beacuse autoClick trigger
                    Log.d("AppFfwSwitch", "eventVideo null && autoClick");
                }
            } else {
                Log.d("AppFfwSwitch","switchVideo 1");
                getVideoFileUrl(cvf, BtonClick, "now");
            }
        }
    }

    /**
     * Stores the target file in the shared cvf field, which MainApi.handle reads when the reply
     * arrives. Then it posts the time key with videodipsid; type is not used.
     */
    private void VideoUrlPost(final CamVideoFile playingVideo, String videotime, String type) {
        this.cvf = playingVideo;
        api.VideoUrlPost(videodipsid, videotime);
    }
}

/*
 * Base switching logic shared by the playback controls. It holds the panel fragment, the device id
 * sent with URL requests and the file whose URL is pending, and it creates two VideoUrlApi
 * handlers. MainApi plays the returned mp4_url and marks the file as playing, while NextApi only
 * stores the URL. changePlayingVideoPosition moves the service's position with wrap-around.
 * switchVideo and getVideoFileUrl are hooks that VideoFfwSwitch extends; the base versions only
 * reset the panel buttons or do nothing.
 */
package com.hs.kbro.kbrohs.fragment.view;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.LiveCamService;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.api.VideoUrlApi;
import com.hs.kbro.kbrohs.data.CamVideoFile;
import com.hs.kbro.kbrohs.fragment.VideoFileList;
import com.hs.kbro.kbrohs.fragment.VideoPanelFragment;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * VideoSwitch : the base class of switch logic,
 *                       set video url depend on button clicking
 */
public class VideoSwitch   {
    /**
     * videoUrl holds the last URL stored by either handler. videodipsid is sent with each request.
     */
    String videoUrl, videodipsid;
    /**
     * The file a pending request belongs to. MainApi makes it the playing file when its reply
     * arrives.
     */
    CamVideoFile cvf;
    VideoUrlApi api, nextApi;
    /**
     * Both switchVideo and MainApi.handle cast this to VideoPanelFragment, so it must be that
     * type.
     */
    Fragment fragment;
    String care;
    Context context;

    public VideoSwitch(Context context, String care) {
        this.context = context;
        this.care = care;
        api = new  MainApi(context);
        nextApi = new  NextApi(context);
    }

    public void setDipsid(String dipsid) {
        videodipsid = dipsid;
    }

    public void setPanelFragment(Fragment f) {
        fragment = f;
    }

    /**
     * changePlayingVideoPosition : 取得前/後/下一個 影片的位置
     *
     * @param forward true moves to the previous index, false to the next
     * @return 新影片
     */
     public CamVideoFile changePlayingVideoPosition(boolean forward){
        LiveCamService liveService = LiveCamService.Service();
        // With 3 files, moving back from 0 gives -1, which wraps to 2. Moving ahead from 2 gives
        // 3, which wraps to 0.
        int p = liveService.videoPosition() + (forward ? -1 : 1);
        ArrayList<CamVideoFile> fileList = liveService.FileItem;
        if (p < 0) p = (fileList.size()-1);
        else if (p == fileList.size()) p= 0;
        // The new position is written to the service before the file is returned.
        liveService.videoPosition(p,"VideoSwitch");
        return  fileList.get(p);
    }

    CamVideoFile getVideoWithPosition(int videoposition) {
        ArrayList<CamVideoFile> files = LiveCamService.Service().FileItem;
        // Returns null for an empty list. The caller must pass an index inside the list.
        if (files.size() == 0 ) return null;
        return files.get(videoposition);
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    public void getVideoFileUrl(final CamVideoFile cvf, final String bton, final String type) {

    }
    /**
     *
     * @param nextfile CamVideoFile for switch
     * @param task tag of the caller
     */
    public void switchVideo(final CamVideoFile nextfile, String task) {
        // The base version only resets the panel buttons, and does nothing when no fragment has
        // been set.
        if (fragment != null) {
            ((VideoPanelFragment) fragment).resetButton();
        }
    }

    /**
     * MainApi : according file switch to video url,
     *              declared at VideoFfwSwitch for DownloadButton & play/pause/voice
     */
    class MainApi extends VideoUrlApi {
        public MainApi(Context context) {
            super(context);
        }

        /**
         * On status OK it stores mp4_url, marks cvf as the real-time playing file, refreshes its
         * list row on the UI thread and plays the URL. Any other status shows msg and closes the
         * progress dialog, and a null result shows a fixed error text.
         */
        @Override
        public void handle(JSONObject result) {
            Log.d("AppVideoSwitch", "Main VideoUrlPost result : " + result);
            String msg;
            if (result != null) {
                try {
                    // msg is read first, so a reply without msg throws here and is only printed,
                    // even when status is OK.
                    msg = result.getString("msg");
                    if (result.getString("status").equals("OK")) {
                        videoUrl = result.getString("mp4_url");
                        try {
                            Thread.sleep(100);
                            CamVideoFile.RealtimeRecordPlaying = cvf;
                            ((KbroActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Prefers the file's own list row and falls back to the list's
                                    // playing entry when the file has none.
                                    if (cvf.itemView != null) {
                                        cvf.itemView.isFilePlaying("Switch ApiHandle");
                                    } else if (VideoFileList.PlayingFile != null) {
                                        VideoFileList.PlayingFile.isFilePlaying("Switch No View");
                                    }
                                }
                            });
                            ((VideoPanelFragment)fragment).playVideoFileUrl(videoUrl, "0002");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ((KbroActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Tool.OneChose(context, msg);
                            }
                        });
                        ((KbroActivity) context).closeProgressDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Tool.OneChose(context, Tool.SettingString(context, "ERROR", "H101"));
                    }
                });
                ((KbroActivity) context).closeProgressDialog();
            }
        }
    }

    /**
     * Handles replies the same way as MainApi, except that an OK reply only stores mp4_url in
     * videoUrl. It does not play the URL or change the playing file.
     */
    class NextApi extends VideoUrlApi {
        public NextApi(Context context) {
            super(context);
        }

        @Override
        public void handle(JSONObject result) {
            Log.d("AppContinusSwitch", "VideoUrlPost result : " + result);
            String msg;
            if (result != null) {
                try {
                    msg = result.getString("msg");
                    if (result.getString("status").equals("OK")) {
                        videoUrl = result.getString("mp4_url");
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ((KbroActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Tool.OneChose(context, msg);
                            }
                        });
                        ((KbroActivity) context).closeProgressDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Tool.OneChose(context, Tool.SettingString(context, "ERROR", "H101"));
                    }
                });
                ((KbroActivity) context).closeProgressDialog();
            }
        }
    }
}

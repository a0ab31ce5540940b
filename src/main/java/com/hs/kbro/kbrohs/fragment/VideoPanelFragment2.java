/*
 * Plays a recorded camera clip full screen inside the hosting KbroActivity, and lets the user step
 * through neighbouring clips, seek, mute and save the current clip to the public Downloads area.
 * onCreateView reads the clip URL, list position and mode (BtonClick) from the activity intent,
 * derives filename and str_fileid, wires every control and starts playback through playUrl.
 * Navigation uses one of two lists: LiveCamService.Service().FileItem when fromView is
 * "videofile", otherwise WarningHistoryVideo.Item; videoposition is the shared cursor that
 * setFileName, nextVideo and VideoRound move and wrap. The error listener follows the player's
 * phase: PreparingError while a clip loads, PlayingError once onPrepared fires, and PreparingError
 * again on completion. Download state is shared through static fields of Informations and kept in
 * AppPreferences as a JSON list of str_fileid values.
 */
package com.hs.kbro.kbrohs.fragment;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.google.gson.Gson;
import com.hs.kbro.kbrohs.CustomVideoView;
import com.hs.kbro.kbrohs.Informations.AppPreferences;
import com.hs.kbro.kbrohs.Informations.Informations;
import com.hs.kbro.kbrohs.LiveCamService;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.api.DownloadApi;
import com.hs.kbro.kbrohs.api.OperPost;
import com.hs.kbro.kbrohs.data.CamVideoFile;
import com.hs.kbro.kbrohs.ui.WarningHistoryVideo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

/**
 * Registers itself as the player's OnPreparedListener, so onPrepared can capture the MediaPlayer,
 * size the seek bar and start the progress timer.
 */
public class VideoPanelFragment2 extends Fragment implements MediaPlayer.OnPreparedListener{
    TextView Text_Name, Text_Now, Text_All;
    ImageView bt_video_back, bt_video_forward, Img_Voice, Img_Play;
    /**
     * Index 0 holds the ten-seconds-back button and index 1 the ten-seconds-forward button; each
     * gets a Video_10 listener with the matching direction.
     */
    ImageView[] Img_10 = new ImageView[2];
    Button Bt_Back;
    /**
     * BtonClick carries the mode string from the intent (ShrinkTime, EventTime or anything else)
     * and selects how file names, download names and server reports are built; url is the clip
     * currently loaded and is replaced whenever navigation picks a new clip.
     */
    String url, location, fromView, BtonClick, Name;
    CustomVideoView VideoView_View;
    String videodipsid="";
    private static final String TAG = "StartVideoView";
    private static final int MY_NOTIFICATION_ID = 1;
    SeekBar seekbar;
    /**
     * videoposition indexes the active clip list; nowtime and totaltime are in milliseconds, as
     * reported by the video view and used by the seek bar.
     */
    int videoposition, totaltime, nowtime;
    /**
     * Both flags start true: video_stauts gates the once-a-second progress refresh and is cleared
     * while paused or while the seek bar is dragged, and layout_status tracks whether the top and
     * bottom control bars are shown.
     */
    Boolean video_stauts, layout_status = video_stauts = true;
    Boolean video_audio = false; //false:靜音
    boolean firtsin = false;
    int READ_EXTERNAL_STORAGEpermission = 0;
    int WRITE_EXTERNAL_STORAGEpermission = 0;
    OperPost operPost;
    /**
     * filetime is the clip time sent with server reports in onPrepared; filetimeTag is the key
     * used to read that time from a WarningHistoryVideo entry.
     */
    String filetime = "";
    String filetimeTag=null;
    RelativeLayout Layout_Up, Layout_Down;
    public ImageView Img_Download;
    public TextView txt_Download;
    Timer timer01;
    /**
     * Static, so the last DownloadManager request built by download() is shared by every instance
     * of this fragment.
     */
    public static DownloadManager.Request request;
    /**
     * str_fileid is the download name used to detect duplicates in Informations.DownloadFile_List;
     * new_str_fileid is built separately by Up_Down_Switch.
     */
    String str_fileid = "", new_str_fileid = "", filePath = "/sdcard/Download/居家防護", filename = "";
    File root;
    /**
     * Parsed from the string extra "mp4_url_off"; any value other than a case-insensitive "true",
     * including a missing extra, gives false.
     */
    boolean mp4_url_off;
    /**
     * Cleared when the intent has a "singleFile" extra; the clip buttons are then hidden, and
     * nextVideo and the history branch of VideoRound return early.
     */
    boolean getVideoList=true;
    /**
     * Any message, whatever its what value, triggers a DownloadManager status dump through
     * query().
     */
    private Handler handler_Download = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            query();
        }
    };
    DownloadManager dm;
    /**
     * DownloadManager ID saved by the first-download branch of download(); query() filters on it.
     */
    private long id;

    /**
     * Derives filename for the clip at videoposition or in url, then rebuilds str_fileid; ink only
     * labels the log line. videoposition is first wrapped into the FileItem range, so with five
     * items a position of 5 becomes 0 and -1 becomes 4.
     */
    void setFileName(String url,String ink){
        if(videoposition>=LiveCamService.Service().FileItem.size()) videoposition=0;
        else if(videoposition<0) videoposition=LiveCamService.Service().FileItem.size()-1;

        // ShrinkTime names come from the entry's all field with slashes removed, so "a/b/c"
        // becomes "abc.mp4"; an empty list returns before filename and str_fileid change.
        if (BtonClick.equals("ShrinkTime")) {
            if(LiveCamService.Service().FileItem.size()==0)return;
            filename = LiveCamService.Service().FileItem.get(videoposition).all;
            filename = filename.replace("/", "") + ".mp4";
        } else if (BtonClick.equals("EventTime")) {
            // EventTime names come from the url query, trying the filename parameter first and
            // then file; if neither is present, filename becomes null.
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
            filename = sanitizer.getValue("filename");
            if(filename==null)filename = sanitizer.getValue("file");
        } else {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
            filename = sanitizer.getValue("filename");
            // Other modes fall back to the entry's time field when the url has no filename
            // parameter: slashes and colons are removed and spaces become underscores, so "x/y
            // z:w" becomes "xy_zw.mp4".
            if(filename==null){
                if(LiveCamService.Service().FileItem.size()==0)return;
                filename = LiveCamService.Service().FileItem.get(videoposition).time;
                filename = filename.replace("/", "");
                filename = filename.replace(" ", "_");
                filename = filename.replace(":", "") + ".mp4";
            }
        }
        // Rebuilt here so the download name follows the newly chosen filename.
        setStrFileId();
        Log.d("MarloSVV", "fileName :"+filename+"|"+str_fileid+" ["+ink+"] "+url);
    }

    /**
     * Prefixes filename with location and a mode marker; for EventTime an empty location drops the
     * location and its underscore. Only location, the marker and filename form the result.
     */
    void setStrFileId(){
        SimpleDateFormat df_old = new SimpleDateFormat("yyyyMMdd_KKmmss");
        Date currentDate = new Date(System.currentTimeMillis());
        if (BtonClick.equals("ShrinkTime")) {
            str_fileid = location+"_縮時"+filename;
        }else if(BtonClick.equals("EventTime")){
            if("".equals(location))
                str_fileid = "事件"+filename;
            else str_fileid = location+"_事件"+filename;
        }else{
            str_fileid = location+"_全時"+filename;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment returns no view here unless a layout was configured, so the layout is
        // inflated below when null comes back.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Hides the status bar for the whole activity window, not only for this fragment.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//讓APP全螢幕

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_video_view, null);
        }
        // All playback parameters come from the hosting activity's intent, not from fragment
        // arguments.
        Intent intent = getActivity().getIntent();
        getArguments();
        mp4_url_off = Boolean.parseBoolean(intent.getStringExtra("mp4_url_off"));
        Log.d("Marlo", "mp4_url_off:" + mp4_url_off);
        location = intent.getStringExtra("location");
        url = intent.getStringExtra("mp4_url");
        fromView = intent.getStringExtra("view");
        videodipsid = intent.getStringExtra("dipsid");
        // OperPost is bound to the dipsid extra and later reports playback events from onPrepared.
        operPost = new OperPost(getActivity(), intent.getStringExtra("dipsid"));
        videoposition = intent.getIntExtra("position", 0);
        Log.d("ImgRoundForward", "videoposition:" + videoposition);
        BtonClick = intent.getStringExtra("BtonClick");
        filetime = intent.getStringExtra("time");
        filetimeTag = intent.getStringExtra("timeTag");
        if(intent.hasExtra("singleFile")) getVideoList=false;
        Log.d("Marlo", "BtonClick:" + BtonClick);
        Log.d("Marlo", "time:" + filetime);
        // Must run after BtonClick, url and videoposition are read, since setFileName branches on
        // BtonClick and indexes FileItem with videoposition.
        setFileName(url,"onCreate");
        Gson gson = new Gson();
        // The stored value is the JSON array written by downloadFile; an empty string means
        // nothing was saved yet.
        String download_id = AppPreferences.getInstance(getActivity()).getDownloadFile_ID();
        if (!download_id.equals("")) {
            String[] IDarray = gson.fromJson(download_id, String[].class); //轉回陣列。
            // Every iteration assigns Informations.downloading from whether that stored ID
            // contains the current filename, so the entry checked last decides the value
            // ItemLoading reads next.
            for (int i = 0; i < IDarray.length; i++) {
                Log.d("Skyfox", "getDownloadFile_ID:" + IDarray[i]);
                if (IDarray[i].contains(filename))
                    Informations.downloading = true;
                else Informations.downloading = false;
            }
        }
        // Needs BtonClick set, because it decides whether the volume button is shown.
        ItemLoading(view);
        Bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish(); //返回上一頁
            }
        });
        Text_Name.setText(location);//顯示名稱
        //在线
        ((KbroActivity)getActivity()).showProgressDialog();
        // A short-lived thread waits 100 ms and then posts playUrl to the UI thread, so the first
        // load happens after onCreateView has returned.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("MarloSVV","onCreate play url "+url);
                try {
                    Thread.sleep(100);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playUrl(url,"0004");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        VideoView_View.setRootParam();
        // Each touch-down toggles both control bars; returning false leaves the event for the
        // view's own handling.
        VideoView_View.setTouch(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (layout_status == true) {
                        layout_status = false;
                        Layout_Up.setVisibility(View.INVISIBLE);
                        Layout_Down.setVisibility(View.INVISIBLE);
                    } else {
                        layout_status = true;
                        Layout_Up.setVisibility(View.VISIBLE);
                        Layout_Down.setVisibility(View.VISIBLE);
                    }
                }
                return false;
            }
        });
        VideoView_View.setOnPreparedListener(this);
        // On completion a fresh PreparingError, with its retry count at zero, is installed before
        // the next clip loads; if preparation already failed, only the dialog is closed and
        // navigation stops.
        VideoView_View.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.d("Marlo","onCompletion "+videodipsid+" "+filename);
                VideoView_View.setOnErrorListener(new PreparingError());
                if(preparingError) ((KbroActivity)getActivity()).closeProgressDialog();
                else nextVideo();
            }
        });
        // PreparingError covers the first load; onPrepared replaces it with PlayingError.
        VideoView_View.setOnErrorListener(new PreparingError());

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                nowtime = progress;
                Date date = new Date(nowtime);//轉換成時間
                SimpleDateFormat sdFormat = new SimpleDateFormat("mm:ss");
                Text_Now.setText(sdFormat.format(date));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                video_stauts=false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                video_stauts=true;
                VideoView_View.seekTo(nowtime);
            }
        });
        Img_Voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mPlayer is only set in onPrepared, so taps before the first clip is prepared do
                // nothing.
                if(mPlayer==null) return;
                try {
                    // video_audio false means muted; each tap flips it and applies volume 1 or 0
                    // to both channels, and onPrepared reapplies it to later clips.
                    if (video_audio == false) {
                        video_audio = true;
                        mPlayer.setVolume(1, 1);
                        Img_Voice.setImageResource(R.drawable.vc_02);
                    } else {
                        video_audio = false;
                        mPlayer.setVolume(0, 0);
                        Img_Voice.setImageResource(R.drawable.vc_01);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
        // Only visibility changes; listeners are still attached below, and the VideoRound history
        // branch returns early when getVideoList is false.
        if(!getVideoList)
        {
            bt_video_back.setVisibility(View.GONE);
            bt_video_forward.setVisibility(View.GONE);
        }
        // This button gets the Forward index, which makes videoPosition increase videoposition;
        // bt_video_forward below gets Backward and decreases it.
        bt_video_back.setOnClickListener(new VideoRound(VideoRound.Forward));
        Img_10[0].setOnClickListener(new Video_10(Video_10.Backward));
        Img_Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // video_stauts doubles as the play state, so pausing here also stops the timer's
                // progress updates.
                if (video_stauts == true) {
                    Img_Play.setImageResource(R.drawable.btn_player_play_pressed);
                    VideoView_View.pause();
                    video_stauts = false;
                } else {
                    Img_Play.setImageResource(R.drawable.btn_player_pause_normal);
                    VideoView_View.start();
                    video_stauts = true;
                }
            }
        });
        Img_10[1].setOnClickListener(new Video_10(Video_10.Forward));
        bt_video_forward.setOnClickListener(new VideoRound(VideoRound.Backward));
        // Recomputed so the check below compares the same name that downloadFile would register.
        setStrFileId();
        // If this clip's download name is already registered, the in-progress label replaces the
        // download button.
        for (int i = 0; i < Informations.DownloadFile_List.size(); i++) {
            if (Informations.DownloadFile_List.get(i).equals(str_fileid)) {
                txt_Download.setVisibility(View.VISIBLE);
                Img_Download.setVisibility(View.GONE);
            }
        }
        txt_Download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        Img_Download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("MarloVideoView", "Img_Download :file " );
                // Both read and write storage permissions must be granted; otherwise a toast is
                // shown and nothing is downloaded.
                READ_EXTERNAL_STORAGEpermission = ActivityCompat.checkSelfPermission(getContext().getApplicationContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                WRITE_EXTERNAL_STORAGEpermission = ActivityCompat.checkSelfPermission(getContext().getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (READ_EXTERNAL_STORAGEpermission == PackageManager.PERMISSION_GRANTED &&
                        WRITE_EXTERNAL_STORAGEpermission == PackageManager.PERMISSION_GRANTED) {
                    //儲存空間
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Free space is measured off the UI thread on the public Downloads
                            // volume; for example 10000 free blocks of 4096 bytes give 40960000
                            // bytes, which is 39 MB after two integer divisions by 1024, enough to
                            // pass the 30 MB check.
                            StatFs sf = new StatFs(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
                            long Blocksize = sf.getBlockSizeLong();
                            long AvailableSize = sf.getAvailableBlocksLong() * Blocksize;//取得未使用的大小
                            long SizeMB=  AvailableSize / 1024 / 1024;
                            // Below 30 MB the click does nothing and shows no message.
                            if (SizeMB >= 30) {
                                // downloadFile therefore runs on this background thread and posts
                                // its own view changes to the UI thread.
                                downloadFile();
                            }
                        }
                    }).start();
                } else {
                    Toast toast = Toast.makeText(getContext().getApplicationContext(), getString(R.string.READ_WRITE_EXTERNAL_STORAGEpermissionText), Toast.LENGTH_LONG);
                    toast.setDuration(500);
                    toast.show();
                }

            }
        });
        return view;
    }

    /**
     * Binds the views and sets the initial download widgets from Informations.downloading; the
     * volume button is shown only for FullTime and EventTime.
     */
    private void ItemLoading(View view) {
        Bt_Back = (Button) view.findViewById(R.id.Bt_Back);
        Text_Name = (TextView) view.findViewById(R.id.Text_Name);
        Layout_Up = (RelativeLayout) view.findViewById(R.id.Layout_Up);
        Layout_Down = (RelativeLayout) view.findViewById(R.id.Layout_Down);
        if (BtonClick.equals("FullTime") || BtonClick.equals("EventTime")) {
            Img_Voice = (ImageView) view.findViewById(R.id.Img_Voice);
            Img_Voice.setVisibility(View.VISIBLE);
        } else {
            Img_Voice = (ImageView) view.findViewById(R.id.Img_Voice);
            Img_Voice.setVisibility(View.GONE);
        }

        bt_video_back = (ImageView) view.findViewById(R.id.Img_RoundBack);
        Img_10[0] = (ImageView) view.findViewById(R.id.Img_10Back);
        Img_Play = (ImageView) view.findViewById(R.id.Img_Play);
        Img_10[1] = (ImageView) view.findViewById(R.id.Img_10Forward);
        bt_video_forward = (ImageView) view.findViewById(R.id.Img_RoundForward);
        Img_Download = (ImageView) view.findViewById(R.id.Img_Download);
        txt_Download = (TextView) view.findViewById(R.id.txt_Download);
        Text_Now = (TextView) view.findViewById(R.id.Text_Now);
        Text_All = (TextView) view.findViewById(R.id.Text_All);
        seekbar = (SeekBar) view.findViewById(R.id.seekbar);
        Log.d("Skyfox", "Informations.downloading:" + Informations.downloading);
        // Exactly one of the download button and the in-progress label is visible after this.
        if (Informations.downloading == true) {
            Img_Download.setVisibility(View.GONE);
            txt_Download.setVisibility(View.VISIBLE);
        } else {
            Img_Download.setVisibility(View.VISIBLE);
            txt_Download.setVisibility(View.GONE);
        }
    }

    /**
     * Set once PreparingError gives up; onCompletion then closes the dialog instead of advancing.
     */
    boolean preparingError=false;

    /**
     * Used after completion; moves videoposition to another clip before loading it.
     */
    void nextVideo(){
        nextVideo(false);
    }

    /**
     * Picks and loads another clip; with replay true videoposition is kept, so the current clip
     * loads again, which PreparingError uses for its retries.
     */
    void nextVideo(boolean replay){
        // The download button is reset for the new clip before any early return.
        Img_Download.setVisibility(View.VISIBLE);
        txt_Download.setVisibility(View.GONE);
        if(!getVideoList) return;
        if (fromView.equals("videofile")) { //如果連結到影片播放頁面
            Log.d("MarloSVV", "Img_RoundForward往後一段:" + videoposition);
            Log.d("MarloSVV", "BtonClick:" + BtonClick);
            // The videofile list is walked downward: with five items, position 3 becomes 2, while
            // positions 1 and 0 wrap to 4.
            if(!replay) {
                if (videoposition > 1) videoposition--;
                else videoposition = LiveCamService.Service().FileItem.size() - 1;
            }
            Log.d("Img_RoundForward", "videoposition:" + videoposition);
            if (BtonClick.equals("ShrinkTime")) {
                // List reads and URL handling run on a new thread with its own Looper.
                new Thread(new Runnable() { //建立新執行緒
                    @Override
                    public void run() {
                        Looper.prepare();
                        // With mp4_url_off the entry's mp4 URL is read first, then videoposition
                        // steps down once more with wraparound, and the lower entry's all value is
                        // passed along as the time.
                        if (mp4_url_off) {
                            String mp4Url = LiveCamService.Service().FileItem.get(videoposition).getMp4Url();
                            videoposition--;
                            if(videoposition<0) videoposition=LiveCamService.Service().FileItem.size()-1;
                            // A non-empty mp4 URL is played through Have_mp4_url; otherwise
                            // VideoUrlPost is called with the entry.
                            if (mp4Url != null && !mp4Url.isEmpty()) {//如果有mp4_url
                                Have_mp4_url(mp4Url, LiveCamService.Service().FileItem.get(videoposition).all, "forward");
                            } else {//如果沒有mp4_url
                                CamVideoFile cvf = LiveCamService.Service().FileItem.get(videoposition);
                                VideoUrlPost(cvf, cvf.all, "forward");
                            }
                        } else {

                            // Without mp4_url_off, an entry with no all value is skipped by one
                            // step before VideoUrlPost is called.
                            String time = LiveCamService.Service().FileItem.get(videoposition).all;
                            if (time == null || time.isEmpty()) {
                                videoposition--;
                                time = LiveCamService.Service().FileItem.get(videoposition).all;
                            }
                            VideoUrlPost(LiveCamService.Service().FileItem.get(videoposition), time, "forward");
                        }
                    }
                }).start();
            } else {
                new Thread(new Runnable() { //建立新執行緒
                    @Override
                    public void run() {
                        Looper.prepare();
                        if (mp4_url_off) {
                            Log.d("Marlo","Error1");
                            // An entry with no mp4 URL is skipped by one step; if the next URL is
                            // also empty, playUrl returns without loading anything.
                            String mp4Url = LiveCamService.Service().FileItem.get(videoposition).getMp4Url();
                            if (mp4Url == null || mp4Url.isEmpty()) {//如果沒有mp4_url
                                videoposition--;
                                mp4Url = LiveCamService.Service().FileItem.get(videoposition).getMp4Url();
                            }
                            Have_mp4_url(mp4Url, LiveCamService.Service().FileItem.get(videoposition).time, "forward");
                        } else {
                            String time = LiveCamService.Service().FileItem.get(videoposition).time;
                            if(time==null || time.isEmpty()){
                                videoposition--;
                                time = LiveCamService.Service().FileItem.get(videoposition).time;
                            }
                            VideoUrlPost(LiveCamService.Service().FileItem.get(videoposition), time, "forward");
                        }
                    }
                }).start();
            }
        } else {//連結到"歷史影像"並且影片清單已經創立
            if(!replay) {
                // History clips are walked downward with wraparound, at most once around the list,
                // stopping at the first entry whose mp4_url is non-empty; with three items and
                // position 0 the search visits 2, 1 and 0.
                for (int n = 0; n < WarningHistoryVideo.Item.size(); n++) {
                    if (videoposition > 0) videoposition--;
                    else videoposition = WarningHistoryVideo.Item.size() - 1;
                    url = WarningHistoryVideo.Item.get(videoposition).get("mp4_url").toString();
                    Log.d("MarloSVV", "mp4Url :" + url);
                    if (url == null || url.isEmpty()) {
                        continue;
                    } else break;
                }
            }
            // The current clip is paused even when no playable URL was found.
            VideoView_View.pause();
            if (url != null && !url.isEmpty()) {//如果有mp4_url
                ((KbroActivity)getActivity()).showProgressDialog();
                // filetime is reread from the entry under filetimeTag, so onPrepared reports the
                // new clip's time.
                filetime = WarningHistoryVideo.Item.get(videoposition).get(filetimeTag).toString();
                playUrl(url,"0005");
            }
        }
    }

    /**
     * Loads url with the query parameter a=1 appended and starts playback; tag only labels the
     * log. An empty url returns before the view is touched, and an IOException from setVideoUrl
     * skips start().
     */
    void playUrl(String url,String tag){
        Log.d("MarloSV","playUrl "+tag+"["+url+"]");
        if(url.isEmpty()) return;
        Uri.parse(url+"&a=1");
        try {
            VideoView_View.setVideoUrl(url+"&a=1");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        VideoView_View.start();
    }

    /**
     * Makes mp4_url the current clip: url, filename, str_fileid and filetime are updated first,
     * then playUrl is posted to the UI thread after 100 ms, so it runs there even when called from
     * the navigation threads; type is only logged.
     */
    private void Have_mp4_url(String mp4_url, final String time, final String type) { //有mp4_url
        url = mp4_url;
        setFileName(url,"mp4_url");
        filetime = time;
        ((KbroActivity)getActivity()).showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("MarloSV","mp4 filename:"+filename+" |time:"+time+" |type:"+type);
                    Thread.sleep(100);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playUrl(url,"0001");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void VideoUrlPost(CamVideoFile cvf, String time, final String type) { //沒有mp4_url
        Log.d("MarloSVV","VideoUrlPost");
    }

    /******************************************************************************
      *                    Download
     *******************************************************************************/
    private int[] getBytesAndStatus(long downloadId) {
        // Slots are bytes downloaded, total bytes and status; the defaults -1, -1 and 0 remain
        // when the ID has no row, and 0 is not STATUS_SUCCESSFUL, so download() then shows its
        // warning.
        int[] bytesAndStatus = new int[]{-1, -1, 0};
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            // The finally block closes the cursor even when a column lookup throws.
            c = dm.query(query);
            if (c != null && c.moveToFirst()) {
                bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bytesAndStatus;
    }

    /**
     * Registers str_fileid as in progress and saves the clip at url through DownloadApi into a
     * subfolder of the public Downloads directory; it is called from the storage-check thread.
     */
    void downloadFile(){
        Log.d("MarloVideoView", "downloadFile "+filename+" [" + str_fileid + "]");
        // The global flag is set before the duplicate check, so it becomes true even when the
        // request is refused.
        Informations.downloading = true; //表示準備下載ts
        Gson gson = new Gson();
        Log.e("MarloVideoView", BtonClick + " str_fileid :" + str_fileid );
        // A name already in the list means the same clip was requested before, so nothing new is
        // started.
        for (int i = 0; i < Informations.DownloadFile_List.size(); i++) { //檢查有沒有相同檔名下載
            if (Informations.DownloadFile_List.get(i).equals(str_fileid)) {
                Log.e("Img_Download Cancel", "downloading already:" + str_fileid);
                return;
            }
        }
        Informations.DownloadFile_List.add(str_fileid);
        // The whole list is saved as a JSON array, the form onCreateView parses back with
        // String[].class.
        AppPreferences.getInstance(getActivity()).setDownloadFile_ID(gson.toJson(Informations.DownloadFile_List)); //儲存下載檔名list
        // View changes are posted to the UI thread because this runs on a background thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Img_Download.setVisibility(View.GONE);
                txt_Download.setVisibility(View.VISIBLE);
            }
        });
        try {
            // DownloadApi receives both views so it can update them itself; IOException and
            // TimeoutException are only logged.
            new DownloadApi(getActivity(), url, str_fileid)
                    .setView(Img_Download, txt_Download)
                    .saveFile(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS) + "/居家防護");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves url through the system DownloadManager under a mode-marked name built from filename
     * alone, without location. A nonzero Informations.Download_ID means an earlier job exists, and
     * a new one starts only if that job reports STATUS_SUCCESSFUL; any other status shows the
     * downloadingwarning dialog.
     */
    public void download() {
        Informations.downloading = true; //表示準備下載ts
        Informations.str_url = url;
        // dm is assigned here, and getBytesAndStatus and query() both depend on it.
        dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        if (Informations.Download_ID != 0) { //判斷是否有下載
            Log.d("Img_Download", "bytesAndStatus:" + 1);
            final int[] bytesAndStatus = getBytesAndStatus(Informations.Download_ID);
            Log.d("Img_Download", "bytesAndStatus:" + bytesAndStatus[2]);
            if (bytesAndStatus[2] == DownloadManager.STATUS_SUCCESSFUL) { // 完成的狀態
                Log.d("Img_Download", "url:" + url);
                // The request is stored in the static field so the delayed UI-thread runnable can
                // enqueue it.
                request = new DownloadManager.Request(Uri.parse(url));
                SimpleDateFormat df_old = new SimpleDateFormat("yyyyMMdd_KKmmss");
                Date currentDate = new Date(System.currentTimeMillis());
                if (BtonClick.equals("ShrinkTime")) {
                    str_fileid = "縮時" + filename;
                } else if (BtonClick.equals("EventTime")) {
                    str_fileid = "事件" + filename;
                } else {
                    str_fileid = "全時" + filename;
                }
                // The chosen name is also published in Informations.str_fileid.
                Informations.str_fileid = str_fileid;
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS + "/居家防護", str_fileid);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Img_Download.setVisibility(View.GONE);
                                    txt_Download.setVisibility(View.VISIBLE);
                                    // The new job's ID replaces Informations.Download_ID, so the
                                    // next call checks this job.
                                    Informations.Download_ID = dm.enqueue(request);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                Tool.OneChose(getActivity(), getString(R.string.downloadingwarning));
            }

        } else {
            Log.d("Img_Download", "bytesAndStatus:" + 1);
            Log.d("Img_Download", "url:" + url);
            request = new DownloadManager.Request(Uri.parse(url));
            // The system notification stays visible while the download runs and after it
            // completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // This ID is kept in id, the one query() filters on.
            id = dm.enqueue(request);
            SimpleDateFormat df_old = new SimpleDateFormat("yyyyMMdd_KKmmss");
            Date currentDate = new Date(System.currentTimeMillis());
            if (BtonClick.equals("ShrinkTime")) {
                str_fileid = "縮時" + filename;
            } else if (BtonClick.equals("EventTime")) {
                str_fileid = "事件" + filename;
            } else {
                str_fileid = "全時" + filename;
            }
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS + "/居家防護", str_fileid);
            // Informations.Download_ID records the job that the next call to download() checks.
            Informations.Download_ID = dm.enqueue(request);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Img_Download.setVisibility(View.GONE);
                                txt_Download.setVisibility(View.VISIBLE);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Logs the main columns of the DownloadManager job in id; it needs dm from download() and
     * changes no state.
     */
    private void query() {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        Cursor cursor = dm.query(query);
        if (cursor != null) {
            while (cursor.moveToNext()) {

                String bytesDownload = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                String descrition = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                String id = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                String mimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                String sta = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String totalSize = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                Log.i("MainActivity", "bytesDownload:" + bytesDownload);
                Log.i("MainActivity", "descrition:" + descrition);
                Log.i("MainActivity", "id:" + id);
                Log.i("MainActivity", "localUri:" + localUri);
                Log.i("MainActivity", "mimeType:" + mimeType);
                Log.i("MainActivity", "title:" + title);
                Log.i("MainActivity", "status:" + sta);
                Log.i("MainActivity", "totalSize:" + totalSize);
            }
        }
    }

    /**************************************************************************
     * Prepared
     *******************************************************************/
    MediaPlayer mPlayer;
    /**
     * Runs when a clip is ready: it switches to the playing-phase error listener, reports the
     * event to the server on a background thread, closes the progress dialog, sizes the seek bar
     * and total-time label to the duration, applies the mute state and starts the progress timer
     * on the first call.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        //準備已完成可以開始播放
        Log.d("MarloSVV", "mediaPlayer prepared");
        // A new PlayingError per prepared clip gives each clip its own budget of ten retries.
        VideoView_View.setOnErrorListener(new PlayingError());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // EventTime always reports PlayEvent; ShrinkTime reports PlayFFW and other modes
                // PlayBack, but only when mp4_url_off is true.
                if(BtonClick.equals("EventTime")) operPost.operatePost(filetime, "PlayEvent");
                else if(BtonClick.equals("ShrinkTime")) {
                    if(mp4_url_off) operPost.operatePost(filetime, "PlayFFW");
                }
                else {
                    if(mp4_url_off) operPost.operatePost(filetime, "PlayBack");
                }
            }
        }).start();

        // Kept for the volume button, which needs the player to change volume.
        mPlayer = mediaPlayer;
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            //i 为缓冲 百分比 0 到 100
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
            }
        });
        ((KbroActivity)getActivity()).closeProgressDialog();
        // Text_All shows the duration as mm:ss, and the seek bar's maximum is the duration in
        // milliseconds, so progress and nowtime share one unit.
        Date date = new Date(VideoView_View.getDuration());//轉換成時間
        SimpleDateFormat sdFormat = new SimpleDateFormat("mm:ss");
        Text_All.setText(sdFormat.format(date));
        seekbar.setMax(VideoView_View.getDuration()); //設定SeekBar進度最大值 = 影片總時間
        try {
            // Each new clip takes the user's current mute choice.
            if (video_audio == false) {
                mediaPlayer.setVolume(0, 0);//設定靜音
            } else {
                mediaPlayer.setVolume(1, 1);//設定預設音量
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // The timer is created once per fragment and reused by later clips; it fires at once and
        // then every 1000 ms.
        if (timer01 == null) { //開始執行一個執行緒
            timer01 = new Timer();
            timer01.schedule(task, 0, 1000);
        }
    }

    /**
     * Runs on the timer thread, so it only posts a message; updates are skipped while video_stauts
     * is false, that is while paused or dragging.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (video_stauts==true) {
                Message message = new Message();
                message.what = 1;
                handlerr.sendMessage(message);
            }
        }
    };
    /**
     * Bound to the Looper of the thread that constructs the fragment; a message with what 1 copies
     * the player position into nowtime, the time label and the seek bar.
     */
    private Handler handlerr = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                nowtime = VideoView_View.getCurrentPosition(); //取得目前影片時間
                totaltime = VideoView_View.getDuration();
                Date date = new Date(nowtime);//轉換成時間
                SimpleDateFormat sdFormat = new SimpleDateFormat("mm:ss");
                Text_Now.setText(sdFormat.format(date));
                // A changed progress value also calls onProgressChanged with fromUser false, which
                // rewrites Text_Now from the same value.
                seekbar.setProgress(nowtime); //更新seekbar的位置
            }
        }
    };

    /**
     * Builds the same clip name as setFileName, but into new_str_fileid, and appends it to
     * Informations.filename_List. FileItem is read at videoposition as it stands, and for
     * EventTime only the filename parameter is tried, so a missing parameter appends null.
     */
    public void Up_Down_Switch() {
        //存下載檔名
        if (BtonClick.equals("ShrinkTime")) {
            new_str_fileid = LiveCamService.Service().FileItem.get(videoposition).all;
            new_str_fileid = new_str_fileid.replace("/", "") + ".mp4";
        } else if (BtonClick.equals("EventTime")) {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
            new_str_fileid = sanitizer.getValue("filename");
        } else {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
            new_str_fileid = sanitizer.getValue("filename");
            if(new_str_fileid==null){
                new_str_fileid = LiveCamService.Service().FileItem.get(videoposition).time;
                new_str_fileid = new_str_fileid.replace("/", "");
                new_str_fileid = new_str_fileid.replace(" ", "_");
                new_str_fileid = new_str_fileid.replace(":", "") + ".mp4";
            }
        }
        Informations.filename_List.add(new_str_fileid); //儲存list
        Log.d("Marlo", "new_str_fileid:" + new_str_fileid);
    }

    /**
     * Click listener for the clip buttons: it moves videoposition through videoPosition, loads the
     * clip at the new position and refreshes the download marker.
     */
    class VideoRound implements View.OnClickListener {
        /**
         * Backward (100) makes videoPosition decrease videoposition and Forward (200) increase it;
         * key carries the matching word to VideoUrlPost.
         */
        static final int Backward = 100;
        static final int Forward = 200;

        final String keyBackward = "backward";
        final String keyForward = "forward";

        int index;
        String key;

        public VideoRound(int index) {
            this.index = index;
            if (this.index == Backward) {
                this.key = keyBackward;
            } else {
                this.key = keyForward;
            }
        }

        @Override
        public void onClick(final View view) {
            // videoposition is moved before anything else, so every later read uses the new clip.
            Log.d("MarloVideoView", "Round " + key+ " Click "+ BtonClick+"|Position:"+videoposition);
            videoPosition();
            if (fromView.equals("videofile")) { //如果連結到影片播放頁面
                VideoView_View.pause();
                new Thread(new Runnable() { //建立新執行緒
                    @Override
                    public void run() {
                        // A Looper is prepared on this worker thread before list access and URL
                        // handling.
                        Looper.prepare();
                        if (BtonClick.equals("ShrinkTime")) { //縮時 直接打API
                            String time = LiveCamService.Service().FileItem.get(videoposition).all;
                            Log.d("MarloShrinkTime", LiveCamService.Service().FileItem.get(videoposition).time+" | "+time);
                            // An entry with no all value makes the thread click the same button
                            // again, moving one more step in the same direction until a usable
                            // entry is found.
                            if (time == null || time.isEmpty()) {
                                view.callOnClick();
                            } else {
                                CamVideoFile cvf = LiveCamService.Service().FileItem.get(videoposition);
                                // An entry with an empty mp4 URL goes to VideoUrlPost; otherwise
                                // its URL is played through Have_mp4_url.
                                if (cvf.getMp4Url().equals("") && time != null && !time.isEmpty()) { //如果沒有mp4_url
                                    Log.d("MarloIRClick1", "video time:" + time+" ["+key+"]");
                                    VideoUrlPost(cvf, time, key);
                                } else { //如果有mp4_url
                                    Have_mp4_url(cvf.getMp4Url(), time,"forward");
                                }
                            }
                        } else { //沒縮時
                            // Non-ShrinkTime modes use the time field to decide whether the entry
                            // is usable; all is read only for the log.
                            String time = LiveCamService.Service().FileItem.get(videoposition).time;
                            String all = LiveCamService.Service().FileItem.get(videoposition).all;
                            if (time != null && !time.isEmpty()) {
                                if (LiveCamService.Service().FileItem.get(videoposition).getMp4Url().equals("") && time != null && !time.isEmpty()) { //如果沒有mp4_url
                                    Log.d("MarloIRClick2", "video time:" + LiveCamService.Service().FileItem.get(videoposition).time);
                                    VideoUrlPost(LiveCamService.Service().FileItem.get(videoposition), time, key);
                                } else { //如果有mp4_url
                                    Log.d("Marlo",time+"/"+all);
                                    Have_mp4_url(LiveCamService.Service().FileItem.get(videoposition).getMp4Url(),time,"forward");
                                }
                            } else {
                                view.callOnClick();
                            }
                        }
                    }
                }).start();
            } else {//HistoryVideo按鈕
                if(!getVideoList) return;
                // History entries without an mp4_url are skipped the same way, by clicking the
                // button again.
                url = WarningHistoryVideo.Item.get(videoposition).get("mp4_url").toString();
                if (url != null && !url.isEmpty()) {//如果有mp4_url
                    VideoView_View.pause();
                    ((KbroActivity)getActivity()).showProgressDialog();
                    // filetime comes from the entry under filetimeTag before playback, so
                    // onPrepared reports it.
                    filetime = WarningHistoryVideo.Item.get(videoposition).get(filetimeTag).toString();
                    // In the history branch setFileName runs on the UI thread before playUrl, so
                    // the download check below already sees the new clip's name.
                    setFileName(url,"click1");
                    Log.d("MarloEventVideo", "FileName :" + url);
                    playUrl(url,"0003");
                } else {//如果沒有mp4_url
                    Log.d("MarloSVV", "eventVideo null && autoClick");
                    view.callOnClick();
                }
            }
            //下載
            setStrFileId();
            // str_fileid is rebuilt from the current filename and compared with the registered
            // download names; a match shows the in-progress label.
            Log.d("Marlo", "RoundClick : " + str_fileid);
            for (int i = 0; i < Informations.DownloadFile_List.size(); i++) {
                if (Informations.DownloadFile_List.get(i).equals(str_fileid)) {
                    Img_Download.setVisibility(View.GONE);
                    txt_Download.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Chooses the list whose size bounds the cursor: WarningHistoryVideo.Item for EventTime,
         * FileItem for every other mode. Out-of-range positions wrap, so with three items,
         * stepping forward from 2 gives 0 and stepping backward from 0 gives 2.
         */
        void videoPosition() {
            ArrayList items;
            if (fromView.equals("videofile") && BtonClick.equals("ShrinkTime")) {
                items = LiveCamService.Service().FileItem;
            } else if (BtonClick.equals("EventTime")) {
                items = WarningHistoryVideo.Item;
            } else {
                items = LiveCamService.Service().FileItem;
            }
            if (index == Backward) {
                videoposition--;
            } else {
                videoposition++;
            }
            if (videoposition < 0) {
                Log.d("ImgRoundClick", "videoposition:<0爆了");
                videoposition = items.size() - 1;
            } else if (videoposition >= items.size()) {
                Log.d("ImgRoundClick", "videoposition:>size爆了");
                videoposition = 0;
            } else {
                Log.d("ImgRoundClick", "videoposition:" + videoposition);
            }
        }
    }

    /**
     * Seeks ten seconds relative to nowtime, pausing for the seek and starting again after it, and
     * moves the seek bar at once; backward clamps at 0, so 4000 ms backward gives 0 and 4000 ms
     * forward gives 14000.
     */
    class Video_10 implements View.OnClickListener {
        static final int Backward = 100;
        static final int Forward = 200;

        final String keyBackward = "backward";
        final String keyForward = "forward";

        int index;
        String key;

        public Video_10(int index) {
            this.index = index;
            if (this.index == Backward) {
                this.key = keyBackward;
            } else {
                this.key = keyForward;
            }
        }

        @Override
        public void onClick(View v) {
            VideoView_View.pause();
            if (index == Backward) {
                nowtime = nowtime - 10000;
                if (nowtime < 0) nowtime = 0;
            } else {
                nowtime = nowtime + 10000;
            }
            VideoView_View.seekTo(nowtime); //初始化進度
            seekbar.setProgress(nowtime);
            VideoView_View.start();
        }
    }

    /**
     * Error handler once a clip is playing: for MEDIA_ERROR_UNKNOWN it reloads url, moves nowtime
     * 500 ms forward and seeks there, up to ten times per instance. Returning true marks the error
     * handled; other errors, or a used-up count, return false.
     */
    class PlayingError implements MediaPlayer.OnErrorListener{
        int count=0;
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            Log.d("MarloSV", "player Error2 "+what+"/"+extra);
            if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && count<10) {
                count++;
                // Each retry lands 500 ms past the last known position, so ten retries advance at
                // most 5 seconds beyond the last timer update.
                nowtime=nowtime+500;
                playUrl(url,"error");
                VideoView_View.seekTo(nowtime); //初始化進度
                return true;
            } else return false;
        }
    }

    /**
     * Error handler while a clip is loading: MEDIA_ERROR_UNKNOWN reloads the same clip through
     * nextVideo(true) up to three times; after that, or for any other error, it resets its count,
     * sets preparingError and returns false.
     */
    class PreparingError implements MediaPlayer.OnErrorListener{
        int count=0;
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            Log.d("MarloSV", "player Error2 "+what+"/"+extra);
            if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && count<3) {
                nextVideo(true);
                count++;
                return true;
            } else {
                // preparingError makes the completion handler close the dialog rather than move to
                // another clip.
                count=0;
                preparingError=true;
                return false;
            }
        }
    }

}

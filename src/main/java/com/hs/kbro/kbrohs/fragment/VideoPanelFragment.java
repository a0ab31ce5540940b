/*
 * Runs a full-screen panel that plays one recorded camera video or steps through the list of files
 * held by LiveCamService. onCreate reads the playback parameters from the fragment arguments or
 * from the host intent, then gets a VideoSwitch from the service. onCreateView builds the controls
 * and a child VideoFragmentSimple, then starts playback on a background thread. The media player
 * lives in LiveCamService: the VideoRunning poller reads it to update the time label and seek bar,
 * catch stalls and move to the next file. onPause parks that player and onResume restarts or
 * reloads it, using the static last URL and position.
 */
package com.hs.kbro.kbrohs.fragment;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.google.gson.Gson;
import com.hs.kbro.kbrohs.Informations.AppPreferences;
import com.hs.kbro.kbrohs.Informations.Informations;
import com.hs.kbro.kbrohs.LiveCamService;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.api.OperPost;
import com.hs.kbro.kbrohs.data.CamVideoFile;
import com.hs.kbro.kbrohs.fragment.view.VideoDownloadButtom;
import com.hs.kbro.kbrohs.fragment.view.VideoSwitch;
import com.hs.kbro.kbrohs.ui.FilePlayingInterface;
import com.hs.kbro.player.VideoFragmentSimple;
import com.obdenor.InformationPanel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoPanelFragment extends Fragment {

    VideoFragmentSimple playingFragment;

    String mp4_url;
    /**
     * Parsed with Boolean.parseBoolean, so only a case-insensitive "true" sets it; a missing extra
     * leaves it false. It decides whether the fast-forward and playback events are posted once the
     * media is prepared.
     */
    boolean mp4_url_off;
    String location;
    String fromView;
    String filename = "";
    String filetime = "";
    String filetimeTag = null;
    String BtonClick;
    String care;


    Button Bt_Back;
    public ImageView Img_Voice;
    public TextView txt_Download;
    RelativeLayout Layout_Up, Layout_Down;
    TextView Text_Name, Text_Now, Text_All;
    SeekBar seekbar;
    VideoDownloadButtom downloadBt;
    /**
     * Holds the 10-second back button at index 0 and the 10-second forward button at index 1.
     */
    ImageView[] Img_10 = new ImageView[2];
    public static DownloadManager.Request request;
    InformationPanel informationPanel;

    //CamVideoFile from service
    CamVideoFile playingFile;
    VideoSwitch videoSwitch;
    String videodipsid = "";
    /**
     * True while the upper and lower control bars are shown; each touch-down on the video flips
     * it.
     */
    boolean layout_status = true;
    /**
     * True when playback walks the service's file list; it is cleared only when the host intent
     * carries a "singleFile" extra.
     */
    boolean getVideoList = true;

    OperPost operPost;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        // Fragment arguments take priority over the activity intent. Only the intent branch checks
        // "singleFile", so a fragment created with arguments always plays in list mode.
        if (extras != null) {
            this.mp4_url = extras.getString("mp4_url");
            this.mp4_url_off = Boolean.parseBoolean(extras.getString("mp4_url_off"));
            this.location = extras.getString("location");
            this.fromView = extras.getString("view");
            this.videodipsid = extras.getString("dipsid");
            this.operPost = new OperPost(getActivity(), extras.getString("dipsid"));
            this.BtonClick = extras.getString("BtonClick");
            this.filetime = extras.getString("time");
            this.filetimeTag = extras.getString("timeTag");
            this.care = extras.getString("care");
        }
        else {
            Intent intent = this.getActivity().getIntent();
            this.mp4_url = intent.getStringExtra("mp4_url");
            this.mp4_url_off = Boolean.parseBoolean(intent.getStringExtra("mp4_url_off"));
            this.location = intent.getStringExtra("location");
            this.fromView = intent.getStringExtra("view");
            this.videodipsid = intent.getStringExtra("dipsid");
            this.operPost = new OperPost(getActivity(), intent.getStringExtra("dipsid"));
            this.BtonClick = intent.getStringExtra("BtonClick");
            this.filetime = intent.getStringExtra("time");
            this.filetimeTag = intent.getStringExtra("timeTag");
            if(intent.hasExtra("singleFile")) getVideoList = false;
            this.care = intent.getStringExtra("care");
        }

        // BtonClick must not be null here. Any value containing "Shrink", such as "ShrinkTime",
        // selects switch type 100, and every other value selects 200.
        if(BtonClick.contains("Shrink")){
            this.videoSwitch = LiveCamService.Service().setSwitchType(getActivity(),100, care);
        }else{
            this.videoSwitch = LiveCamService.Service().setSwitchType(getActivity(),200, care);
        }
        // The switch gets a reference back to this panel so it can call methods on it, such as
        // resetButton.
        videoSwitch.setPanelFragment(this);

        videoSwitch.setDipsid(this.videodipsid);

    }

    public void resetButton(){
        Img_Voice.setImageResource(R.drawable.vc_01);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The window is made full screen before the layout is inflated. The default
        // Fragment.onCreateView normally returns null, so the layout below is the one that is
        // used.
        this.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if(view == null)
            view = inflater.inflate(R.layout.fragment_video_view, null);

        Log.d("HsuDemo", "VideoPanelCreate");
        Gson gson = new Gson();
        String Download_File = AppPreferences.getInstance(getActivity()).getDownloadFile_ID();

        // The preference holds a JSON array of download IDs, with an empty string meaning none.
        // Each entry overwrites Informations.downloading, so the flag keeps the result for the
        // last entry only. For example, ["a_1","b_2"] with filename "a" sets it to true and then
        // back to false.
        if(!Download_File.equals("")){
            String[] downList = gson.fromJson(Download_File,String[].class);
            for(int i = 0 ; i < downList.length ; i++){
                Log.d("HsuVideoPanel", "getDownloadFile_ID:" + downList[i] + " / filename:" + filename);
                if(!filename.equals("") && downList[i].contains(filename)){
                    Informations.downloading= true;

                }else
                    Informations.downloading = false;
            }
        }
        // The view fields must be bound before the listeners and visibility calls below use them.
        ItemLoading(view);

        Bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });



        // When the host activity supplies a pager, both control bars are hidden and the location
        // title is never set.
        if (  ((FilePlayingInterface)getActivity()).getPager() != null ){
            Layout_Up.setVisibility(View.GONE);
            Layout_Down.setVisibility(View.GONE);
        }else {
            Text_Name.setText(location);
        }
        if (playingFragment == null) {
            createPlayingFragment();
        }

        //在背景執行緒播放影片
        new Thread(new Runnable() {
            @Override
            public void run() {
                playVideoFileUrl(mp4_url, "0005");
            }
        }).start();

        return view;
    }

    /**
     * Builds a new child player fragment and wires its touch, prepare and error hooks. Some hooks
     * are registered on the service, so calling this again replaces the earlier ones. Because it
     * commits into R.id.VideoView_View, it can only run after the layout is inflated.
     */
    void createPlayingFragment(){
        playingFragment = new VideoFragmentSimple();
        playingFragment.setOutsideTouch(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN toggles the bars. Returning false leaves the event unconsumed,
                // so the player fragment still gets it.
                if( event.getAction() == MotionEvent.ACTION_DOWN){
                    if(layout_status){
                        layout_status = false;
                        Layout_Up.setVisibility(View.INVISIBLE);
                        Layout_Down.setVisibility(View.INVISIBLE);
                    }else {
                        layout_status = true;
                        // The upper bar comes back only in landscape, while the lower bar always
                        // comes back.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            Layout_Up.setVisibility(View.VISIBLE);
                        }
                        Layout_Down.setVisibility(View.VISIBLE);
                    }
                }
                return false;
            }
        });
        LiveCamService.Service().setMediaPrepare(new Runnable() {
            @Override
            public void run() {
                // Duration is in milliseconds and is used directly as the seek bar maximum. For
                // example, 95000 ms shows as "01:35" and sets the maximum to 95000.
                if ( getActivity() instanceof FilePlayingInterface ){
                    MediaPlayer playingPlayer = LiveCamService.Service().getMediaPlayer();
                    Date d = new Date(playingPlayer.getDuration());
                    SimpleDateFormat timeformat = new SimpleDateFormat("mm:ss");
                    Text_All.setText(timeformat.format(d));
                    seekbar.setMax(playingPlayer.getDuration());
                    // The event post runs on its own thread. "EventTime" always posts PlayEvent,
                    // "ShrinkTime" posts PlayFFW only when mp4_url_off is true, and any other
                    // value posts PlayBack under the same condition.
                    new Thread(new Runnable(){
                        @Override
                        public void run(){
                            if(BtonClick.equals("EventTime"))
                                operPost.operatePost(filetime, "PlayEvent");
                            else if(BtonClick.equals("ShrinkTime")){
                                if(mp4_url_off)
                                    operPost.operatePost(filetime, "PlayFFW");
                            }else
                                if(mp4_url_off)
                                    operPost.operatePost(filetime, "PlayBack");
                        }
                    }).start();

                }
            }
        });
        playingFragment.setMediaError(new Runnable() {
            @Override
            public void run() {
                if ( getActivity() instanceof FilePlayingInterface ){
                    MediaPlayer playingPlayer = LiveCamService.Service().getMediaPlayer();
                    Log.d("HsuVideoPlay", "MediaError");
                    // A single file skips 500 ms past the current position to try to get beyond
                    // the failing spot. In list mode, or with no player, it switches again to the
                    // file the service marks as playing.
                    if (playingPlayer != null && !getVideoList){
                        playingPlayer.seekTo(playingPlayer.getCurrentPosition()+500);
                    }
                    else{
                        videoSwitch.switchVideo( LiveCamService.Service().getPlayingFile(),"panel2");
                    }
                }
            }
        });
        getChildFragmentManager().beginTransaction().replace(
                R.id.VideoView_View,
                playingFragment
        ).commit();
    }

    private void ItemLoading(View view){
        Bt_Back = (Button)view.findViewById(R.id.Bt_Back);
        Text_Name = (TextView)view.findViewById(R.id.Text_Name);
        Layout_Up = (RelativeLayout)view.findViewById(R.id.Layout_Up);
        Layout_Down = (RelativeLayout)view.findViewById(R.id.Layout_Down);
        informationPanel = (InformationPanel) (getActivity().findViewById(R.id.Layout_Information));
        // The voice icon is shown only for "FullTime" and "EventTime"; both branches bind the same
        // view.
        if(BtonClick.equals("FullTime")||BtonClick.equals("EventTime")){
            Img_Voice = (ImageView)view.findViewById(R.id.Img_Voice);
            Img_Voice.setVisibility(View.VISIBLE);
        }else{
            Img_Voice = (ImageView)view.findViewById(R.id.Img_Voice);
            Img_Voice.setVisibility(View.GONE);
        }
        Img_10[0] = (ImageView)view.findViewById(R.id.Img_10Back);
        Img_10[1] = (ImageView)view.findViewById(R.id.Img_10Forward);
        txt_Download = (TextView)view.findViewById(R.id.txt_Download);
        Text_Now = (TextView)view.findViewById(R.id.Text_Now);
        Text_All = (TextView)view.findViewById(R.id.Text_All);
        seekbar = (SeekBar)view.findViewById(R.id.seekbar);
        downloadBt = (VideoDownloadButtom) view.findViewById(R.id.Img_Download);
        // While a download is flagged, the download button is swapped for the text label.
        if(Informations.downloading){
            view.findViewById(R.id.Img_Download).setVisibility(View.GONE);
            txt_Download.setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.Img_Download).setVisibility(View.VISIBLE);
            txt_Download.setVisibility(View.GONE);
        }
        // The previous and next file buttons are hidden and made unclickable for a single file or
        // for event playback.
        if(!getVideoList ||BtonClick.equals("EventTime")){
            view.findViewById(R.id.Img_RoundBack).setVisibility(View.GONE);
            view.findViewById(R.id.Img_RoundForward).setVisibility(View.GONE);
            view.findViewById(R.id.Img_RoundBack).setClickable(false);
            view.findViewById(R.id.Img_RoundForward).setClickable(false);
        }

    }


    /**
     * Loads and plays the video at the given URL.
     * */
    public void playVideoFileUrl(String url, String format ){
        // Called from background threads, and url must not be null. An empty url returns before
        // any state changes.
        Log.d("HsuVideoPanel", "set VideoFragment(" + location + ") with URL [" + format + "] with url: {" + url + "}");
        if (url.isEmpty() ) { return; }
        downloadBt.setDownload(url, BtonClick, location,"playVideo");
        playingFile = LiveCamService.Service().getPlayingFile();
        // Both values are static, so they are shared by all panel instances and outlive this one;
        // the position restarts at zero for each new URL.
        lastPlayingUrl = url;
        lastPlayingPosition = 0;
        if ( informationPanel != null ){
            informationPanel.setCamVideoFile(playingFile, url, videodipsid);
        }
        // Each call installs a new poller on the player fragment, replacing the earlier one.
        playingFragment.setUiRunnable(new VideoRunning(playingFragment));

        LiveCamService.Service().setCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        Log.d("HsuVideoPanel", "MediaComplete. Trigger");
                        mediaPlayer.pause();
                        if ( getVideoList ){
                            Log.d("HsuVideoPanel", "MediaComplete. Play Next 2" );
                            // The list is played by moving to the previous index and wrapping to
                            // the last one. For example, index 0 of a 5-item list goes to 4, and
                            // index 3 goes to 2.
                            int nextVideoPosition = LiveCamService.Service().videoPosition() - 1;
                            if ( nextVideoPosition < 0 ){
                                nextVideoPosition = LiveCamService.Service().FileItem.size() - 1;
                            }
                            LiveCamService.Service().videoPosition(nextVideoPosition, "VideoPanel callAPI");
                            videoSwitch.switchVideo(LiveCamService.Service().getPlayingFile(), "panel -- MediaComplete");
                        }else {
                            Log.d("HsuVideoPanel", "MediaComplete. No List" );
                            ((ImageView)getView().findViewById(R.id.Img_Play)).setImageResource(R.drawable.btn_player_play_pressed);
                        }
                    }
                }, "Set 2"
        );
        // The URI is set last, after the completion listener, so the listener is in place before
        // the new media can finish.
        LiveCamService.Service().setMediaUri(url, "next", getActivity());
    }

    static String lastPlayingUrl;
    static int lastPlayingPosition;
    MediaPlayer standbyMediaPlayer;
    /**
     * Stays active until it sees a stall or reaches the end of the file. It leaves the bars
     * unchanged whenever the player is missing, paused or in an illegal state.
     */
    class VideoRunning implements Runnable{
        boolean running = true;
        int playPosition = -1;
        int samePositionCount = 0;
        boolean showProgress = false;
        VideoFragmentSimple fragment;
        VideoRunning(VideoFragmentSimple f ){ this.fragment = f; }
        @Override
        public void run() {
            if (!running) { return; }

            FragmentActivity activity = getActivity();
            if (activity == null){ return; }
            if ( activity instanceof FilePlayingInterface) {
                MediaPlayer playingPlayer = LiveCamService.Service().getMediaPlayer();
                if (playingPlayer == null ){ return; }
                try {
                    // The first check swallows any exception from a player in a bad state. The
                    // second check protects getCurrentPosition from an IllegalStateException.
                    if ( ! playingPlayer.isPlaying() ) { return; }
                }catch (Exception E){
                    E.printStackTrace();
                    return ;
                }
                int newPosition = 0;
                try {
                    if ( ! playingPlayer.isPlaying() ){ return; }
                    newPosition = playingPlayer.getCurrentPosition();
                } catch (IllegalStateException e) {
                    Log.d("HsuVideoPanel", "MediaPlayer get CurrentPosition in IllegalState");
                    return;
                }

                // A position that has not moved while the player still reports playing counts as a
                // stall. On the 61st such poll in a row the poller stops and asks the user to
                // reload or go back.
                if (newPosition == playPosition && playingPlayer.isPlaying()) {
                    if ( samePositionCount == 60 ){
                        running = false;
                        ((KbroActivity)getActivity()).closeProgressDialog();
                        ((KbroActivity)getActivity()).openDialog("影片播放異常。按「確認」重新載入，按「取消」返回目錄。",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        fragment.resetVideo();
                                    }
                                },
                                new  View.OnClickListener(){

                                    @Override
                                    public void onClick(View v) {
                                        getActivity().finish();
                                    }
                                });
                        return;
                    }

                    // showProgress records that this poller opened the dialog, so only this poller
                    // closes it when the position moves again.
                    if ( ! ((KbroActivity)getActivity()).isProgressDialogShowing() ){
                        showProgress = true;
                        ((KbroActivity)getActivity()).showProgressDialog();
                    }
                    ++samePositionCount;
                    return;
                }
                if ( showProgress ) {
                    if ( ((KbroActivity)getActivity()).isProgressDialogShowing() ) { ((KbroActivity)getActivity()).closeProgressDialog(); }
                    showProgress = false;
                }
                playPosition = playingPlayer.getCurrentPosition();
                Date d = new Date(playPosition);
                SimpleDateFormat timeformat = new SimpleDateFormat("mm:ss");
                Text_Now.setText(timeformat.format(d));
                seekbar.setProgress(playPosition);
                // Playback counts as finished at 99.5% of the duration. For example, 60000 ms
                // gives a threshold of 59700. List mode moves on the same way as the completion
                // listener, and the poller stops in either mode.
                if( playPosition >= (LiveCamService.Service().videoDuration() * 0.995)){
                    if ( getVideoList ){
                        int nextVideoPosition = LiveCamService.Service().videoPosition() - 1;
                        if ( nextVideoPosition < 0 ){
                            nextVideoPosition = LiveCamService.Service().FileItem.size() - 1;
                        }
                        Log.d("HsuVideoPanel", "MediaComplete. Play Next 1 " + LiveCamService.Service().videoPosition()+"/"+nextVideoPosition);
                        playingPlayer.pause();
                        LiveCamService.Service().videoPosition(nextVideoPosition, "VideoPanel Running");
                        videoSwitch.switchVideo(LiveCamService.Service().getPlayingFile(), "panel -- MediaComplete -- Running");
                    }
                    running = false;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // standbyMediaPlayer is set only by onPause, so nothing happens on the first resume.
        if (standbyMediaPlayer != null ) {
            //回播同一個影片
            if ( playingFile == null || playingFile == LiveCamService.Service().getPlayingFile() ) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (true) {
                            try {
                                Thread.sleep(2000);
                                standbyMediaPlayer.start();
                                standbyMediaPlayer.seekTo(lastPlayingPosition);
                                LiveCamService.Service().setPlayingMediaPlayer(standbyMediaPlayer);
                                standbyMediaPlayer = null;
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            } else {
                //播放新的影片
                getChildFragmentManager().beginTransaction().remove(playingFragment).commit();
                createPlayingFragment();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        playVideoFileUrl(lastPlayingUrl, "lastPlayingUrl");
                    }
                }).start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player is taken away from the service and parked here before it is paused, so that
        // onResume can restart it at the saved position. If pause throws, the player stays parked
        // and its position is kept.
        if (LiveCamService.Service().getPlayingMediaPlayer() != null) {
            try {
                standbyMediaPlayer = LiveCamService.Service().getPlayingMediaPlayer();
                LiveCamService.Service().setPlayingMediaPlayer(null);
                lastPlayingPosition = standbyMediaPlayer.getCurrentPosition();
                standbyMediaPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service's player is released when the fragment is destroyed, so a parked player is
        // not resumed by a later instance of this panel.
        LiveCamService.Service().releasePlayingPlayer();
    }
}

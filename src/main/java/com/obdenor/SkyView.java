/*
 * Shows one camera's live video: each view owns a Sky that holds its child widgets, streaming
 * MediaPlayer, GLView and connection flags. Connect_LiveView_Start waits briefly, then on the UI
 * thread runs create_LiveView to build or reuse the player. It then runs LiveView_Start to pick a
 * route: a P2P tunnel for cameras with a UID, or a PlayerThread fed a skyid or a direct RTSP URL.
 * The P2P listener answers connect codes by retrying, reconnecting or starting playback, and
 * close_player tears player and tunnel down. Audio on/off and the portrait video height are
 * static, so every instance shares them.
 */
package com.obdenor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.selvetix.vsviewer.activity.MyApplication;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.api.CamApi;
import com.hs.kbro.kbrohs.api.ResetIpcam;
import com.hs.kbro.kbrohs.data.ErrorText;
import com.hs.kbro.kbrohs.data.Ipcam;
import com.hs.kbro.kbrohs.data.Sky;
import com.hs.kbro.kbrohs.data.SkyTimer;
import com.hs.kbro.kbrohs.ipcam.PlayerThread;
import com.hs.kbro.kbrohs.ui.Cutview;
import com.hs.kbro.kbrohs.ui.listener.RetryClick;
import com.privalin.www.streaming_player.GLView;
import com.privalin.www.streaming_player.MediaPlayer;
import com.privalin.www.streaming_player.p2p.OnConnectionReadyListener;
import com.privalin.www.streaming_player.p2p.P2P;


public class SkyView extends RelativeLayout {
    /**
     * Portrait video-area height in pixels, shared by all instances. -1 means not yet known; the
     * first portrait create_LiveView sets it to 9/16 of Tool.vWidth, and the constructor reuses it
     * for later views.
     */
    public static int Height=-1;
    public static String Ipcam180Turn="1";
    public static int RetryCount=2;
    public Sky sky;
    public int p2pIndex=0;

    public String Tag1="HsuSkyView";
    public String Tag2="Hsu2SkyView";
    public CamApi camApi;
    public P2P p2p;

    public static int whichipcam=0;
    /**
     * Shared audio choice for all views. onResume re-applies it to each player, except in a
     * Cutview context, which stays muted.
     */
    static boolean openVoice=false;
    public static  boolean Voice(){
        return openVoice;
    }

    public static void Voice(boolean voice){
        openVoice=voice;
    }

    /**
     * After this the Sky holds no camPlayer, so a later create_LiveView builds or adopts a player
     * instead of re-adding the old GLView.
     */
    public void onDestroy(){
        close_player("onSkyViewDestroy");
        sky.removeAllViews("SkyView onDestroy");
    }

    /**
     * Mutes audio and stops video without closing the player, so onResume can turn both back on.
     * Any exception, such as one from a null player, is swallowed.
     */
    public void onPause(){
        try{
            sky.camPlayer.useAudio(false);
            sky.camPlayer.useVideo(false);
        }catch(Exception e){
        }
    }

    public void onResume(){
        if(sky.camPlayer!=null){
            try {
                if(this.getContext() instanceof Cutview) sky.camPlayer.useAudio(false);
                else sky.camPlayer.useAudio(openVoice) ;
                sky.camPlayer.useVideo(true);
                if(sky.getIpcam().location!=null) sky.Text_Information.setText(sky.getIpcam().location);
            } catch (Exception e) {e.printStackTrace(); }
        }
    }

    boolean isSubView=false;
    public void setIpcamReset(ResetIpcam resetIpcam){
        sky.ipcamReset=resetIpcam;
        sky.zeroIpcamCount();
    }

    /**
     * Builds the Sky and hands it this view's widgets and those of the InformationPanel, then
     * wires the retry button. The context is cast to Activity, so the view must be inflated inside
     * an Activity.
     */
    public SkyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sky=new Sky();
        sky.skyView=this;
        sky.skyContext =(Activity) context;
        LayoutInflater.from(context).inflate(R.layout.layout_skyview, this);
        sky.SkyViewProgressBar = (ProgressBar)findViewById(androidx.appcompat.R.id.progress_circular);
        sky.isScheduleRange = (View)findViewById(R.id.textView_alarm);
        sky.Text_Loading =(TextView) this.findViewById(R.id.Text_Loading);
        sky.videoView = (RelativeLayout) this.findViewById(R.id.Video_IPCAM);
        sky.error_Text = (TextView) this.findViewById(R.id.error_Text);
        sky.btRetry=(Button) this.findViewById(R.id.Bt_RETRY);
        RetryClick retryclick=new RetryClick(this);
        sky.btRetry.setOnClickListener(retryclick);
        InformationPanel informationPanel = (InformationPanel)this.findViewById(R.id.Layout_Information);
        informationPanel.setSky(sky,this);
        sky.Text_Loading.setVisibility(View.GONE);

        sky.screenshot_confirm = this.findViewById(R.id.layout_screenshot);

        // In landscape the information panel is hidden. In portrait the video area is resized here
        // only once an earlier create_LiveView has computed Height.
        if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){
            RelativeLayout informationArea=(RelativeLayout) this.findViewById(R.id.Layout_Information);
            informationArea.setVisibility(View.GONE);
        }else if(Height!=-1){
            ViewGroup.LayoutParams videoViewArea_param=sky.videoView.getLayoutParams();
            videoViewArea_param.height =Height;
            videoViewArea_param.width =Tool.vWidth;
            sky.videoView.setLayoutParams(videoViewArea_param);
        }
        this.camApi=new CamApi(context,this);
    }

    /**
     * Prefers the current camera's own skykey, then the stored sky_key setting, then an empty
     * string when none is saved.
     */
    public String getApiKey(String name){
        if(sky.getIpcam()!=null&& sky.getIpcam().skykey!=null) return sky.getIpcam().skykey;
        else  return MyApplication.UserSetting.getString("sky_key","");
    }

    /**
     * Prepares the drawing surface before a connection starts. It clears old views except the
     * progress bar and hides the error and retry controls. It then builds a fresh player and
     * GLView, adopts the Sky's tempPlayer, or re-adds the existing GLView when a player is still
     * held. Nothing happens without a camera.
     */
    public void create_LiveView(){

        // isSubView is used only in the log line below.
        isSubView=this.getId()==R.id.SkyView1;
        if(sky.getIpcam()==null) return ;

        if(sky.videoView!=null) sky.removeAllViewsButProgressBar("CreateLiveView");

        if(sky.error_Text!=null) {
            sky.error_Text.setVisibility(View.GONE);
            sky.error_Text.setText("");
        }
        if(sky.btRetry!=null){
            sky.btRetry.setText(R.string.RETRY);
            sky.btRetry.setVisibility(View.GONE);
        }

        if(sky.camPlayer==null){
            Log.d(Tag1,sky.cam.location+(isSubView ? " is subView ":" is mainView ")+" create_player "+sky.cam.dipsid);
            // A held tempPlayer is reused under a new name. Only the fresh path creates the GLView
            // and sizes the video area.
            if(sky.tempPlayer==null){
                sky.camPlayer=new MediaPlayer(getContext(),sky.getIpcam().location);
                sky.camPlayer.logout=false;
                sky.glview=new GLView(this.getContext(),sky.camPlayer);
                ViewGroup.LayoutParams videoViewArea_param=sky.videoView.getLayoutParams();
                if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){
                    videoViewArea_param.height =Tool.vWidth;
                    videoViewArea_param.width =ViewGroup.LayoutParams.MATCH_PARENT;
                }else{
                    // 0.5625 is 9/16: with Tool.vWidth 1080 the height is (int)607.5 = 607. It is
                    // computed once and then reused by every later view.
                    if(Height==-1) Height=(int)(Tool.vWidth*0.5625);
                    videoViewArea_param.height = Height;
                    videoViewArea_param.width =Tool.vWidth;
                }
                sky.videoView.setLayoutParams(videoViewArea_param);
                sky.addView(sky.glview);
                sky.errorText=new ErrorText(sky,sky.getIpcam());
                sky.camPlayer.setDrawable(sky.glview,new double[]{0,0,0},false);
            }else{
                sky.errorText=new ErrorText(sky,sky.getIpcam());
                sky.camPlayer=sky.tempPlayer;
                sky.camPlayer.setNewName(sky.getIpcam().location);

            }
             // Attached for both new and adopted players, so status changes from either reach the
             // Sky's handler.
             sky.camPlayer.addListener(new PlayerListener(sky.sky_handler));



        }else{
            sky.addView(sky.glview);// 沿用的播放器 (H209 後重試): 放回它的畫面
        }

    }

    /**
     * Closes tempPlayer when one is held, otherwise camPlayer, so at most one player is closed per
     * call. camPlayer and the connection flags are cleared either way, and the tunnel in the p2p
     * field is stopped even when there is no player.
     */
    public void close_player(String source){
        Log.d(Tag1,"CloseCamViewPlayer ["+( sky.cam!=null ?sky.cam.location:"null")+"] ("+(sky.tempPlayer!=null)+") "+source);
        MediaPlayer player=null;
        if(sky.tempPlayer!=null){
            player=sky.tempPlayer;
        }else  if(sky.camPlayer!=null){
            player=sky.camPlayer;
       }

        sky.camPlayer=null;
        sky.playerConnected=false;
        sky.playerConnecting=false;
        sky.playerReconnect=false;
        if(player!=null){
            player.close("SkyView 1");
            player.addListener(null);
        }

        if(p2p!=null)    p2p.stopTunnel("stop3");

    }

    /**
     * Records the requested spinner state even when the Sky has no progress bar.
     */
    boolean showProgressBar=false;
    public void  showProgressBar(String tag){
            if(sky.SkyViewProgressBar!=null) sky.SkyViewProgressBar.setVisibility(View.VISIBLE);
            showProgressBar=true;

    }

    public void hideProgressBar(String tag){
        Log.d("HsuDemo",sky.cam.location+" hideProgressBar "+(sky.SkyViewProgressBar!=null && sky.SkyViewProgressBar.getParent()!=null)+" ["+tag+"]");
        showProgressBar=false;
        if(sky.SkyViewProgressBar!=null) sky.SkyViewProgressBar.setVisibility(View.GONE);
    }

    /**
     * Also clears the shared flag, so later onResume calls on any view keep audio off.
     */
    public void closeAudio(){
        if(sky!=null &&sky.camPlayer!=null) {
            sky.camPlayer.useAudio(false);
        }
        openVoice=false;
    }

    /**
     * The flag is set even without a player, so the next onResume turns audio on. With a player,
     * audio is enabled on a new thread instead of the caller's.
     */
    public void openAudio(){
        openVoice=true;
        if(sky!=null &&sky.camPlayer!=null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.v(Tag1,"useAudio");

                    sky.camPlayer.useAudio(true);
                }
            }).start();
        }
    }

    /**
     * Sends each change of player status to the handler as an empty message whose what is the
     * status. saved_status starts at -32767, so the first status read is sent; status -2 is
     * skipped and leaves saved_status unchanged.
     */
    private class PlayerListener implements MediaPlayer.Listener {
        Handler handler = null;
        PlayerListener(Handler handler) {this.handler = handler; }
        int saved_status=-32767;
        @Override
        public void onBeforeFrameReceived() {  }
        @Override
        public void onAfterFrameReceived() {
            // Returns while the Sky holds no player, as after close_player.
            if(sky.camPlayer ==null) return;

            int status = sky.camPlayer.getCurrentStatus();
            if (status == -2) return;
            if (status != saved_status) {
                saved_status = status;
                handler.sendEmptyMessage(status);
            }
        }
    }


    /**
     * Pauses 100 ms on a worker thread, then runs the start steps on the UI thread.
     * create_LiveView must come first, because LiveView_Start returns at once while camPlayer is
     * null. Any exception, including an interrupted sleep, is only printed and nothing starts.
     */
    public void Connect_LiveView_Start(final Ipcam content,final String source){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(Tag1,"Connect_LiveView_Start "+source);
                try{
                    Thread.sleep(100);
                    ((Activity) getContext()).runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            create_LiveView();
                            showProgressBar("SkyView");
                            LiveView_Start(content,source);
                        }
                    });
                }catch(Exception e){ e.printStackTrace();}

            }
        }).start();
    }

    /**
     * Builds the callback for one tunnel attempt. In onConnect, code 1005 gives up with a retry
     * prompt. Codes 3001, 3002, 3 and 2, or offstart2 above 2, restart the whole connection. Any
     * other non-zero code gives up like 1005, and 0 reads the mapped port and may start playback.
     */
    OnConnectionReadyListener getP2PreadyListener(final Ipcam content,final P2P p2pTunnel,final String stream){
        return new OnConnectionReadyListener() {
            @Override
            public void onConnect(int errorcode) {
                Log.v(Tag2+"P2P",sky.Text_Information.getText().toString()+"  connect / errorcode:" + errorcode);
                // The cleanup runs on the UI thread, and only when errorText.error accepts the
                // H201 error. Retry is then offered through camApi with the camera's error number,
                // and the dialog, spinner, loading text and player are closed.
                if (errorcode==1005){
                    Log.v(Tag1,"connect error [ " + errorcode + " ] connection lost");
                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sky.errorText.error(content,"H201","P2P connect 1005")) {
                                camApi.IpcamReTry(
                                        Tool.SettingString201(getContext(), "ERROR", getContext().getString(R.string.InternetErrorCode201)),
                                        sky.camErrorNum()
                                );
                                ((KbroActivity) getContext()).closeProgressDialog();
                                hideProgressBar("SkyView");
                                sky.Text_Loading.setVisibility(View.GONE);
                                close_player("P2P H201");
                            }
                        }
                    });
                }else if((sky.offstart2>2 ||errorcode==3001 || errorcode==3002 || errorcode==3 || errorcode==2) ){
                    // offstart2 is tested before the code, so even a success (0) reconnects once
                    // offstart2 exceeds 2. Codes 2 and 3 set it back to 1, and code 2 also marks
                    // the Sky as reconnecting.
                    Log.v(Tag1,"connect error [ " + errorcode + " ]");
                    if(errorcode==3 || errorcode==2) sky.offstart2=1;


                    if(errorcode==3){
                        Log.v(Tag2+"P2P","port changed, please use new port instead.");
                        Log.v(Tag2+"P2P","重新執行P2P connection.");

                    }else if(errorcode==2){
                        sky.p2pReconnecting=true;
                        Log.v(Tag2+"P2P","建立P2P connection lost.");
                        Log.v(Tag2+"P2P","重新建立P2P connection.");

                    }
                    Connect_LiveView_Start(content,"errorCode: "+errorcode);
                }else if(errorcode!=0){
                    if (sky.errorText.error(content,"H201","P2P connect != 0")) {
                        camApi.IpcamReTry(
                                Tool.SettingString201(getContext(), "ERROR", getContext().getString(R.string.InternetErrorCode201)),
                                sky.camErrorNum()
                        );
                        ((KbroActivity) getContext()).closeProgressDialog();
                        close_player("H201 return");
                        Log.v(Tag2+"P2P","建立P2P Tunnel失敗.");
                        // Unlike the 1005 branch, this leaves the progress bar and loading text as
                        // they are, and resets offstart2 to 1.
                        sky.offstart2=1;
                    }


                }else {

                    if (p2p!=null) p2p.stopTunnel("stop1");

                    final int  mappedRtspPort=p2pTunnel.getmMappedRtspPort();
                    Log.v(Tag2+"P2P",sky.Text_Information.getText()+"--p2p:" + mappedRtspPort +"/"+p2pIndex+"/"+sky.camIsP2P+"/"+sky.offstart2);
                    String resolution=stream;
                    String key="rtsp-tcp://"+content.account +":"+ content.passwd +"@127.0.0.1:";
                    String mp4_url=key+mappedRtspPort+resolution;
                    if (mappedRtspPort>=0){
                        Log.v(Tag1,"p2p get port. "+ mappedRtspPort+" ["+sky.offstart2+"]");
                        // LiveView_Start sets offstart2 to 1. The first successful callback only
                        // bumps it to 2, the second starts the PlayerThread and bumps it to 3, and
                        // a third takes the offstart2 > 2 branch and reconnects.
                        if(sky.offstart2==2) {
                            PlayerThread playerThread = new PlayerThread(
                                    (Activity) getContext(), sky,camApi, getApiKey("normal p2p"),
                                    mp4_url, sky.stream_index ,true
                            );
                            playerThread.setThreadName("["+sky.Text_Information.getText().toString()+"-p2p inn SkyView]");
                            playerThread.start();
                            sky.playThread=playerThread;
                        }else Log.v(Tag1,"sky.offstart2 "+sky.offstart2);

                        sky.offstart2=sky.offstart2+1;
                    }else{
                        // A negative port is only logged, and offstart2 stays as it was.
                        Log.v(Tag1,"p2p get no port. ???? ["+sky.offstart2+"]");
                    }

                    // Set on every success callback, whether or not a port was mapped.
                    sky.camIsP2P=true;

                }
            }

            @Override
            public void onP2PType(int type) {
                // Appends the P2P type number to the loading text, then starts a SkyTimer that
                // runs 5 seconds and ticks each second.
                final String newMsg=getContext().getString(R.string.videoloading)+"("+String.valueOf(type)+")...";
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sky.Text_Loading.setVisibility(View.VISIBLE);
                        sky.Text_Loading.setText(newMsg);
                        new SkyTimer(5*1000,1000,sky).start();
                    }
                });
            }

        };
    }


    /**
     * Uses stream1 when stream_index is 0 and stream2 otherwise, records it as error_stream, then
     * starts one of three routes. Returns at once without a player, so create_LiveView must run
     * first.
     */
    public void LiveView_Start(final Ipcam content,final String source){
        String resolution;
        sky.error_Text.setVisibility(View.GONE);
        sky.btRetry.setVisibility(View.GONE);
        if(sky.camPlayer ==null){
            return;
        }

        if(sky.stream_index ==0 ){
            resolution=  content.stream1;
        }
        else{
            resolution=  content.stream2;
        }
        sky.error_stream=resolution;
        String que=resolution;

        final String m_currentIP = content.ip;
        int nPort = content.port;
        String name = content.account;
        String pass = content.passwd;
        final String mp4_url=getVideoUri(name,pass,m_currentIP, nPort,que);

        // isUID is recomputed from the uid on each start, so a changed uid switches the route.
        content.isUID=P2P.isCamWithUID(content.uid);

        // Any earlier tunnel is stopped and offstart2 is reset to 1 before every route; the P2P
        // listener's counting starts from this 1.
        if(p2p!=null) p2p.stopTunnel("stop2");
        sky.offstart2=1;
        if(content.isUID){
            // Each route returns if content is no longer the Sky's current camera, so a start for
            // a camera that has been replaced does nothing.
            if(content!=sky.getIpcam()) return;

            p2p=P2P.getInstance();

            p2p.uid=content.uid;
            p2p.startTunnel(content.uid,content.port,content.port2,getP2PreadyListener(content,p2p,resolution));
        }else if(content.skyid!=null && !content.skyid.equals("")){
            sky.camIsP2P=false;
            if(content!=sky.getIpcam()) return;

            PlayerThread playerThread = new PlayerThread(
                    (Activity) getContext(),sky,camApi,getApiKey("with skyid"),
                    content.skyid,sky.stream_index,
                    true
            );
            playerThread.setThreadName(sky.Text_Information.getText().toString()+"-skyid");
            playerThread.start();
            sky.playThread=playerThread;
        }else{
            sky.camIsP2P=false;
            // Logs the URL with the password masked.
            Log.d(Tag1,"DataSource:"+getVideoUri(name,"***",m_currentIP,nPort,que));
            Log.d(Tag1,"DataKey:"+(sky.getIpcam().skykey!=null));
            if(content!=sky.getIpcam()) return;

            // The direct route passes the camera's skykey as is, without the sky_key fallback of
            // getApiKey.
            PlayerThread playerThread = new PlayerThread(
                    (Activity) getContext(),sky,camApi,sky.getIpcam().skykey,
                    mp4_url, sky.stream_index,true
            );
            playerThread.setThreadName(sky.Text_Information.getText().toString()+"-N");
            playerThread.start();
            sky.playThread=playerThread;
        }
    }

    private String getVideoUri(String name,String pass,String m_currentIP,int nPort,String Resolution) {
        return "rtsp-http://"+
                name + ":" +
                pass +
                "@" +
                m_currentIP +
                ":" +
                nPort +Resolution ;
    }

}

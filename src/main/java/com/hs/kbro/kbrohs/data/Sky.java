/*
 * Holds the state of one live camera tile: the camera settings, its players, its widgets and a
 * Handler that turns player status codes into UI changes, reconnects and error reports through
 * skyView.camApi. The flags allowToFullScreen, playerConnecting, playerConnected and
 * p2pReconnecting, and the retry and error counters, are shared by the handler, the error dialog
 * and callers. skyContext and isScheduleRange must be set before setIpcam, because it passes both
 * to a new ScheduleTimer. ErrorOut shows the dialog, and pan and zoom gestures go to camPlayer.
 */
package com.hs.kbro.kbrohs.data;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.api.ResetIpcam;
import com.hs.kbro.kbrohs.ipcam.PlayerThread;
import com.kt.view.SimpleScheduleData;
import com.cybezo.rtsp.view.ScheduleData;
import com.cybezo.rtsp.view.ScheduleTimer;
import com.obdenor.FullScreenCam;
import com.obdenor.SkyView;
import com.privalin.www.streaming_player.GLView;
import com.privalin.www.streaming_player.MediaPlayer;
import com.privalin.www.streaming_player.MediaStadus;
import com.privalin.www.streaming_player.controller.OnTouchGLViewListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

public class Sky implements MediaStadus, OnTouchGLViewListener.IGLViewOnTouchListener {
    public SkyView skyView;
    public Activity skyContext;
    /**
     * Creation time in milliseconds; the connected log prints the elapsed time since it, and
     * setIpcam logs it to tell instances apart.
     */
    public long timeStamp = System.currentTimeMillis();
    public Ipcam cam;//IPCAM設定
    public MediaPlayer camPlayer;//Ipcam Player
    public MediaPlayer tempPlayer;//temp player
    public ResetIpcam ipcamReset;
    public boolean camIsP2P = false;
    public GLView glview;
    public View videoView = null;
    public ErrorText errorText;
    /**
     * scheduleData and timer are rebuilt on each setIpcam call from the new camera.
     */
    Timer scheduleTimer = null;
    ScheduleData scheduleData;
    ScheduleTimer timer;
    public boolean allowToFullScreen = false;
    /**
     * Set by STATUS_CONNECTING and RECONNECT_STREAM and cleared on connect and on failures; the
     * disconnect case reads it to decide whether to reconnect.
     */
    public boolean playerConnecting = false;
    public boolean playerConnected = false;
    /**
     * When true, the next STATUS_DISCONNECTED is consumed: the flag is cleared and nothing else
     * happens.
     */
    public boolean p2pReconnecting = false;
    public String TagH = "DevSky";
    public PlayerThread playThread;
    public PlayerThread playThread2;
    /**
     * Sent as the first argument of every Rtsp_Log_Post call.
     */
    public String error_stream = "";
    //ui
    public TextView Text_Information;
    public View isScheduleRange, screenshot_confirm;
    public ProgressBar SkyViewProgressBar;
    public FullScreenCam fullScreenBtn;
    public TextView Text_Loading;
    public ImageView Bt_Catch;
    public TextView error_Text, btRetry;
    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs this Sky;
     * msg.what is compared with the status and error constants from MediaStadus.
     */
    public Handler sky_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A message that arrives on an interrupted thread is dropped before any state changes.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            switch (msg.what) {
                case STATUS_CONNECTING:
                    Log.d(TagH, Text_Information.getText().toString() + " handler connecting");
                    allowToFullScreen = false;
                    playerConnecting = true;
                    error_Text.setVisibility(View.GONE);
                    btRetry.setVisibility(View.GONE);
                    break;
                case STATUS_CONNECTED:
                    Log.d(TagH, Text_Information.getText().toString() + " handler connected " + (System.currentTimeMillis() - timeStamp));
                    // A good connection clears the error number and sets the retry counter to
                    // SkyView.RetryCount, so a later disconnect compares that value with
                    // PlayerThread.RetryCount.
                    ipcam_error_num = 0;
                    ipcam_connect_retry_count = SkyView.RetryCount;

                    skyView.hideProgressBar("Sky1");


                    playerReconnect = false;
                    ((KbroActivity) skyView.getContext()).closeProgressDialog();
                    stream_index = 0;

                    // Logging is on only when the USER/rtsp_log setting is exactly "1"; the post
                    // runs on its own thread so the handler is not held up.
                    if (Tool.SettingString(skyContext, "USER", "rtsp_log").equals("1")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                skyView.camApi.Rtsp_Log_Post(error_stream, "OK", "");
                            }
                        }).start();
                    }

                    btRetry.setVisibility(View.GONE);
                    error_Text.setVisibility(View.GONE);
                    videoView.setVisibility(View.VISIBLE);

                    allowToFullScreen = true;
                    playerConnecting = false;
                    playerConnected = true;
                    p2pReconnecting = false;

                    //檢查lift 圖片狀況 是等待1 or 5秒()
                    Text_Loading.setVisibility(View.VISIBLE);
                    // Shows the loading text, then SkyTimer hides it after 5000 ms through
                    // onFinish; its ticks do nothing.
                    new SkyTimer(5000, 1000, Sky.this).start();

                    break;
                // Tear-down runs only when errorText.error accepts the code, but the log post
                // after it runs either way. runOnUiThread runs the work at once if this is already
                // the UI thread, otherwise it is queued.
                case STATUS_AUTH_FAILED:
                case ERROR_H205:
                    skyContext.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (errorText.error(cam, "H205", "STATUS_AUTH_FAILED")) {
                                        Log.d(TagH, " handler auth failed");

                                        skyView.hideProgressBar("Sky205");


                                        videoView.setVisibility(View.INVISIBLE);
                                        skyView.close_player("RealtimeHandlerAuthFail");
                                        // Unlike the disconnect path, this removes the progress
                                        // bar too and clears playThread.
                                        removeAllViews("HandlerFail");
                                        isImg_full = true;

                                        allowToFullScreen = false;
                                        playerConnecting = false;

                                        // Hands the H205 message from the ERROR settings and the
                                        // current error number to the API's retry logic.
                                        skyView.camApi.IpcamReTry(Tool.SettingString(skyContext, "ERROR", "H205"), camErrorNum());
                                        ((KbroActivity) skyView.getContext()).closeProgressDialog();

                                        new SkyTimer(1000, 1000, Sky.this).start();
                                    }
                                }
                            }
                    );
                    if (Tool.SettingString(skyContext, "USER", "rtsp_log").equals("1")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                skyView.camApi.Rtsp_Log_Post(error_stream, "H205", "");
                            }
                        }).start();
                    }
                    break;
                // Same tear-down as the auth failure, but it also zeroes all counters on
                // skyView.sky and does not call IpcamReTry.
                case STATUS_DEVICE_NOT_FOUND:
                case ERROR_H207:
                    Log.d(TagH, Text_Information.getText().toString() + " handler device not found (H207)");
                    skyContext.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (errorText.error(cam, "H207", "STATUS_DEVICE_NOT_FOUND")) {
                                        skyView.hideProgressBar("Sky207");

                                        skyView.close_player("RealtimeHandlerDevicenotfound");
                                        skyView.sky.zeroIpcamCount();
                                        videoView.setVisibility(View.INVISIBLE);
                                        removeAllViews("NoDevice");
                                        isImg_full = true;
                                        allowToFullScreen = false;
                                        playerConnecting = false;
                                        ((KbroActivity) skyView.getContext()).closeProgressDialog();
                                        new SkyTimer(1000, 1000, Sky.this).start();
                                    }
                                }
                            }
                    );
                    if (Tool.SettingString(skyContext, "USER", "rtsp_log").equals("1")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                skyView.camApi.Rtsp_Log_Post(error_stream, "H207", "");
                            }
                        }).start();
                    }
                    break;
                // H202 closes the player and calls IpcamReTry, but it leaves the tile's child
                // views in place.
                case ERROR_H202:
                    Log.d("DevDemo", "ERROR H202");
                    skyContext.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (errorText.error(cam, "H202", "STATUS_DISCONNECTED 2")) {
                                        isImg_full = true;

                                        skyView.hideProgressBar("Sky2");


                                        videoView.setVisibility(View.INVISIBLE);
                                        skyView.close_player("RealtimeHandlerDiscon");

                                        new SkyTimer(1000, 1000, Sky.this).start();

                                        skyView.camApi.IpcamReTry(Tool.SettingString(skyContext, "ERROR", "H202"), camErrorNum());
                                    }
                                }
                            }
                    );
                    // the log is only posted while the player never got connected
                    if (!playerConnected &&
                            Tool.SettingString(skyContext, "USER", "rtsp_log").equals("1")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                skyView.camApi.Rtsp_Log_Post(error_stream, "H202", "");
                            }
                        }).start();
                    }
                    break;
                // Decides between stopping and one more reconnect. Example: if
                // PlayerThread.RetryCount were 3 and the counter were 2 while connecting, the
                // counter becomes 3, the player is closed and restarted; the next disconnect finds
                // 3 >= 3 and stops.
                case STATUS_DISCONNECTED:
                    Log.d(TagH, Text_Information.getText().toString() + " handler disconnected " + playerConnected + "/" + playerConnecting + "/" + playerReconnect);

                    // The flags are read before any change so the reconnect test sees the state as
                    // it was when the disconnect arrived.
                    boolean hasconnected = playerConnected;
                    boolean hasconnecting = playerConnecting;
                    boolean reTryTime = (ipcam_connect_retry_count >= PlayerThread.RetryCount) ? true : false;
                    if (p2pReconnecting) {
                        p2pReconnecting = false;
                        return;
                    }
                    allowToFullScreen = false;
                    if (reTryTime) {
                        playerReconnect = false;//the end of handler loop
                        playerConnecting = false;
                        playerReconnect = false;
                    } else {
                        // A disconnect that came before any connect attempt was made is ignored.
                        if (hasconnected || hasconnecting) {
                            ipcam_connect_retry_count++;
                            skyView.close_player("RealtimeHandlerRepeat");
                            // The progress bar stays so it is still shown while
                            // Connect_LiveView_Start reconnects.
                            removeAllViewsButProgressBar("Handler Repeat");
                            playerReconnect = true;
                            skyView.Connect_LiveView_Start(cam, "RealtimeHandlerRepeat");
                        } else {
                            Log.d(TagH, "disconnected:202: do nothing");
                        }
                    }
                    break;
                // A stream reconnect counts as connecting, so full-screen stays blocked until
                // STATUS_CONNECTED.
                case RECONNECT_STREAM:
                    Log.d(TagH, Text_Information.getText().toString() + " handler RECONNECT_STREAM");
                    allowToFullScreen = false;
                    playerConnecting = true;
                    break;
                // Clears the connecting flags only; no views or counters change.
                case CAN_NOT_GET_CAMERA_INFO:
                    allowToFullScreen = false;
                    playerConnecting = false;
                    break;
            }
        }
    };
    public Button Bt_Information;
    public ImageView Img_Information;

    public int RECCode = 0;
    public boolean playerTimeout = false;
    public boolean playerReconnect = false;
    /**
     * finalNumber is reset to 0 by both buttons of the error dialog.
     */
    public int finalNumber = 0, offstart2 = 1, type = 0, stream_index = 0;
    /**
     * Package-private; read through camErrorNum, raised by camErrorNumUp, and reset on connect and
     * by zeroIpcamCount.
     */
    int ipcam_error_num = 0;
    public int ipcam_error_count = 0;
    /**
     * Raised once per automatic reconnect in the disconnect case and compared with
     * PlayerThread.RetryCount.
     */
    public int ipcam_connect_retry_count = 0;
    /**
     * Set to true by the auth, device-not-found and H202 failure paths.
     */
    public boolean isImg_full = false;

    /**
     * Swaps the camera and at once checks its schedule through a new ScheduleTimer, which uses the
     * isScheduleRange view. ink only tags the log line, and a null cam is logged as "null".
     */
    public void setIpcam(Ipcam cam, String ink) {
        if (cam != null) {
            Log.d("DevRtV", ink + " -- setIpcam : " + cam.location + " [" + timeStamp + "]");
        } else {
            Log.d("DevRtV", ink + " -- setIpcam : null [" + timeStamp + "]");
        }
        this.cam = cam;
        scheduleData = new SimpleScheduleData(cam);
        timer = new ScheduleTimer(skyContext, isScheduleRange, scheduleData);
        timer.check();
    }

    public Ipcam getIpcam() {
        return cam;
    }

    /**
     * videoView must be a RelativeLayout; unlike the remove methods there is no null check here.
     */
    public void addView(View c) {
        ((RelativeLayout) videoView).addView(c);
    }

    /**
     * Empties the tile, progress bar included, and drops playThread; it does nothing if videoView
     * was never set.
     */
    public void removeAllViews(String ink) {

        if (videoView == null) {
            return;
        }
        ((RelativeLayout) videoView).removeAllViews();
        Log.d("DevDemo", "[" + Text_Information.getText().toString() + "] remove all View. ProgressBar include. " + ink);
        playThread = null;
    }


    public void removeAllViewsButProgressBar(String ink) {// keeps the progress bar

        if (videoView == null) {
            return;
        }

        ViewGroup viewGroup = ((ViewGroup) videoView);
        // The loop runs from the last child down so removeViewAt does not shift the children still
        // to be checked; the progress bar is kept by identity.
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            if (viewGroup.getChildAt(i) != SkyViewProgressBar) {
                viewGroup.removeViewAt(i);
            }
        }
    }

    /**
     * Builds the two-button dialog on the UI thread of the SkyView's Activity. number picks the
     * message key H901A, H902A or H903A; any other value leaves the text empty.
     */
    public void ErrorOut(final int number) {//number 201, 202 or 205

        final Activity act = ((Activity) skyView.getContext());

        act.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {

                        Log.d("DevSky", "ErrorOut " + Text_Information.getText().toString() + " ErrorOut " + number);
                        final Dialog dialog = new Dialog(act, R.style.MyDialog);
                        dialog.setContentView(R.layout.dialog_twochose);
                        dialog.setCanceledOnTouchOutside(false);
                        Window window = dialog.getWindow();
                        window.setGravity(Gravity.CENTER);  //dialog發生位置
                        window.setWindowAnimations(R.style.DialogStyle);  //添加動畫
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        dialog.show();

                        Text_Loading.setVisibility(View.GONE);

                        final TextView view = (TextView) dialog.findViewById(R.id.Text_Content);

                        Button confirm = (Button) dialog.findViewById(R.id.Bt_YES);
                        final Button cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);

                        String value = "";
                        if (number == 201) {
                            value = Tool.SettingString(act, "ERROR", "H901A");//重試多次錯誤
                        } else if (number == 202) {
                            value = Tool.SettingString(act, "ERROR", "H902A");//重試多次錯誤
                        } else if (number == 205) {
                            value = Tool.SettingString(act, "ERROR", "H903A");//重試多次錯誤
                        }
                        Log.d("DevError", "Content:" + value);
                        view.setText(value);
                        Text_Loading.setVisibility(View.GONE);
                        playThread = null;
                        cancel.setText(R.string.CLOSE);
                        confirm.setText(R.string.YES);
                        skyView.hideProgressBar("Error");
                        ///////////////////////////////////////////////////
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finalNumber = 0;
                                switch (number) {
                                    case 202:
                                        skyView.camApi.IpcamReTry(Tool.SettingString(act, "ERROR", "H202"), camErrorNum());
                                        break;
                                    case 205:
                                        skyView.camApi.IpcamReTry(Tool.SettingString(act, "ERROR", "H205"), camErrorNum());
                                        break;
                                    case 201:
                                        skyView.camApi.IpcamReTry(Tool.SettingString(act, "ERROR", "H201"), camErrorNum());
                                        break;
                                    default:
                                        break;
                                }

                                error_Text.setVisibility(View.VISIBLE);
                                btRetry.setText(R.string.RETRY);
                                btRetry.setVisibility(View.VISIBLE);

                                dialog.dismiss();
                            }
                        });
                        ///////////////////////////////////////////////////
                        confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                finalNumber = 0;


                                error_Text.setVisibility(View.VISIBLE);
                                btRetry.setText(R.string.RETRY);
                                btRetry.setVisibility(View.VISIBLE);


                                // Example: pressed at 14:55, the time posted is "15:05"; only the
                                // hour and minute are sent.
                                SimpleDateFormat minDF = new SimpleDateFormat("HH:mm");
                                Date date = new Date();
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(date);
                                cal.add(Calendar.MINUTE, 10);
                                final Date tdt = cal.getTime();

                                // The post runs on its own thread; for 205 no time is sent.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (number == 201) {

                                            skyView.camApi.H201_Post(minDF.format(tdt));//重試多次錯誤
                                        } else if (number == 202) {

                                            skyView.camApi.H202_Post(minDF.format(tdt));//斷線錯誤
                                        } else if (number == 205) {

                                            skyView.camApi.H205_Post();//重試多次錯誤
                                        }
                                    }
                                }).start();
                            }
                        });
                    }
                }
        );
    }

    /**
     * Clears the error number, error count and retry counter together, so the next disconnect may
     * reconnect again.
     */
    public void zeroIpcamCount() {
        ipcam_error_num = 0;
        ipcam_error_count = 0;
        ipcam_connect_retry_count = 0;
    }


    public int camErrorNum() {
        return ipcam_error_num;
    }

    public void camErrorNumUp() {
        ipcam_error_num++;
    }

    @Override
    public void onSingleTap(float x, float y) {
    }

    @Override
    public void onDoubleTap(float x, float y) {
        Log.d("DevSkyTouch", "onDoubleTap " + x + "," + y);
    }

    /**
     * Pinch and pan values reach the player only once camPlayer exists; before that the gesture is
     * dropped.
     */
    @Override
    public void onScaleAndTrans(float[] scale, float[] trans) {
        if (camPlayer != null)
            camPlayer.setScaleAndTrans(scale, trans);
    }
}

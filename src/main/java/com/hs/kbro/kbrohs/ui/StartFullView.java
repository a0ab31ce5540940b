/*
 * Shows one camera's live stream full screen, with overlay controls for sound, snapshot, pan and
 * tilt, and push-to-talk. onCreate takes the camera from the static Cam, then from
 * MyApplication.IpCam, then from GetCam; it closes if none is found and otherwise hands the camera
 * to the SkyView player. When the camera's bill text is non-empty, that text is shown and no
 * stream controls are wired. Otherwise an online check starts on a worker thread and the buttons
 * are bound. The lifecycle methods forward resume, pause and destroy to the SkyView.
 */
package com.hs.kbro.kbrohs.ui;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.selvetix.vsviewer.activity.MyApplication;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.data.ErrorText;
import com.hs.kbro.kbrohs.data.Ipcam;
import com.hs.kbro.kbrohs.fragment.sub.GetCam;
import com.hs.kbro.kbrohs.ui.listener.CamTurnClick;
import com.dorbedor.transmitaudio.AudioTouch;
import com.dorbedor.transmitaudio.TransmitAudio3;
import com.obdenor.SkyView;
import com.privalin.www.streaming_player.controller.PlainModelOnTouchListener;

public class StartFullView extends KbroActivity {

    private static final String TAG = "HomeGuard";
    SkyView skyView;
    /**
     * Static, so a camera set here by other code stays in place for later launches until it is
     * replaced; it takes priority over the other sources.
     */
    public static Ipcam Cam;
    int RECORD_AUDIOpermission = 0;
    Button Bt_Back, Bt_Voice, Bt_Talk, Bt_Catch, Bt_Left, Bt_Up, Bt_Right, Bt_Down;
    /**
     * view_click tracks whether the top and bottom overlays are shown and is shared by both tap
     * handlers; voice_click tracks whether stream audio is on.
     */
    Boolean view_click = false, voice_click = false;
    RelativeLayout Layout_Up, Layout_Down;
    TextView Text_Name, error_Text;
    SharedPreferences UserSetting;
    private Handler mHandler;
    private int mVideoContainerWidth = 0;
    private int mVideoContainerHeight = 0;
    Ipcam FullIpcamContent = new Ipcam();

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("DemoFullView", "onDestroy");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // skyView can still be null here when onCreate finished early because no camera was found.
        if (skyView != null) skyView.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
        skyView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        skyView.onPause();
        // Talk audio is stopped on every pause, not only on destroy.
        TransmitAudio3.Stop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_start_full_view);
        UserSetting = getSharedPreferences("USER", Context.MODE_PRIVATE);

        if (Cam != null) {
            FullIpcamContent = Cam;
        } else if (MyApplication.IpCam != null) {
            FullIpcamContent = MyApplication.IpCam;
        }else{
            FullIpcamContent = new GetCam().get();
        }
        // Returning right after finish keeps the setup below, which needs a camera, from running.
        if(FullIpcamContent == null){
            finish();
            return;
        }
        // ItemLoading must run after the camera is chosen, because it reads ptz and twoway_audio,
        // and before the skyView.sky lines, which need skyView to be assigned.
        ItemLoading();

        skyView.sky.TagH = "DemoStarFullViewSky";
        skyView.sky.setIpcam(FullIpcamContent, "fullView");
        skyView.sky.errorText = new ErrorText(skyView.sky, FullIpcamContent);
        Text_Name.setText(FullIpcamContent.location);

        Bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A non-empty bill text is shown in place of the stream and skips the online check and
        // every control listener except Back.
        if (!FullIpcamContent.bill.equals("")) {
            skyView.sky.error_Text.setVisibility(View.VISIBLE);
            skyView.sky.error_Text.setText(FullIpcamContent.bill);
        } else {
            mHandler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                        // Started on a worker thread with argument 0, so onCreate does not wait
                        // for it.
                        skyView.camApi.IpcamOnlinePost(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // Each press toggles both overlay bars; returning false still lets the view's own
            // touch handling run.
            skyView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (view_click == false) {
                            Layout_Up.setVisibility(View.VISIBLE);
                            Layout_Down.setVisibility(View.VISIBLE);
                            view_click = true;
                        } else {
                            Layout_Up.setVisibility(View.INVISIBLE);
                            Layout_Down.setVisibility(View.INVISIBLE);
                            view_click = false;
                        }
                    }
                    return false;
                }
            });

            Bt_Voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (voice_click == false) {
                        skyView.openAudio();
                        Bt_Voice.setBackgroundResource(R.drawable.vc_02);
                        voice_click = true;
                    } else {
                        skyView.closeAudio();
                        Bt_Voice.setBackgroundResource(R.drawable.vc_01);
                        voice_click = false;
                    }
                }
            });

            // Storage permissions are checked on a worker thread, and the capture starts on
            // another thread only when both are granted; otherwise a toast is shown.
            Bt_Catch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int permission1 = ActivityCompat.checkSelfPermission(StartFullView.this, Manifest.permission.READ_EXTERNAL_STORAGE),
                                    permission2 = ActivityCompat.checkSelfPermission(StartFullView.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (permission1 != PackageManager.PERMISSION_GRANTED || permission2 != PackageManager.PERMISSION_GRANTED) {
                                showToast("請先開啟儲存權限");
                            } else {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The capture is skipped while camPlayer is null.
                                        if (skyView.sky.camPlayer != null) {
                                            skyView.sky.camPlayer.captureImage();
                                        }
                                    }
                                }).start();
                            }
                        }
                    }).start();
                }
            });

            Bt_Up.setOnClickListener(new CamTurnClick("up", skyView));
            Bt_Down.setOnClickListener(new CamTurnClick("down", skyView));
            Bt_Left.setOnClickListener(new CamTurnClick("left", skyView));
            Bt_Right.setOnClickListener(new CamTurnClick("right", skyView));
            // Talk mode 2 is used only when the camera has two-way audio and p2p equals 2; every
            // other case uses mode 1.
            if (FullIpcamContent.twoway_audio != 0 && FullIpcamContent.p2p == 2) {
                Bt_Talk.setOnTouchListener(new AudioTouch(this, skyView, skyView.sky.getIpcam(), AudioTouch.AudioMode_2));
            } else {
                Bt_Talk.setOnTouchListener(new AudioTouch(this, skyView, skyView.sky.getIpcam(), AudioTouch.AudioMode_1));
            }

            // Taps on the video surface toggle the overlays the same way as the outer view does,
            // then pass the event to the base listener's single-tap handling.
            skyView.sky.videoView.setOnTouchListener(new PlainModelOnTouchListener(this, skyView.sky, new double[]{}, Tool.vHeight, Tool.vHeight) {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (view_click == false) {
                            Layout_Up.setVisibility(View.VISIBLE);
                            Layout_Down.setVisibility(View.VISIBLE);
                            view_click = true;
                        } else {
                            Layout_Up.setVisibility(View.INVISIBLE);
                            Layout_Down.setVisibility(View.INVISIBLE);
                            view_click = false;
                        }
                    }
                    return super.onSingleTapConfirmed(motionEvent);
                }
            });
        }
    }

    private void ItemLoading() {
        skyView = (SkyView) findViewById(R.id.SkyView);
        skyView.sky.Text_Loading = (TextView) findViewById(R.id.Text_Loading);
        Layout_Up = (RelativeLayout) findViewById(R.id.Layout_Up);
        Layout_Down = (RelativeLayout) findViewById(R.id.Layout_Down);
        Bt_Back = (Button) findViewById(R.id.Bt_Back);
        Bt_Voice = (Button) findViewById(R.id.Bt_Voice);
        Bt_Catch = (Button) findViewById(R.id.Bt_Catch1);
        // The voice button starts from the player's current audio state, so the first tap in
        // onCreate flips it from the right value.
        if (SkyView.Voice()) {
            voice_click = true;
            Bt_Voice.setBackgroundResource(R.drawable.vc_02);
        } else {
            Bt_Voice.setBackgroundResource(R.drawable.vc_01);
            voice_click = false;
        }
        Bt_Talk = (Button) findViewById(R.id.Bt_Talk);
        Bt_Left = (Button) findViewById(R.id.Bt_Left);
        Bt_Up = (Button) findViewById(R.id.Bt_Up);
        Bt_Down = (Button) findViewById(R.id.Bt_Down);
        Bt_Right = (Button) findViewById(R.id.Bt_Right);
        Text_Name = (TextView) findViewById(R.id.Text_Name);
        Log.d("Tester", "twoway_audio:" + FullIpcamContent.twoway_audio);
        //ptz 是否能轉向 twoway_audio 是否能通話
        if (FullIpcamContent.ptz == 0) {

            // In the ptz 0 branch, talk shows only when twoway_audio is exactly 1, and all four
            // direction buttons are hidden.
            if (FullIpcamContent.twoway_audio == 1)
                Bt_Talk.setVisibility(View.VISIBLE);
            else
                Bt_Talk.setVisibility(View.INVISIBLE);
            Bt_Left.setVisibility(View.INVISIBLE);
            Bt_Up.setVisibility(View.INVISIBLE);
            Bt_Down.setVisibility(View.INVISIBLE);
            Bt_Right.setVisibility(View.INVISIBLE);
        } else {
            // With a non-zero ptz, the direction buttons keep their layout visibility and talk is
            // hidden only when twoway_audio is 0, so a value such as 2 shows it here but not in
            // the ptz 0 branch.
            if (FullIpcamContent.twoway_audio == 0) Bt_Talk.setVisibility(View.INVISIBLE);
            else Bt_Talk.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Shows the live stream of one camera from MyApplication.IpcamList inside a SkyView, with a
 * snapshot button, a camera picker and a ViewPager of control panels. ResetIpcam is the central
 * step. It binds the camera at SkyView.whichipcam to sky, then either shows that camera's bill
 * text or starts the stream path on background threads, and it always rebuilds the panel pages on
 * the UI thread. onCreateView wires the views and listeners. onPause saves the current camera and
 * the pause time. onResume either resumes the paused player or refetches the camera list and
 * rebinds through ResetIpcamRunner. The chosen camera is shared through the static
 * SkyView.whichipcam and the MyApplication fields.
 */
package com.hs.kbro.kbrohs.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.selvetix.vsviewer.activity.MyApplication;
import com.hs.kbro.kbrohs.Informations.Informations;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.api.CamApi;
import com.hs.kbro.kbrohs.api.OperPost;
import com.hs.kbro.kbrohs.api.ResetIpcam;
import com.hs.kbro.kbrohs.data.ErrorText;
import com.hs.kbro.kbrohs.data.Ipcam;
import com.hs.kbro.kbrohs.data.Sky;
import com.hs.kbro.kbrohs.fragment.adapter.RealtimePanelFragmentAdapter;
import com.hs.kbro.kbrohs.fragment.listener.VideoViewTouchListener;
import com.hs.kbro.kbrohs.fragment.sub.PanelFragment;
import com.hs.kbro.kbrohs.ui.Login;
import com.hs.kbro.kbrohs.ui.Main;
import com.dorbedor.transmitaudio.TransmitAudio3;
import com.obdenor.SkyView;
import com.privalin.www.streaming_player.MediaStadus;

import java.util.ArrayList;

public class RealtimeVideo extends KbroFragment implements ResetIpcam, MediaStadus {
    public String TagH = RealtimeVideo.class.getSimpleName();
    View rootView;
    SkyView skyView;
    ViewPager viewPager;
    public ImageView Img_full;
    /**
     * Created in onCreate and handed to PanelFragment.post each time ResetIpcam rebuilds the
     * panels.
     */
    OperPost post;
    /**
     * Taken from skyView in onCreateView and used for the camera-list and online-status requests.
     */
    CamApi camApi;

    /**
     * Holds the paused SkyView from onPause until the next onResume or onDestroy, which both clear
     * it.
     */
    SkyView backGroundSkyView;
    Sky sky;
    Context cxt;
    /**
     * Time of the last onPause in milliseconds, checked by onResume against a five-minute window.
     * It starts at construction time, so a first resume within five minutes of creation can take
     * the resume path.
     */
    long lastTimeBackout = System.currentTimeMillis();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        post = new OperPost(getActivity(), null);
    }

    /**
     * Tears down the player and drops the sky and skyView references, so a later onCreateView
     * starts from a fresh SkyView. It is skipped when finish is set, because onCreateView then
     * returned before assigning them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (finish) return;
        ((KbroActivity) skyView.getContext()).closeProgressDialog();
        if (sky != null) {
            sky = null;
        }
        if (skyView != null) {
            skyView.onDestroy();
            skyView = null;
        }

    }

    /**
     * Tears down the player if a SkyView reference is still held, and forgets the paused
     * background view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (skyView != null) {
            skyView.onDestroy();
        }
        backGroundSkyView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (finish) return;
        backGroundSkyView = null;
        // After logout nothing is restored and the title is left unchanged.
        if (Main.Logout) return;
        ((KbroActivity) getActivity()).getKbroTitle().setTitle(true, false, false);

        // 5 * 60000 ms is five minutes. A pause at t followed by a resume at t + 299000 ms keeps
        // the player, while a resume at t + 301000 ms refetches the list. Both MyApplication
        // camera fields must also be set to take the resume path.
        if (lastTimeBackout >= (System.currentTimeMillis() - 5 * 60000) && MyApplication.IpCam != null && MyApplication.IpcamAll != null) {
            // Resumes only when the view still has a bound camera; otherwise the camera is rebound
            // from the list through ResetIpcam.
            if (skyView != null && skyView.sky.getIpcam() != null) {
                skyView.onResume();
                if (sky != null && sky.getIpcam().location != null) {
                    sky.Text_Information.setText(sky.getIpcam().location);
                }
            } else {
                ResetIpcam("onResume2");
            }
        } else {
            // The refetch path closes the old player first and runs the list request off the UI
            // thread. ResetIpcamRunner is the callback that rebinds the camera once the request
            // completes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (skyView != null && skyView.sky != null) {
                            skyView.close_player("onResume close player");
                        }
                        camApi.IpcamListPost(0, new ResetIpcamRunner(RealtimeVideo.this, "onResume1"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }


    }

    /**
     * Stores the current camera in MyApplication.IpCam so the check in onResume can pass, and
     * keeps the paused view in backGroundSkyView. Exceptions are caught so that talk-back audio is
     * still stopped and lastTimeBackout is still stamped.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (sky != null && sky.getIpcam() != null) {
                MyApplication.IpCam = sky.getIpcam();
            }
            skyView.onPause();
            backGroundSkyView = skyView;
        } catch (Exception e) {
            e.printStackTrace();
        }

        TransmitAudio3.Stop();
        lastTimeBackout = System.currentTimeMillis();
    }

    /**
     * Undoes the keep-screen-on flag that onCreateView adds.
     */
    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates the layout itself when the base class supplies no view.
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_realtimevideo, null);
        // When finish is set, the user is sent to Login and none of the player wiring below runs.
        // skyView and sky then stay null, and ResetIpcam returns early because of that.
        if (finish) {
            ((KbroActivity) getActivity()).startKbroActivity(Login.class, true);
            return rootView;
        }
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
        cxt = rootView.getContext();
        skyView = (SkyView) rootView.findViewById(R.id.SkyView);
        // sky is the same object the SkyView holds, so changes made through either reference act
        // on one shared state.
        sky = skyView.sky;
        sky.TagH = "DevRealtimeSky";
        // Registers this fragment as the view's ResetIpcam callback, so the view can ask for a
        // rebind.
        skyView.setIpcamReset(this);
        camApi = skyView.camApi;

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        // Stores the width in density-independent units, so 1080 px at density 3.0 gives 360;
        // width_px and height stay in pixels.
        Informations.width = (int) (dm.widthPixels / density);
        Informations.width_px = dm.widthPixels;
        Informations.height = dm.heightPixels;

        ItemLoading();
        ViewGroup.LayoutParams lp = sky.videoView.getLayoutParams();
        // 0.5625 is 9/16, which sizes a 16:9 frame. A vWidth of 1080 gives a height of 607 after
        // truncation.
        lp.height = (int) (Tool.vWidth * 0.5625);//1280*720
        lp.width = Tool.vWidth;

        if (sky != null) {
            sky.videoView.setLayoutParams(lp);
        }

        sky.Bt_Catch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A snapshot needs both storage permissions; without them only a toast is shown.
                int permission1 = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                int permission2 = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permission1 == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED) {
                    // 在背景執行緒抓拍.
                    new Thread(new Runnable() {
                        public void run() {
                            if (sky.camPlayer != null)
                                sky.camPlayer.captureImage();
                        }
                    }).start();
                } else {
                    ((KbroActivity) getActivity()).showToast("請先開啟儲存權限");
                }
            }
        });

        sky.Bt_Information.setOnClickListener(new View.OnClickListener() {// 監控點選擇
            @Override
            public void onClick(View v) {

                // The picker labels are built from camera locations in list order, so a picker
                // value is directly an index into MyApplication.IpcamList.
                final String[] locations = new String[MyApplication.IpcamList.size()];
                for (int i = 0; i < MyApplication.IpcamList.size(); i++) {
                    locations[i] = MyApplication.IpcamList.get(i).location;
                }
                View outerview = View.inflate(cxt.getApplicationContext(), R.layout.dialog_timedialog, null);
                final NumberPicker Picker = (NumberPicker) outerview.findViewById(R.id.Picker_Date);
                Picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                TextView titleText = (TextView) outerview.findViewById(R.id.Text_Title);//標題
                Picker.setMinValue(0);
                // With three cameras the range is 0..2; with one or none it collapses to 0.
                if (MyApplication.IpcamList.size() > 1) {
                    Picker.setMaxValue(MyApplication.IpcamList.size() - 1);
                } else {
                    Picker.setMaxValue(0);
                }
                Picker.setDisplayedValues(locations);
                Picker.setWrapSelectorWheel(false);
                // Preselects the camera that is currently shown.
                Picker.setValue(SkyView.whichipcam);

                AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
                builder.setView(outerview);
                builder.setTitle(R.string.RealTimeVideoListTitle);
                builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen index is stored globally, and ResetIpcam reads it back from
                        // SkyView.whichipcam. The player is closed on a worker thread, and the
                        // rebind is posted to the UI thread because ResetIpcam updates views.
                        SkyView.whichipcam = Picker.getValue();
                        new Thread(new Runnable() {
                            public void run() {
                                skyView.close_player("from  Ipcam Selector");
                                getActivity().runOnUiThread(new ResetIpcamRunner(RealtimeVideo.this, "Select"));
                            }
                        }).start();

                        skyView.closeAudio();
                        SkyView.Ipcam180Turn = "1";

                    }
                });

                titleText.setText(R.string.RealTimeVideoListContent);
                builder.show();


            }
        });

        // The touch listener receives the computed video size from lp.
        skyView.setOnTouchListener(new VideoViewTouchListener(this.getContext(), this, skyView, new double[]{}, lp.width, lp.height));

        return rootView;
    }

    private void ItemLoading() {
        viewPager = (ViewPager) rootView.findViewById(R.id.View_Pager);
        Img_full = (ImageView) rootView.findViewById(R.id.Img_full);

    }

    /**
     * Rebinds sky to the camera at SkyView.whichipcam and restarts the display. With a non-empty
     * bill, the live view is created and the bill text is shown in the error view, and no stream
     * start is requested here. Otherwise the player state is reset, a progress bar is shown, and a
     * worker thread picks the start path. In both cases the panel pages are then rebuilt on the UI
     * thread.
     */
    @Override
    public void ResetIpcam(final String tagName) {
        // Every step below goes through sky, so the method does nothing when the view was never
        // set up or has already been destroyed.
        if (sky == null) return;
        // Talk-back audio is stopped before switching to another camera.
        TransmitAudio3.Stop();
        if (sky.cam != null) {
            Log.d("DevRtV", "[" + tagName + "] OldIpcam " + sky.cam.location);
        }
        {
            sky.setIpcam(MyApplication.IpcamList.get(SkyView.whichipcam), "RtV 01");
        }
        if (!sky.getIpcam().bill.equals("")) {
            skyView.create_LiveView();
            sky.error_Text.setVisibility(View.VISIBLE);
            sky.error_Text.setText((MyApplication.IpcamList.get(SkyView.whichipcam).bill));
            if (sky.getIpcam().location != null) {
                sky.Text_Information.setText(sky.getIpcam().location);
            }
        } else {
            Log.d("DevRtV", "[" + tagName + "] ResetIpcam " + sky.getIpcam().location);
            // Clears what the previous camera left behind (error text, retry button, full-image
            // flag, timeout flag) before the new stream starts.
            sky.error_Text.setVisibility(View.GONE);
            sky.btRetry.setVisibility(View.GONE);
            sky.zeroIpcamCount();
            sky.isImg_full = false;
            skyView.showProgressBar("RealTimeView1");
            sky.playerTimeout = false;
            // isAdded guards getString, which needs the fragment to be attached to an activity.
            if (isAdded()) {
                sky.Text_Loading.setText(getString(R.string.videoloading) + "...");
                if (sky.getIpcam().location != null) {
                    sky.Text_Information.setText(sky.getIpcam().location);
                }
            }

            MyApplication.IpCam = sky.getIpcam();
            sky.fullScreenBtn.setTag(sky.getIpcam());
            sky.errorText = new ErrorText(sky, sky.getIpcam());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    int p2p = sky.getIpcam().p2p;
                    final String uid = sky.getIpcam().uid;
                    final String skyid = sky.getIpcam().skyid;
                    String skykey = sky.getIpcam().skykey;
                    // The start path depends on the identifiers. A non-empty skyid, or neither
                    // identifier, leads to an online-status post with the error count. A non-empty
                    // uid alone marks the camera online and starts the live view directly on the
                    // UI thread.
                    if (skyid != null && !skyid.equals("")) {
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    camApi.IpcamOnlinePost(sky.camErrorNum());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else if (uid != null && !uid.equals("")) {
                        sky.offstart2 = 1;
                        MyApplication.Ipcamonline = getString(R.string.RealTimeVideoCameraStatusOK);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                skyView.create_LiveView();
                                skyView.showProgressBar("RealtimeView2");
                                skyView.LiveView_Start(sky.getIpcam(), "???");
                            }
                        });
                    } else {
                        new Thread(new Runnable() {
                            public void run() {
                                camApi.IpcamOnlinePost(sky.camErrorNum());
                            }
                        }).start();
                    }

                    // If no camera is bound, falls back to the list entry whose location equals
                    // the displayed text, or to the first entry when none matches.
                    if (sky.getIpcam() == null) {
                        Ipcam sameLocation = MyApplication.IpcamList.get(0);
                        for (Ipcam ipcam : MyApplication.IpcamList) {
                            if (sky.Text_Information != null && sky.Text_Information.getText().equals(ipcam.location))
                                sameLocation = ipcam;
                        }
                        sky.setIpcam(sameLocation,"Temp");
                    }
                    int twoway_audio = sky.getIpcam().twoway_audio;
                    Log.d("DevRtV", "ResetIpcam 05 " + sky.cam.location);
                }
            }).start();
        }


        // Builds the ViewPager pages from the groups returned by PanelFragment.GetText. With ptz 0
        // and two groups the pages are (0,0) and (1,1). With a non-zero ptz a page (0,-1) with an
        // empty list comes first, and the groups shift to positions 1 and 2. Only the last page
        // gets the trailing true argument.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // PanelFragment reads skyView and post as static fields, so both are set before
                // GetText and the adapter run.
                PanelFragment.skyView = skyView;
                ArrayList<ArrayList<Integer>> datapanellist = PanelFragment.GetText(skyView);

                ArrayList<RealtimePanelFragmentAdapter.PanelData> realtimepanellist = new ArrayList<>();
                PanelFragment.post = post;
                if (sky.getIpcam().ptz == 0) {
                    if (datapanellist.size() > 1) {
                        realtimepanellist.add(new RealtimePanelFragmentAdapter.PanelData(0, 0, datapanellist.get(0)));
                        realtimepanellist.add(new RealtimePanelFragmentAdapter.PanelData(1, 1, datapanellist.get(1), true));
                    } else {
                        realtimepanellist.add(new RealtimePanelFragmentAdapter.PanelData(0, 0, datapanellist.get(0), true));
                    }
                } else {
                    realtimepanellist.add(new RealtimePanelFragmentAdapter.PanelData(0, -1, new ArrayList<Integer>()));
                    if (datapanellist.size() > 1) {
                        realtimepanellist.add(new RealtimePanelFragmentAdapter.PanelData(1, 0, datapanellist.get(0)));
                        realtimepanellist.add(new RealtimePanelFragmentAdapter.PanelData(2, 1, datapanellist.get(1), true));
                    } else {
                        realtimepanellist.add(new RealtimePanelFragmentAdapter.PanelData(1, 0, datapanellist.get(0), true));
                    }
                }
                viewPager.setAdapter(new RealtimePanelFragmentAdapter(getActivity(), getChildFragmentManager(), realtimepanellist));

                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {

                    }

                    // Any change in swipe state resets the talk-back icon and stops audio
                    // transmission.
                    @Override
                    public void onPageScrollStateChanged(int state) {
                        if (PanelFragment.AudioCener != null) {
                            ((ImageView) PanelFragment.AudioCener).setImageResource(R.drawable.main_control045);
                        }
                        TransmitAudio3.Stop();
                    }
                });

            }
        });

    }


    /**
     * Defers a ResetIpcam call together with its tag, so the call can be posted to the UI thread
     * or passed as a callback that runs after a list request.
     */
    public static class ResetIpcamRunner implements Runnable {

        ResetIpcam reset;
        String tag;

        public ResetIpcamRunner(ResetIpcam reset, String tag) {
            this.reset = reset;
            this.tag = tag;
        }

        @Override
        public void run() {
            reset.ResetIpcam(tag);
        }
    }
}

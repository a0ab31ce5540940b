/*
 * Shows two cameras side by side in one fragment, picking them from MyApplication.IpcamList by the
 * camIndex0 and camIndex1 arguments. onCreateView links each SkyView to its Sky and CamApi and
 * binds cameras through resetData. onReset then rebinds, shows progress bars and calls
 * resetCutviewCam, which either shows a camera's bill text or starts it through resetCam. Static
 * fields keep the panes last started, so a later reset from any instance closes their players
 * first. onCreateView, onReset, resume, onPause and onDestroy stop early once finish is set.
 */
package com.hs.kbro.kbrohs.fragment;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.selvetix.vsviewer.activity.MyApplication;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.api.CamApi;
import com.hs.kbro.kbrohs.api.OperPost;
import com.hs.kbro.kbrohs.data.ErrorText;
import com.hs.kbro.kbrohs.data.Ipcam;
import com.hs.kbro.kbrohs.data.Sky;
import com.hs.kbro.kbrohs.ui.Login;
import com.obdenor.SkyView;
import com.privalin.www.streaming_player.MediaStadus;

import java.util.ArrayList;

public class RealtimeCutview extends KbroFragment implements MediaStadus {
    private static final String TAG = "KbroHS";

    public static ArrayList<RealtimeCutview> CutViewList;
    public int pageIndex = -1;

    /**
     * cam0 and cam1 feed the first and second pane; sky, sky1, camApi and camApi1 are taken from
     * skyView and skyView1 in onCreateView, so all stay null until it runs.
     */
    public Ipcam cam0, cam1;
    CamApi camApi, camApi1;
    Sky sky, sky1;
    public SkyView skyView, skyView1;

    int page = 0;

    OperPost post;

    String post_type = "AudioTransmit";

    /**
     * The first pane is always destroyed, the second only when its Sky exists; the tag only goes
     * into the log.
     */
    void closePlayer(String tag) {
        Log.d("HsuCutView", "closePlayer " + tag);
        skyView.onDestroy();
        if (sky1 != null) {
            skyView1.onDestroy();
        }
    }

    /**
     * Only panes whose Sky already holds a camPlayer are resumed, so a pane whose stream never
     * started is left alone.
     */
    public void resume() {

        if (finish) return;

        Log.d("HsuRCV", "resume " + (sky != null) + "/" + (sky1 != null));
        if (sky != null && sky.camPlayer != null) {
            Log.d("HsuRCV", "resume sky");
            skyView.onResume();
        }
        if (sky1 != null && sky1.camPlayer != null) {
            Log.d("HsuRCV", "resume sky1");
            skyView1.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // super.onDestroy runs first, so the base fragment is torn down even when finish skips
        // closing the players.
        if (finish) return;

        closePlayer("RealtimeCutviewDestroy");
    }

    /**
     * Fills cam0 and cam1 only while they are null, so later calls keep the cameras first chosen.
     * An out-of-range camIndex0 ends the activity: with two cameras, camIndex0 = 2 gives 2 >= 2.
     * An out-of-range camIndex1, say 5 with three cameras, just leaves cam1 null.
     */
    void resetData() {
        Bundle saveInstanceState = getArguments();
        if (cam0 == null) {
            if (saveInstanceState.getInt("camIndex0") >= MyApplication.IpcamList.size()) {
                getActivity().finish();
                return;
            } else
                cam0 = MyApplication.IpcamList.get(saveInstanceState.getInt("camIndex0"));
        }
        if (cam1 == null && MyApplication.IpcamList.size() > saveInstanceState.getInt("camIndex1"))
            cam1 = MyApplication.IpcamList.get(saveInstanceState.getInt("camIndex1"));

        // Both panes are bound even when cam1 is null; the second pane's location label is set
        // only for a real camera.
        skyView.sky.setIpcam(cam0, "cutview 02 - 0");
        skyView1.sky.setIpcam(cam1, "cutview 02 - 1");
        sky.Text_Information.setText(skyView.sky.getIpcam().location);
        if (sky1 != null) {
            if (cam1 != null) {
                sky1.Text_Information.setText(sky1.getIpcam().location);
            }
        }
    }

    /**
     * Needs onCreateView to have run first, since resetData and the steps below use skyView, sky
     * and the arguments.
     */
    public void onReset() {
        Log.d("HsuCutView", "onReset");
        if (finish) return;

        resetData();

        skyView.showProgressBar("CutView1");
        sky.TagH = "HsuCutviewSky0";
        // The second pane gets its progress bar and tag only when both its Sky and its camera
        // exist.
        if (sky1 != null && cam1 != null) {
            skyView1.showProgressBar("CutView2");
            sky1.TagH = "HsuCutviewSky1";
        } else {
            // no second camera: show only the first pane
            skyView1.setVisibility(View.GONE);
        }

        resetCutviewCam();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (finish) return;
        Log.d("rexlog", "onPause");
        skyView.onPause();
        if (sky1 != null) skyView1.onPause();
    }

    @Override
    public void onStop() {
        // Undoes the keep-screen-on flag that onCreateView adds, and runs even when finish is set.
        super.onStop();
        Log.d("rexlog", "onStop");
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static RealtimeCutview rcv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        super.onCreateView(inflater, container, saveInstanceState);
        View view = inflater.inflate(R.layout.fragment_realtimevideo_x2, null);
        // With finish set, the Login activity is started and the view is returned unwired, so the
        // SkyView fields stay null.
        if (finish) {
            ((KbroActivity) getActivity()).startKbroActivity(Login.class, true);
            return view;
        }
        Log.d("rexlog", "onCreateView");
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);

        post = new OperPost(getActivity(), null);

        skyView = (SkyView) view.findViewById(R.id.SkyView);
        camApi = skyView.camApi;
        sky = skyView.sky;
        skyView1 = (SkyView) view.findViewById(R.id.SkyView1);
        // The second pane gets p2pIndex 1; the first pane keeps the value SkyView gives it.
        skyView1.p2pIndex = 1;
        camApi1 = skyView1.camApi;
        sky1 = skyView1.sky;

        sky.Img_Information.setVisibility(View.GONE);
        sky1.Img_Information.setVisibility(View.GONE);

        // Binds each pane to its Ipcam here, so onReset later finds the cameras already set.
        resetData();

        return view;
    }

    /**
     * Starts both panes. Players held by lastSkyView and lastSkyView1 from the previous reset are
     * closed before new ones start. A camera with a non-empty bill gets no stream: its pane shows
     * the bill text in error_Text instead.
     */
    void resetCutviewCam() {
        rcv = this;
        if (lastSkyView != null) {
            lastSkyView.close_player("cutview reset 0... last last SkyViewPlayer");
        }
        if (!skyView.sky.getIpcam().bill.equals("")) {
            skyView.hideProgressBar("CutView1");
            skyView.create_LiveView();
            skyView.sky.error_Text.setVisibility(View.VISIBLE);
            skyView.sky.error_Text.setText(skyView.sky.getIpcam().bill);
        } else
            resetCam(skyView);
        lastSkyView = skyView;
        lastSky = skyView.sky;

        // The second pane's old player is closed on the UI thread, while its new stream starts on
        // a background thread; lastSkyView1 is only updated there after resetCam returns.
        if (lastSkyView1 != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    lastSkyView1.close_player("cutview reset 1... last last SkyViewPlayer");
                }
            });
        }
        // Skipped when the second pane has no camera, the case in which onReset hides it.
        if (skyView1 != null && skyView1.sky != null && skyView1.sky.getIpcam() != null) {
            if (!skyView1.sky.getIpcam().bill.equals("")) {
                skyView1.hideProgressBar("CutView2");
                skyView1.create_LiveView();
                skyView1.sky.error_Text.setVisibility(View.VISIBLE);
                skyView1.sky.error_Text.setText(skyView1.sky.getIpcam().bill);

            } else {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d("HsuCutView", "reset SkyView1. Retry and Error_Text hide.");
                        skyView1.sky.btRetry.setVisibility(View.GONE);
                        skyView1.sky.error_Text.setVisibility(View.GONE);
                        skyView1.showProgressBar("CutView3");
                    }
                });
                new Thread(new Runnable() {
                    public void run() {
                        if (skyView1.sky.getIpcam() != null) resetCam(skyView1);
                        lastSkyView1 = skyView1;
                        lastSky1 = skyView1.sky;
                    }
                }).start();
            }
        }
    }

    /**
     * Static, so they outlive this instance and let the next cutview close players the previous
     * one left open.
     */
    static SkyView lastSkyView, lastSkyView1;
    static Sky lastSky, lastSky1;

    /**
     * Clears error and retry on the UI thread and resets the Sky's counters and flags. It then
     * chooses from the camera's ids how to bring it up. A non-empty skyid, or no usable id, sends
     * IpcamOnlinePost with the Sky's error number on a worker thread. A non-empty uid without a
     * skyid opens the live view directly.
     */
    public void resetCam(final SkyView sk) {
        // Returns at once when the fragment is detached, before any pane state changes.
        if (RealtimeCutview.this.isDetached()) return;

        final SkyView sv = sk;
        sv.sky.stream_index = 1;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    sv.sky.error_Text.setVisibility(View.GONE);
                    sv.sky.btRetry.setVisibility(View.GONE);
                }
            });
        }
        sv.sky.zeroIpcamCount();
        sv.sky.isImg_full = false;
        sv.sky.playerTimeout = false;
        // The fullscreen button carries the current Ipcam as its tag.
        sv.sky.fullScreenBtn.setTag(sv.sky.getIpcam());
        page = 0;
        final int p2p = sv.sky.getIpcam().p2p;

        {
            sv.sky.errorText = new ErrorText(sv.sky, sv.sky.getIpcam());
            String uid = sv.sky.getIpcam().uid;
            String skyid = sv.sky.getIpcam().skyid;
            String skykey = sv.sky.getIpcam().skykey;

            if (skyid != null && !skyid.equals("")) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            new Thread(new Runnable() {
                                public void run() {
                                    sk.camApi.IpcamOnlinePost(sv.sky.camErrorNum());
                                }
                            }).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else if (uid != null && !uid.equals("")) {

                // Records the camera as online in the shared MyApplication.Ipcamonline text before
                // the stream exists.
                sv.sky.offstart2 = 1;
                MyApplication.Ipcamonline = this.getString(R.string.RealTimeVideoCameraStatusOK);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        sk.create_LiveView();
                        // Looper.prepare gives this worker thread a Looper, which Android requires
                        // before a Handler can be made on it without naming one, so LiveView_Start
                        // can run off the UI thread.
                        new Thread(new Runnable() {
                            public void run() {
                                Looper.prepare();
                                sk.LiveView_Start(sv.sky.getIpcam(), "cutview reset");
                            }
                        }).start();
                    }
                });
            } else {
                // Neither skyid nor uid is set: the same online post as the skyid branch is sent.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            new Thread(new Runnable() {
                                public void run() {
                                    sk.camApi.IpcamOnlinePost(sv.sky.camErrorNum());
                                }
                            }).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
        Log.d("resetipcam", "twoway_audio:" + sv.sky.getIpcam().twoway_audio);
    }

}

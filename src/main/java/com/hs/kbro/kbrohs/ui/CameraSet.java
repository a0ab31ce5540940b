/*
 * A settings screen for one IP camera: it shows the camera's state, and each button sends one
 * control command to the server over a background thread. onCreate binds the views and listeners,
 * and onResume fills in the labels again each time the screen returns. A chosen action goes
 * through a confirm dialog into PostRunnable, which builds a form-style post string and hands
 * itself to CameraSetApi as the HandlePost callback. The ok and fail callbacks then update shared
 * state in MyApplication.IpCam and SkyView.Ipcam180Turn, change the matching labels, or show a
 * message. Firmware update uses its own chain of dialogs in update().
 */
package com.hs.kbro.kbrohs.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.selvetix.vsviewer.activity.MyApplication;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.api.CameraSetApi;
import com.hs.kbro.kbrohs.api.HandlePost;
import com.hs.kbro.kbrohs.data.Ipcam;
import com.hs.kbro.kbrohs.fragment.sub.GetCam;
import com.kt.view.Schedule;
import com.obdenor.SkyView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraSet extends KbroActivity {

    /**
     * Built in onCreate with this activity; used for the confirm dialogs, the one-button error
     * dialogs and the server posts.
     */
    CameraSetApi api;
    Button Bt_Back;
    Button Bt_180Turn;
    Button Bt_Sortng;
    Button Bt_Power;
    Button Bt_SDCard;
    Button Bt_Reset;
    Button Bt_REC;
    Button Bt_Name;
    Button Bt_Schedule;

    TextView Text_CamereTitle;
    TextView Text_SDCard;
    TextView Text_Status;
    TextView Text_Name;
    TextView Text_Version;
    TextView Text_AiState;

    RelativeLayout Layout_REC;
    RelativeLayout Layout_Status;
    RelativeLayout Layout_Reset;
    RelativeLayout Layout_AiStatus;

    Button Bt_Version;


    /**
     * Action codes passed to PostRunnable and used as switch case labels in run, ok and fail. They
     * are final and set from constants, which is what lets them appear as case labels.
     */
    final int Chose_Format = 0;
    final int Chose_ResetPower = 1;
    final int Chose_ResetSetting = 2;
    final int Chose_Record = 3;
    final int Chose_Turn = 4;

    /**
     * The firmware update code is only reached through the dialog chain in update(), not through
     * TwoChoseDialog.
     */
    final int Chose_Update = 5;

    /**
     * Runs after onCreate, so every view field it touches is already bound by ItemLoading. Its
     * camera data comes from new GetCam().get(), while the click handlers and PostRunnable read
     * MyApplication.IpCam.
     */
    public void onResume() {
        super.onResume();
        Ipcam ipcam = new GetCam().get();

        Text_CamereTitle.setText(ipcam.location);
        Text_Name.setText(getString(R.string.RealTimeVideoCameraNameTitle) + " " + ipcam.location);

        // The motion-detection line is shown only when human_detect() returns 1. md_status 0, 1
        // and 2 give off, on and by schedule; any other value leaves the text unchanged.
        if (ipcam.human_detect() == 1) {
            Layout_AiStatus.setVisibility(View.VISIBLE);
            if (ipcam.md_status == 0) {
                Text_AiState.setText("移動偵測狀態：關閉");
            } else if (ipcam.md_status == 1) {
                Text_AiState.setText("移動偵測狀態：開啟");
            } else if (ipcam.md_status == 2) {
                Text_AiState.setText("移動偵測狀態：依排程");
            }
        } else {
            Layout_AiStatus.setVisibility(View.GONE);
        }

        // sd_status maps 0 to abnormal (red), 1 to normal (black), 2 to no card (red) and -1 to
        // unknown (red). The format button is visible only for 0 and 1, and INVISIBLE still keeps
        // its layout space. Any other value leaves the previous text and button state.
        if (ipcam.sd_status == 0) {
            Text_SDCard.setText(getString(R.string.RealTimeVideoCameraSDCardTitle) + " 異常");
            Text_SDCard.setTextColor(getResources().getColor(R.color.colorRed));
            Bt_SDCard.setVisibility(View.VISIBLE);
        } else if (ipcam.sd_status == 1) {
            Text_SDCard.setText(getString(R.string.RealTimeVideoCameraSDCardTitle) + " 正常");
            Text_SDCard.setTextColor(getResources().getColor(R.color.colorBlack));
            Bt_SDCard.setVisibility(View.VISIBLE);
        } else if (ipcam.sd_status == 2) {
            Text_SDCard.setText(getString(R.string.RealTimeVideoCameraSDCardTitle) + " 未插卡");
            Text_SDCard.setTextColor(getResources().getColor(R.color.colorRed));
            Bt_SDCard.setVisibility(View.INVISIBLE);
        } else if (ipcam.sd_status == -1) {
            Text_SDCard.setText(getString(R.string.RealTimeVideoCameraSDCardTitle) + " 未知");
            Text_SDCard.setTextColor(getResources().getColor(R.color.colorRed));
            Bt_SDCard.setVisibility(View.INVISIBLE);
        }

        // continuous_rec 2 labels the button as close and 0 labels it as open. Other values, such
        // as 1 or -1, keep whatever label the layout or an earlier call set.
        if (ipcam.continuous_rec == 2) {
            Bt_REC.setText(getString(R.string.RealTimeVideoCameraRECClose));
        } else if (ipcam.continuous_rec == 0) {
            Bt_REC.setText(getString(R.string.RealTimeVideoCameraRECOpen));
        }

        // The status turns red only when the shared online string equals the error string resource
        // exactly; any other text is drawn in black.
        if (getString(R.string.RealTimeVideoCameraStatusError).equals(MyApplication.Ipcamonline)) {
            Text_Status.setTextColor(getResources().getColor(R.color.colorRed));
        } else {
            Text_Status.setTextColor(getResources().getColor(R.color.colorBlack));
        }
        Text_Status.setText(getString(R.string.RealTimeVideoCameraStatusTitle) + " " + MyApplication.Ipcamonline);

        // A saved notify_ipcamver of "0" hides the firmware notice and its button. Any other
        // value, including "2" which update() checks later, shows the red notice.
        if (Tool.SettingString(this, "USER", "notify_ipcamver").equals("0")) {
            Bt_Version.setVisibility(View.INVISIBLE);
            Text_Version.setVisibility(View.INVISIBLE);
        } else {
            Text_Version.setText(getString(R.string.RealTimeVideoCameraVersionRed));
            Text_Version.setTextColor(getResources().getColor(R.color.colorRed));
            Bt_Version.setVisibility(View.VISIBLE);
            Text_Version.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the views and wires every button. The whole setup sits inside one try, so an exception
     * partway through, for example from a null MyApplication.IpCam, is only logged, and the
     * listeners after that point stay unattached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the window full screen before the layout is inflated by setContentView.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera_set);
        api = new CameraSetApi(this);

        try {
            ItemLoading();

            // The record layout is hidden for continuous_rec 1 or -1, and the next line hides it
            // in every case, so the record button stays off screen.
            if (MyApplication.IpCam.continuous_rec == 1 || MyApplication.IpCam.continuous_rec == -1) {
                Layout_REC.setVisibility(View.GONE);
            }
            Layout_REC.setVisibility(View.GONE);

            Layout_Reset.setVisibility(View.GONE);
            Layout_Status.setVisibility(View.GONE);

            //返回按鈕
            Bt_Back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            //180視訊畫面旋轉
            Bt_180Turn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rotation skips the confirm dialog: it shows the progress dialog at once and
                    // posts Chose_Turn.
                    CameraSet.this.showProgressDialog();
                    new Thread(new PostRunnable(Chose_Turn)).start();
                }
            });
            //鏡頭排序
            Bt_Sortng.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CameraSet.this.startKbroActivity(CameraSortng.class);
                }
            });
            //格式化SD卡
            Bt_SDCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TwoChoseDialog(getString(R.string.RealTimeVideoCameraSDCardDialog), Chose_Format);
                }
            });
            //重新開機
            Bt_Power.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TwoChoseDialog(getString(R.string.RealTimeVideoCameraPowerDialog), Chose_ResetPower);
                }
            });
            //還原預設值
            Bt_Reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TwoChoseDialog(getString(R.string.RealTimeVideoCameraResetDialog), Chose_ResetSetting);
                }
            });
            //持續錄影
            Bt_REC.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The prompt depends on the current mode. With continuous_rec 2 the user is
                    // asked to turn recording off, and otherwise to turn it on; both lead to
                    // Chose_Record.
                    if (MyApplication.IpCam.continuous_rec == 2) {
                        TwoChoseDialog(getString(R.string.RealTimeVideoCameraRECCloseDialog), Chose_Record);
                    } else {
                        TwoChoseDialog(getString(R.string.RealTimeVideoCameraRECOpenDialog), Chose_Record);
                    }
                }
            });
            //設備名稱
            Bt_Name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CameraSet.this.startKbroActivity(CamereInformation.class);
                }
            });
            //韌體更新
            Bt_Version.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Starts the firmware chain with the type 1 update prompt. Its text is the
                    // value saved under ERROR/H904A, with Update and SKIP as the button labels.
                    update(1, "", Tool.SettingString(CameraSet.this, "ERROR", "H904A"), R.string.Update, R.string.SKIP);
                }
            });


            // The Schedule helper gets data only when the camera has a schedule array. The inner
            // try keeps a failure here from escaping to the outer handler.
            Schedule schedule = new Schedule();


            JSONArray scheduleData;
            try {
                scheduleData = MyApplication.IpCam.schedule;
                if (scheduleData != null) {
                    Log.d("HsuSchedule", MyApplication.IpCam.schedule.toString());
                    schedule.setScheduleData(scheduleData);
                    schedule.setScheduleText((TextView) findViewById(R.id.Text_Schedule));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Must run before any listener is set or onResume runs, because those use these fields
     * directly.
     */
    private void ItemLoading() {

        Text_CamereTitle = findViewById(R.id.Text_CamereTitle);
        Text_SDCard = findViewById(R.id.Text_SDCard);
        Text_Name = findViewById(R.id.Text_Name);
        Text_Status = findViewById(R.id.Text_Status);
        Text_Version = findViewById(R.id.Text_Version);
        Text_AiState = findViewById(R.id.Text_AiState);

        Bt_Back = findViewById(R.id.Bt_Back);
        Bt_180Turn = findViewById(R.id.Bt_180Turn);
        Bt_Sortng = findViewById(R.id.Bt_Sortng);
        Bt_SDCard = findViewById(R.id.Bt_SDCard);
        Bt_Power = findViewById(R.id.Bt_Power);
        Bt_Reset = findViewById(R.id.Bt_Reset);
        Bt_REC = findViewById(R.id.Bt_REC);
        Bt_Name = findViewById(R.id.Bt_Name);
        Bt_Version = findViewById(R.id.Bt_Version);
        Bt_Schedule = findViewById(R.id.Bt_Schedule);

        Layout_REC = findViewById(R.id.Layout_REC);
        Layout_Status = findViewById(R.id.Layout_Status);
        Layout_Reset = findViewById(R.id.Layout_Reset);
        Layout_AiStatus = findViewById(R.id.Layout_AiStatus);

    }


    /**
     * Shows a two-choice dialog through the api. Only its confirm button shows the progress dialog
     * and starts a PostRunnable with the given action code.
     */
    private void TwoChoseDialog(String Content, final int Chose) {
        api.toolTwoChoose(Content, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraSet.this.showProgressDialog();
                new Thread(new PostRunnable(Chose)).start();
            }
        });
    }

    /*
    韌體更新確認對話框，type 0 為二選一，type 1 為更新提示
    */
    private void update(final int type, final String check, String Content, int Yes, int Cancel) {
        // type 0 uses the two-choice layout and type 1 the update layout. Both layouts have to
        // provide Text_Content, Bt_YES and Bt_Cancel, because those are looked up and used without
        // a null check.
        final Dialog dialog = new Dialog(CameraSet.this, R.style.MyDialog);

        if (type == 0)
            dialog.setContentView(R.layout.dialog_twochose); //TwoChose
        else if (type == 1)
            dialog.setContentView(R.layout.dialog_update); //Update


        // A touch outside the dialog does not close it, so it closes only through Cancel or YES.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.DialogStyle);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.show();
        // The views are looked up after show(), once the content view is in place.
        TextView Text_Content = (TextView) dialog.findViewById(R.id.Text_Content);
        Button Bt_YES = (Button) dialog.findViewById(R.id.Bt_YES);
        Button Bt_Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);

        Text_Content.setText(Content);
        Bt_YES.setText(Yes);
        Bt_Cancel.setText(Cancel);

        Bt_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Bt_YES.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Chain: the type 1 prompt's YES opens a type 0 confirm using the H904B text. With
                // notify_ipcamver "2" and an empty check, YES there opens a second confirm (H904C)
                // with check "OK". Its YES then passes this test and posts Chose_Update. Cancel at
                // any step only dismisses.
                if (type == 1) {
                    update(0, "", Tool.SettingString(CameraSet.this, "ERROR", "H904B"), R.string.YES, R.string.CANCEL);
                } else {
                    // The non-empty check on the second confirm is what stops the chain from
                    // repeating itself.
                    if (Tool.SettingString(CameraSet.this, "USER", "notify_ipcamver").equals("2") && check.equals("")) {
                        update(0, "OK", Tool.SettingString(CameraSet.this, "ERROR", "H904C"), R.string.YES, R.string.CANCEL);
                        return;
                    }

                    // Reached from the first confirm when notify_ipcamver is not "2", or from the
                    // second confirm when it is.
                    CameraSet.this.showProgressDialog();
                    new Thread(new PostRunnable(Chose_Update)).start();
                }
            }
        });
    }


    /**
     * One object per action. It builds and sends the request on its own thread, and then receives
     * ok or fail from CameraSetApi for that same action code.
     */
    class PostRunnable implements Runnable, HandlePost {

        /**
         * The action code chosen at creation; run, ok and fail all switch on it.
         */
        int choose;

        public PostRunnable(int Choose) {
            this.choose = Choose;
        }

        @Override
        public void run() {
            try {
                // Waits 100 ms before building the request.
                Thread.sleep(100);
                String Post = null;
                // Each request carries the saved auth_key, and every action except the update also
                // sends the camera's dipsid. The update targets the whole account
                // (ipcam_upgrade_all) and sends no dipsid.
                switch (choose) {
                    case Chose_Format:
                        Post = "func=ipcam_format&auth_key=" + Tool.SettingString(CameraSet.this, "USER", "auth_key") +
                                "&dipsid=" + MyApplication.IpCam.dipsid;
                        break;
                    case Chose_ResetPower:
                        Post = "func=ipcam_reboot&auth_key=" + Tool.SettingString(CameraSet.this, "USER", "auth_key") +
                                "&dipsid=" + MyApplication.IpCam.dipsid;
                        break;
                    case Chose_ResetSetting:
                        Post = "func=ipcam_default&auth_key=" + Tool.SettingString(CameraSet.this, "USER", "auth_key") +
                                "&dipsid=" + MyApplication.IpCam.dipsid;
                        break;
                    case Chose_Record:
                        // The mode sent is the opposite of the current one: continuous_rec 2 sends
                        // mode=0 to stop recording, and any other value, such as 0, sends mode=1.
                        String Mode = "1";
                        if (MyApplication.IpCam.continuous_rec == 2) {
                            Mode = "0";
                        }
                        Post = "func=ipcam_continuous_rec&auth_key=" + Tool.SettingString(CameraSet.this, "USER", "auth_key") +
                                "&dipsid=" + MyApplication.IpCam.dipsid + "&mode=" + Mode;
                        break;
                    case Chose_Turn:
                        // The current SkyView.Ipcam180Turn is sent as is. ok() then flips the
                        // stored value, for example "0" to "1" after a success.
                        Post = "func=ipcam_rotation&auth_key=" + Tool.SettingString(CameraSet.this, "USER", "auth_key") +
                                "&dipsid=" + MyApplication.IpCam.dipsid + "&mode=" + SkyView.Ipcam180Turn;
                        break;
                    case Chose_Update:
                        Post = "func=ipcam_upgrade_all&auth_key=" + Tool.SettingString(CameraSet.this, "USER", "auth_key");
                        break;
                }
                // Post stays null only for a code with no case. In that case no request is made
                // and the progress dialog is closed on the UI thread.
                if (Post != null) {
                    api.setting(Post, this);
                } else {
                    CameraSet.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CameraSet.this.closeProgressDialog();
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Success handler for the action in choose. The Format, ResetSetting, Record and Update
         * branches do not call closeProgressDialog here; ResetPower and Turn do.
         */
        @Override
        public void ok(JSONObject jsonObject) {
            switch (choose) {
                case Chose_Format:
                    // A successful format marks the shared card state as normal (1) and turns the
                    // label black, matching what onResume shows for 1.
                    MyApplication.IpCam.sd_status = 1;
                    Text_SDCard.setText(getString(R.string.RealTimeVideoCameraSDCardTitle) + "正常");
                    Text_SDCard.setTextColor(getResources().getColor(R.color.colorBlack));
                    break;
                case Chose_ResetPower:
                    CameraSet.this.closeProgressDialog();
                    showToast(getString(R.string.RealTimeVideoCameraPowerOK));
                    break;
                case Chose_ResetSetting:
                    showToast(getString(R.string.RealTimeVideoCameraResetOK));
                    break;
                // The mode flip and the button text change run inside runOnUiThread. A value of 2
                // becomes 0 and the button offers open again; any other value becomes 2.
                case Chose_Record:
                    CameraSet.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (MyApplication.IpCam.continuous_rec == 2) {
                                MyApplication.IpCam.continuous_rec = 0;
                                Bt_REC.setText(getString(R.string.RealTimeVideoCameraRECOpen));
                            } else {
                                MyApplication.IpCam.continuous_rec = 2;
                                Bt_REC.setText(getString(R.string.RealTimeVideoCameraRECClose));
                            }
                        }
                    });
                    if (MyApplication.IpCam.continuous_rec == 2) {
                        showToast(getString(R.string.RealTimeVideoCameraRECCloseOK));
                    } else {
                        showToast(getString(R.string.RealTimeVideoCameraRECOpenOK));
                    }
                    break;
                case Chose_Turn:
                    CameraSet.this.closeProgressDialog();
                    showToast(getString(R.string.RealTimeVideoCamera180TurnOK));
                    // The shared rotation flag changes only after the server confirms. "0" becomes
                    // "1", and any other value becomes "0".
                    if (SkyView.Ipcam180Turn.equals("0")) {
                        SkyView.Ipcam180Turn = "1";
                    } else {
                        SkyView.Ipcam180Turn = "0";
                    }
                    break;
                case Chose_Update:
                    showToast(getString(R.string.UpdateOK));
                    break;
            }
        }

        /**
         * Failure handler for the action in choose. Format marks the card abnormal (0) and turns
         * the label red. The other actions show the server's msg field in a one-button dialog.
         */
        @Override
        public void fail(JSONObject jsonObject) {
            try {
                switch (choose) {
                    case Chose_Format:
                        MyApplication.IpCam.sd_status = 0;
                        Text_SDCard.setText(getString(R.string.RealTimeVideoCameraSDCardTitle) + "異常");
                        Text_SDCard.setTextColor(getResources().getColor(R.color.colorRed));
                        break;
                    case Chose_ResetPower:
                    case Chose_ResetSetting:
                    case Chose_Record:
                        // getString throws if msg is absent; the surrounding try catches that, so
                        // no dialog appears.
                        api.toolOneChoose(jsonObject.getString("msg"));
                        break;
                    case Chose_Turn:
                        CameraSet.this.closeProgressDialog();
                        api.toolOneChoose(jsonObject.getString("msg"));
                        break;
                    case Chose_Update:
                        api.toolOneChoose(jsonObject.getString("msg"));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}

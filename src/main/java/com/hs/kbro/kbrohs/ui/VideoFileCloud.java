/*
 * Shows whether continuous recording is on for one camera and lets the user switch it on, and also
 * opens a search dialog for picking a start date and hour. The camera id, its current recording
 * state and a position arrive as intent extras; the state decides which of two layouts is hidden
 * at start. Turning recording on runs CloudPost on a background thread, which posts to the gateway
 * and, on an OK reply, swaps the layouts on the UI thread. Start_date and Start_hour are shared by
 * the date picker, the hour dialog and the search dialog's confirm button, which clears them.
 */
package com.hs.kbro.kbrohs.ui;

import com.hs.kbro.kbrohs.BuildConfig;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class VideoFileCloud extends KbroActivity {
    Button Bt_Back , Bt_Use , Bt_Turn , Bt_SearchTurn;
    RelativeLayout Layout_Use , Layout_NoUse;
    int position;
    String dipsid,continuous_rec;
    /**
     * Filled in by the pickers: Start_date as yyyy-MM-dd and Start_hour as a two-digit hour; both
     * are reset to empty when the search dialog is confirmed.
     */
    String Start_date = "" , Start_hour = "";

    //取得現在時間
    private Calendar m_Calendar = Calendar.getInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_file_cloud);
        Intent intent = this.getIntent();
        position = intent.getIntExtra("position",0);
        dipsid = intent.getStringExtra("dipsid");
        continuous_rec = intent.getStringExtra("continuous_rec");
        // Views must be bound before the listeners below are attached, or these calls would hit
        // null fields.
        ItemLoading();
        Bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoFileCloud.this.finish();
            }
        });
        // The continuous_rec extra is required; a missing extra gives null here and this call
        // throws. Only "0" counts as off and hides the on layout; any other value hides the off
        // layout.
        if(continuous_rec.equals("0")){
            Layout_Use.setVisibility(View.INVISIBLE);
        }else{
            Layout_NoUse.setVisibility(View.INVISIBLE);
        }
        Bt_Use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Waits 100 ms and then runs CloudPost on this worker thread, because
                            // Android does not allow blocking network calls on the UI thread.
                            Thread.sleep(100);
                            CloudPost();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        Bt_SearchTurn.setOnClickListener(new View.OnClickListener() {
            // Reassigned each time the search dialog is built, so the hour dialog writes its label
            // onto the button of the dialog that is currently shown.
            Button Start_Time;
            @Override
            public void onClick(View view) {
                View.OnClickListener TimeListner = new View.OnClickListener() {
                    public void onClick(View v) {
                        // 判斷按的是哪一個Button
                        if (v.getId() == R.id.Start_Time) {
                            // 按下時間後跳出一個日期選擇器
                            new DatePickerDialog(VideoFileCloud.this,
                                    new DatePickerDialog.OnDateSetListener() {
                                        // 將年、月、日記錄起來並Show在起始時間Button上
                                        boolean mFired = false;
                                        @Override
                                        public void onDateSet(DatePicker view,
                                                              int year, int monthOfYear, int dayOfMonth) {
                                            // Guards against a second onDateSet call on the same
                                            // picker, which would otherwise open a second hour
                                            // dialog.
                                            if (mFired) {
                                                return;
                                            }
                                            // The chosen day is written back into the shared
                                            // calendar, so the formatted date and the next
                                            // picker's starting date both follow it.
                                            m_Calendar.set(Calendar.YEAR, year);
                                            m_Calendar.set(Calendar.MONTH, monthOfYear);
                                            m_Calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
                                            Start_date = format.format(m_Calendar.getTime());
                                            View dialogView = View.inflate(getApplicationContext(), R.layout.dialog_timedialog, null);
                                            NumberPicker hourPicker = (NumberPicker) dialogView.findViewById(R.id.Picker_Date);
                                            hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                                            // The hour wheel spans 0 to 24 inclusive, which is 25
                                            // values.
                                            hourPicker.setMaxValue(24);
                                            hourPicker.setMinValue(0);
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(VideoFileCloud.this);
                                            dialog.setView(dialogView);
                                            dialog.setTitle(R.string.VideoFileInStartTime);
                                            dialog.setPositiveButton(R.string.DOIT, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int which) {
                                                    // Pads single digits so the hour is always two
                                                    // characters: picking 7 gives "07" and a label of
                                                    // "<date> 07:00", while 15 stays "15".
                                                    if (hourPicker.getValue() < 10) {
                                                        Start_hour = "0" + String.valueOf(hourPicker.getValue());
                                                    } else {
                                                        Start_hour = String.valueOf(hourPicker.getValue());
                                                    }
                                                    Start_Time.setText(Start_date + " " + Start_hour + ":00");
                                                }
                                            });
                                            dialog.show();
                                            mFired = true;
                                        }
                                    },
                                    m_Calendar.get(m_Calendar.YEAR),
                                    m_Calendar.get(m_Calendar.MONTH),
                                    m_Calendar.get(m_Calendar.DAY_OF_MONTH)
                            ).show();
                        }
                    }
                };
                // A new dialog is built on every click, and its button listeners capture this
                // instance so each one dismisses the right dialog.
                final Dialog dialog = new Dialog(VideoFileCloud.this,R.style.MyDialog);
                dialog.setContentView(R.layout.dialog_videofile_search);
                dialog.setCanceledOnTouchOutside(false);
                Window window = dialog.getWindow();
                window.setGravity(Gravity.CENTER);
                window.setWindowAnimations(R.style.DialogStyle);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dialog.show();
                // Looked up from the content view set above; the date listener reads this field
                // later, when the button is pressed.
                Start_Time = (Button) dialog.findViewById(R.id.Start_Time);

                Button bt_Yes = (Button)dialog.findViewById(R.id.Bt_YES);
                Button bt_Cancel = (Button)dialog.findViewById(R.id.Bt_Cancel);
                bt_Cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                bt_Yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Shows progress, waits 100 ms off the UI thread, then dismisses the
                        // dialog on the UI thread and clears the chosen date and hour so the next
                        // search starts empty.
                        showProgressDialog();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(100);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            closeProgressDialog();
                                            Start_date = "";Start_hour = "";
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                });
                Start_Time.setOnClickListener(TimeListner);
            }
        });
    }

    /**
     * Binds the layout's buttons and the two state layouts to fields; it has to run after
     * setContentView.
     */
    private void ItemLoading() {
        Bt_Back = (Button)findViewById(R.id.Bt_Back); Layout_NoUse = (RelativeLayout)findViewById(R.id.Layout_NoUse);
        Layout_Use = (RelativeLayout)findViewById(R.id.Layout_Use); Bt_Use = (Button)findViewById(R.id.Bt_Use);
        Bt_Turn = (Button)findViewById(R.id.Bt_Turn); Bt_SearchTurn = (Button)findViewById(R.id.Bt_SearchTurn);
    }

    /**
     * Blocking network call, run only from the worker thread. It posts a form-style body, reads
     * the first line of a 200 reply as JSON and acts on its status field. Every outcome hands a
     * message to ToolDialogRunner: a success text, the server's msg, or the text that
     * Tool.SettingString returns for the ERROR key H101 or H111.
     */
    private void CloudPost() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Both limits are 30 seconds. A connect or read timeout raises SocketTimeoutException,
            // which is caught below and reported with H111.
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setDoOutput(true);
            // Key/value pairs are joined with &. The auth key comes from the stored USER settings,
            // and mode is always sent as 1.
            String Post = "func=ipcam_continuous_rec"
                    + "&auth_key=" + Tool.SettingString(this,"USER","auth_key")
                    + "&dipsid=" + dipsid
                    + "&mode=" + "1";
            OutputStream outp = conn.getOutputStream();
            outp.write(Post.getBytes());
            outp.flush();
            outp.close();
            // Any status other than 200 skips parsing and reports H101.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                // Only the first line is read, so the JSON reply must fit on one line. For
                // example, {"status":"OK"} leads to the success branch.
                String result = reader.readLine();
                final JSONObject jobj = new JSONObject(result);
                // If status is missing, or a non-OK reply has no msg, getString throws a
                // JSONException, which the generic catch reports as H101.
                if(jobj.getString("status").equals("OK")) {
                    new ToolDialogRunner(getString(R.string.RealTimeVideoCameraRECOpenOK)).done();
                    // The layouts are views, so they must be changed on the UI thread; the swap
                    // shows the on layout and hides the off layout.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Layout_Use.setVisibility(View.VISIBLE);
                            Layout_NoUse.setVisibility(View.INVISIBLE);
                        }
                    });
                }else{
                    new ToolDialogRunner(jobj.getString("msg")).done();
                }
            }else{
                new ToolDialogRunner(Tool.SettingString(this,"ERROR","H101")).done();
            }
        } catch (SocketTimeoutException e) {
            new ToolDialogRunner(Tool.SettingString(this,"ERROR","H111")).done();
        } catch (Exception e) {
            new ToolDialogRunner(Tool.SettingString(this,"ERROR","H101")).done();
            e.printStackTrace();
        } finally {
            // Runs after every outcome once a connection object exists: it closes the progress
            // dialog and releases the connection.
            if (conn != null) {
                closeProgressDialog();
                conn.disconnect();
            }
        }
    }
}

/*
 * Shows the current camera's name (its location field) in an editable box and, after a
 * confirmation dialog, posts the new name to the gateway. The post runs on a worker thread. On
 * success it updates MyApplication.IpCam.location and closes the screen, and on failure it shows
 * an error dialog.
 */
package com.hs.kbro.kbrohs.ui;

import com.hs.kbro.kbrohs.BuildConfig;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.selvetix.vsviewer.activity.MyApplication;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 攝影機資訊
 */
public class CamereInformation extends KbroActivity {

    Button Bt_Back, Bt_Name, Bt_Set;
    EditText Edit_Name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_camere_information);

        // Any exception while setting up, such as MyApplication.IpCam being null, is only logged,
        // and the screen then stays without its click handlers.
        try {
            ItemLoading();

            Edit_Name.setText(MyApplication.IpCam.location);

            Bt_Back.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

            Bt_Set.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(CamereInformation.this, R.style.MyDialog);
                    dialog.setContentView(R.layout.dialog_twochose);
                    dialog.setCanceledOnTouchOutside(false);
                    final Window window = dialog.getWindow();
                    window.setGravity(Gravity.CENTER);
                    window.setWindowAnimations(R.style.DialogStyle);
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    dialog.show();

                    TextView Text_Content = (TextView) dialog.findViewById(R.id.Text_Content);
                    Button Bt_YES = (Button) dialog.findViewById(R.id.Bt_YES);
                    Button Bt_Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);

                    Text_Content.setText(R.string.RealTimeVideoCameraNameDialog);

                    //取消Button
                    Bt_Cancel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    Bt_YES.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                            showProgressDialog();
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        // Gives this worker thread a message queue, which Android
                                        // requires before a Handler or Toast can be created on a
                                        // thread.
                                        Looper.prepare();

                                        Thread.sleep(100);
                                        //發Post更改名稱
                                        String newname = Edit_Name.getText().toString();
                                        NamePost(newname);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    });
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void ItemLoading() {
        Bt_Back = (Button) findViewById(R.id.Bt_Back);
        Bt_Name = (Button) findViewById(R.id.Bt_Name);
        Bt_Set = (Button) findViewById(R.id.Bt_Set);

        Edit_Name = (EditText) findViewById(R.id.Edit_Name);
    }

    /**
     * Posts func=ipcam_location with the auth_key, the current camera's dipsid and the new name,
     * then handles the response the same way as the camera sort request.
     */
    private void NamePost(String str) {

        HttpURLConnection huc = null;
        try {
            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");

            huc = (HttpURLConnection) url.openConnection();
            huc.setRequestMethod("POST");
            huc.setReadTimeout(30000);
            huc.setConnectTimeout(30000);
            huc.setDoOutput(true);

            // Only the name is URL-encoded as UTF-8, so a name like "Front door" is sent as
            // Front+door. The key and dipsid go in exactly as stored.
            String data = "func=ipcam_location&auth_key=" +
                    Tool.SettingString(CamereInformation.this, "USER", "auth_key") +
                    "&dipsid=" + MyApplication.IpCam.dipsid +
                    "&location=" + URLEncoder.encode(str, "UTF-8");

            OutputStream os = huc.getOutputStream();
            os.write(data.getBytes());
            os.flush();
            os.close();

            int code = huc.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = huc.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                String readLine = reader.readLine();

                JSONObject o = new JSONObject(readLine);

                String status = o.getString("status");
                if (status.equals("OK")) {
                    showToast(getString(R.string.RealTimeVideoCameraNameOK));
                    // Updates the in-memory camera only after the server answers OK, so a failed
                    // request leaves the old name in place elsewhere in the app.
                    MyApplication.IpCam.location = str;

                    // Blocks this worker thread for one second before finishing the activity.
                    Thread.sleep(1000);
                    finish();

                } else {
                    String msg = o.getString("msg");
                    new ToolDialogRunner(msg).done();
                }
            } else {
                new ToolDialogRunner(Tool.SettingString(CamereInformation.this, "ERROR", "H101")).done();
            }

        } catch (SocketTimeoutException e) {
            new ToolDialogRunner(Tool.SettingString(CamereInformation.this, "ERROR", "H111")).done();
        } catch (Exception e) {
            new ToolDialogRunner(Tool.SettingString(CamereInformation.this, "ERROR", "H101")).done();

            e.printStackTrace();
        } finally {
            // closeProgressDialog runs only when openConnection was reached, so an earlier failure
            // leaves the progress dialog up.
            if (huc != null) {
                closeProgressDialog();
                huc.disconnect();
            }
        }
    }


}

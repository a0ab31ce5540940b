/*
 * Renames one account's nickname. The account label, id and current nickname arrive as the "acc",
 * "acc_id" and "nickname" intent extras. Pressing set opens a confirm dialog. Confirming shows the
 * progress dialog and starts a worker thread that posts the new name, asks CamApi to reload camera
 * lists 0 and 1, then closes the screen. Post sends a key=value body to the gateway, reads a
 * one-line JSON reply, reports the result through a toast or a ToolDialogRunner dialog, and closes
 * the progress dialog in its finally block.
 */
package com.hs.kbro.kbrohs.menuui;

import com.hs.kbro.kbrohs.BuildConfig;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.api.CamApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class RelativeNickname extends KbroActivity {
    Button Bt_Back, Bt_Set;
    TextView Text_Main;

    EditText Edit_Name;

    String Acc_id, Acc, Nickname;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //設定全螢幕
        Window mWindow = getWindow();
        mWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_relative_nickname);

        Intent intent = getIntent();
        Acc = intent.getStringExtra("acc");
        Acc_id = intent.getStringExtra("acc_id");
        Nickname = intent.getStringExtra("nickname");
        // Must run before the setText and setHint calls below, since those use the views it looks
        // up.
        ItemLoading();

        Text_Main.setText(Acc);
        // The hint repeats the current nickname so it stays visible if the user clears the field.
        Edit_Name.setHint(Nickname);
        Edit_Name.setText(Nickname);

        Bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bt_Set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(RelativeNickname.this, R.style.MyDialog);
                dialog.setContentView(R.layout.dialog_twochose);
                //點击空白處：不关闭
                dialog.setCanceledOnTouchOutside(false);
                Window dialogWindow = dialog.getWindow();
                dialogWindow.setGravity(Gravity.CENTER);
                dialogWindow.setWindowAnimations(R.style.DialogStyle); // 添加动画
                // Keeps the soft keyboard hidden while the confirm dialog is up, even though the
                // screen has an edit field.
                dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dialog.show();
                final TextView Text_Content = dialog.findViewById(R.id.Text_Content);
                final Button Bt_YES = dialog.findViewById(R.id.Bt_YES);
                final Button Bt_Cancel = dialog.findViewById(R.id.Bt_Cancel);

                Text_Content.setText(R.string.RelativeNicknameDialog);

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

                        showProgressDialog();
                        new Thread(new Runnable(){
                            public void run(){
                                try {
                                    Thread.sleep(100);
                                    // Post catches its own exceptions, so the camera list reloads
                                    // and finish() still run when the rename fails; an exception
                                    // from a CamApi call jumps to the catch and leaves the screen
                                    // open.
                                    Post(Edit_Name.getText().toString());

                                    new CamApi(RelativeNickname.this, "NickName0").IpcamListPost(0, null);
                                    new CamApi(RelativeNickname.this, "NickName1").IpcamListPost(1, null);

                                    finish();
                                }
                                catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                });
            }
        });
    }

    private void ItemLoading(){
        Bt_Back = findViewById(R.id.Bt_Back);
        Bt_Set = findViewById(R.id.Bt_Set);
        Text_Main = findViewById(R.id.Text_Main);
        Edit_Name = findViewById(R.id.Edit_Name);
    }

    private void Post( final String nickname){
        HttpURLConnection conn = null;
        try{
            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setDoOutput(true);

            // Only the nickname is URL-encoded, so "Mom & Dad" goes out as "Mom+%26+Dad" and
            // cannot split into an extra field; care is "1" only while the static Relative.Title
            // equals the ExListManagementRelative string id, otherwise "0".
            String data = "func=alias_group_user_2021&auth_key="+Tool.SettingString(RelativeNickname.this, "USER", "auth_key")
                    +"&user_id="+Acc_id
                    +"&nickname="+URLEncoder.encode(nickname, "UTF-8")
                    +"&care="+(Relative.Title==R.string.ExListManagementRelative?"1":"0");

            OutputStream os = conn.getOutputStream();
            os.write(data.getBytes());
            os.flush();
            os.close();

            if(conn. getResponseCode()==HttpURLConnection. HTTP_OK){
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                // Only the first line of the reply is parsed; a null or malformed line makes the
                // JSONObject constructor throw, which the generic catch reports with the H101
                // text.
                String result = reader.readLine(); // 讀取文字
                JSONObject jobj = new JSONObject(result);

                // A reply without "status", or a failed one without "msg", throws JSONException
                // and is also reported as H101 by the generic catch.
                if(jobj.getString("status").equals("OK")) showToast(getString(R.string.RelativeNicknameOK));
                else new ToolDialogRunner(jobj.getString("msg")).done();
            }
            else {
                // Any status other than 200 shows the stored H101 text from the ERROR settings
                // group.
                new ToolDialogRunner(Tool.SettingString(RelativeNickname.this, "ERROR", "H101")).done();
            }

        }
        catch (SocketTimeoutException ste){
            // Timeouts from the 30-second connect or read limits get the H111 text; this catch
            // must stay above the generic one, because Java rejects a subclass catch placed after
            // its superclass.
            new ToolDialogRunner(Tool.SettingString(RelativeNickname.this, "ERROR", "H111")).done();
        }
        catch(Exception e){
            new ToolDialogRunner(Tool.SettingString(RelativeNickname.this, "ERROR", "H101")).done();
            e.printStackTrace();
        }
        finally{
            // The progress dialog is closed here only once openConnection has returned a
            // connection.
            if(conn!=null) {
                closeProgressDialog();
                conn.disconnect();
            }
        }
    }

}

/*
 * Changes the account password. The user types the old password and the new one twice, then
 * presses set to open a confirm dialog. Confirming shows the ResetError dialog when the two new
 * entries differ. Otherwise it shows the progress dialog and starts a worker thread that prepares
 * a Looper and calls PasswordPost. PasswordPost sends both passwords with the stored auth_key to
 * the gateway, parses the one-line JSON reply, reports every outcome through ApiErrorPresent, and
 * closes the progress dialog in its finally block.
 */
package com.hs.kbro.kbrohs.menuui;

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
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.api.ApiErrorPresent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Reset extends KbroActivity {
    Button Bt_Back, Bt_Set;
    /**
     * Old password, new password, and the repeat that must equal the new one.
     */
    EditText Edit_Old, Edit_New, Edit_New2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //設定全螢幕
        Window mWindow = getWindow();
        mWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_account_reset);

        ItemLoading();

        Bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bt_Set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(Reset.this, R.style.MyDialog);
                dialog.setContentView(R.layout.dialog_twochose);
                //點击空白處：不关闭
                dialog.setCanceledOnTouchOutside(false);
                Window dialogWindow = dialog.getWindow();
                dialogWindow.setGravity(Gravity.CENTER);
                dialogWindow.setWindowAnimations(R.style.DialogStyle); // 添加动画
                // Keeps the soft keyboard hidden while the confirm dialog is shown, although the
                // screen holds three edit fields.
                dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dialog.show();
                final TextView Text_Content = dialog.findViewById(R.id.Text_Content);
                final Button Bt_YES = dialog.findViewById(R.id.Bt_YES);
                final Button Bt_Cancel = dialog.findViewById(R.id.Bt_Cancel);

                Text_Content.setText(R.string.ResetDialog);

                Bt_Cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                Bt_YES.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissed first, so the dialog is gone before either the mismatch
                        // message or the progress dialog appears.
                        dialog.dismiss();

                        // Exact string equality with no trimming: "abc" and "abc " differ and take
                        // the ResetError branch, while two empty fields match and are sent. The
                        // old password is not checked here; only the server can reject it.
                        if(Edit_New.getText().toString().equals(Edit_New2.getText().toString())){
                            showProgressDialog();
                            new Thread(new Runnable(){
                                public void run(){
                                    try {
                                        Thread.sleep(100);
                                        // Looper.prepare gives this new worker thread a message
                                        // queue, which Android requires before a Handler or Toast
                                        // is created on that thread; each confirmation starts a
                                        // fresh thread, so it is never called twice on one thread.
                                        Looper.prepare();
                                        PasswordPost(Edit_Old.getText().toString(), Edit_New.getText().toString());
                                    }
                                    catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                        else {
                            new ToolDialogRunner(getString(R.string.ResetError));
                        }
                    }
                });
            }
        });
    }

    private void ItemLoading(){
        Bt_Back = findViewById(R.id.Bt_Back);
        Bt_Set = findViewById(R.id.Bt_Set);
        Edit_Old = findViewById(R.id.Edit_Old);
        Edit_New = findViewById(R.id.Edit_New);
        Edit_New2 = findViewById(R.id.Edit_New2);
    }

    private void PasswordPost(String old_p, String new_p){
        HttpURLConnection conn = null;
        try{
            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setDoOutput(true);

            // Both passwords are URL-encoded so characters such as & or = in them cannot break the
            // key=value body; auth_key is appended as stored.
            String data = "func=set_account_passwd&auth_key="+Tool.SettingString(Reset.this, "USER", "auth_key")
                    +"&old_passwd="+URLEncoder.encode(old_p, "UTF-8")
                    +"&new_passwd="+URLEncoder.encode(new_p, "UTF-8");

            OutputStream os = conn.getOutputStream();
            os.write(data.getBytes());
            os.flush();
            os.close();

            if(conn. getResponseCode()==HttpURLConnection. HTTP_OK){
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                // Only the first line is parsed; an empty or malformed reply throws and is
                // reported as H101 by the generic catch.
                String result = reader.readLine(); // 讀取文字
                JSONObject jobj = new JSONObject(result);

                // Success shows the ResetOK text through the same ApiErrorPresent path as errors;
                // a failure shows the server's "msg" as is.
                if(jobj.getString("status").equals("OK")) new ApiErrorPresent(Reset.this, getString(R.string.ResetOK)).present();
                else new ApiErrorPresent(Reset.this, jobj.getString("msg")).present();
            }
            else {
                new ApiErrorPresent(Reset.this, Tool.SettingString(Reset.this, "ERROR", "H101")).present();
            }

        }
        catch (SocketTimeoutException ste){
            // A connect or read timeout after 30 seconds shows H111; this catch must precede the
            // generic one, since Java rejects a subclass catch after its superclass.
            new ApiErrorPresent(Reset.this, Tool.SettingString(Reset.this, "ERROR", "H111")).present();
        }
        catch(Exception e){
            new ApiErrorPresent(Reset.this, Tool.SettingString(Reset.this, "ERROR", "H101")).present();
            e.printStackTrace();
        }
        finally{
            // The progress dialog is closed only once openConnection has returned a connection.
            if(conn!=null) {
                closeProgressDialog();
                conn.disconnect();
            }
        }
    }

}

/*
 * Lets the user change the account's email and phone. The fields are pre-filled from the launching
 * Intent's "phone" and "mail" extras. Pressing Set asks for confirmation in a two-button dialog;
 * confirming shows a progress dialog and starts a worker thread that calls EditPost with the
 * current field text. EditPost posts a form-encoded set_master request to the gateway, parses the
 * first response line as JSON and reports the outcome through ApiErrorPresent, then closes the
 * progress dialog in its finally block.
 */
package com.hs.kbro.kbrohs.menuui;

import com.hs.kbro.kbrohs.BuildConfig;
import android.app.Dialog;
import android.content.Intent;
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class AccountEdit extends KbroActivity {
    Button Bt_Back;
    Button Bt_Set;
    EditText Edit_Phone;
    EditText Edit_Mail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全螢幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 界面
        setContentView(R.layout.activity_account_edit);
        // 基本宣告
        ItemLoading();
        //讀取設定值
        Intent intent = getIntent();
        // An extra missing from the Intent gives null here, and TextView shows null as empty text,
        // so the field simply starts blank.
        Edit_Phone.setText(intent.getStringExtra("phone"));
        Edit_Mail.setText(intent.getStringExtra("mail"));
        // 返回
        Bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // 確定
        Bt_Set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new confirmation dialog is built on every press of Set; touches outside it are
                // ignored, so only its two buttons close it.
                final Dialog dialog = new Dialog(AccountEdit.this, R.style.MyDialog);
                dialog.setContentView(R.layout.dialog_twochose);
                dialog.setCanceledOnTouchOutside(false);
                Window window = dialog.getWindow();
                window.setGravity(Gravity.CENTER);
                window.setWindowAnimations(R.style.DialogStyle);
                //隱藏鍵盤
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dialog.show();
                // 設定視窗UI
                TextView text_content = dialog.findViewById(R.id.Text_Content);
                Button bt_yes = dialog.findViewById(R.id.Bt_YES);
                Button bt_no = dialog.findViewById(R.id.Bt_Cancel);
                text_content.setText(R.string.AccountAttachEditDialog);
                bt_no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                bt_yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // The progress dialog is shown on the UI thread before the worker starts;
                        // EditPost closes it again when the request ends.
                        showProgressDialog();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Waits 100 ms before the request, then gives this worker
                                    // thread a Looper, which Android needs before objects such as
                                    // Handlers or Toasts can be created on a non-UI thread.
                                    Thread.sleep(100);
                                    Looper.prepare();
                                    //送出修改
                                    EditPost(Edit_Mail.getText().toString(), Edit_Phone.getText().toString());
                                } catch (Exception e) {
                                    // EditPost handles request failures itself, so this catch
                                    // mainly sees an interrupted sleep.
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                });
            }
        });
    }

    /**
     * Binds the view fields; all four stay null until this runs, so onCreate calls it right after
     * setContentView and before any setText or listener uses them.
     */
    private void ItemLoading() {
        // Button
        Bt_Back = findViewById(R.id.Bt_Back);
        Bt_Set = findViewById(R.id.Bt_Set);
        // EditText
        Edit_Phone = findViewById(R.id.Edit_Phone);
        Edit_Mail = findViewById(R.id.Edit_Mail);
    }

    /**
     * Runs on the worker thread and blocks until the server answers or the 30-second connect or
     * read timeout passes.
     */
    private void EditPost(String email, String phone) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(BuildConfig.GATEWAY + "/gateway/app.php");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            connection.setDoOutput(true);
            // post值
            String data = "func=set_master&auth_key=" + Tool.SettingString(AccountEdit.this, "USER", "auth_key") + "&email=" + URLEncoder.encode(email, "UTF-8") + "&phone=" + URLEncoder.encode(phone, "UTF-8");
            OutputStream os = connection.getOutputStream();
            // getBytes uses the platform default charset; the URL-encoded parts are ASCII-only, so
            // their bytes do not depend on it.
            os.write(data.getBytes());
            os.flush();
            os.close();
            // 收回值
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                // Only the first line of the reply is read, so the JSON object must fit on one
                // line; anything else fails parsing and ends in the generic H101 branch.
                String value = (new BufferedReader(new InputStreamReader(in, "UTF-8"))).readLine();
                JSONObject jsonObj = new JSONObject(value);
                String status = jsonObj.getString("status");
                // Only a status of exactly "OK" counts as success; any other status must carry a
                // "msg" field, and a reply without one throws into the generic catch.
                if (status.equals("OK")) {
                    new ApiErrorPresent(AccountEdit.this, getString(R.string.AccountAttachEditOK)).present();
                } else {
                    String msg = jsonObj.getString("msg");
                    new ApiErrorPresent(AccountEdit.this, msg).present();
                }
            } else {
                // Any HTTP code other than 200 shows the text Tool.SettingString returns for ERROR
                // and H101.
                new ApiErrorPresent(AccountEdit.this, Tool.SettingString(AccountEdit.this, "ERROR", "H101")).present();
            }
        } catch (SocketTimeoutException e) {
            // Timeouts get their own key, H111; Java requires this subclass catch to come before
            // the catch of Exception.
            new ApiErrorPresent(AccountEdit.this, Tool.SettingString(AccountEdit.this, "ERROR", "H111")).present();
        } catch (Exception e) {
            new ApiErrorPresent(AccountEdit.this, Tool.SettingString(AccountEdit.this, "ERROR", "H101")).present();
            e.printStackTrace();
        } finally {
            // The progress dialog is closed here on success and failure alike, once a connection
            // object has been opened.
            if (connection != null) {
                closeProgressDialog();
                connection.disconnect();
            }
        }
    }
}

/*
 * Creates a sub-user from the account, name, phone and email typed into the form. Pressing Set
 * opens a confirmation dialog; confirming shows a progress dialog and starts a worker thread that
 * calls NewPost. NewPost posts an add_sub_user request with the stored auth_key to the gateway and
 * reads a one-line JSON reply. On status OK it shows a toast and clears all four fields on the UI
 * thread so another user can be entered; any other outcome is passed as a message to
 * ToolDialogRunner. The progress dialog is closed in NewPost's finally block.
 */
package com.hs.kbro.kbrohs.menuui;

import com.hs.kbro.kbrohs.BuildConfig;
import android.app.Dialog;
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

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class AccountNew extends KbroActivity {
    Button Bt_Back;
    Button Bt_Set;
    EditText Edit_Name;
    EditText Edit_Account;
    EditText Edit_Phone;
    EditText Edit_Mail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全螢幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 界面
        setContentView(R.layout.activity_account_new);
        // 基本宣告
        ItemLoading();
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
                // A new dialog is made on each press; it cannot be closed by touching outside it,
                // only by its buttons.
                final Dialog dialog = new Dialog(AccountNew.this, R.style.MyDialog);
                dialog.setContentView(R.layout.dialog_twochose);
                dialog.setCanceledOnTouchOutside(false);
                Window window = dialog.getWindow();
                window.setGravity(Gravity.CENTER);
                window.setWindowAnimations(R.style.DialogStyle);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dialog.show();
                // 設定視窗UI
                TextView text_content = dialog.findViewById(R.id.Text_Content);
                Button bt_yes = dialog.findViewById(R.id.Bt_YES);
                Button bt_no = dialog.findViewById(R.id.Bt_Cancel);
                text_content.setText(R.string.NewDialog);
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
                        // Shown on the UI thread before the worker starts; NewPost's finally block
                        // closes it.
                        showProgressDialog();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(100);
                                    // The field texts are read on the worker thread just before
                                    // the call. The arguments must follow NewPost's order of user,
                                    // email, phone, name, or values are sent under the wrong keys.
                                    NewPost(Edit_Account.getText().toString(), Edit_Mail.getText().toString(), Edit_Phone.getText().toString(), Edit_Name.getText().toString());
                                } catch (Exception e) {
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
     * Must run after setContentView; all six view fields stay null until it does, and onCreate's
     * listeners rely on them.
     */
    private void ItemLoading() {
        // Button
        Bt_Back = findViewById(R.id.Bt_Back);
        Bt_Set = findViewById(R.id.Bt_Set);
        // EditText
        Edit_Account = findViewById(R.id.Edit_Account);
        Edit_Name = findViewById(R.id.Edit_Name);
        Edit_Phone = findViewById(R.id.Edit_Phone);
        Edit_Mail = findViewById(R.id.Edit_Mail);
    }

    /**
     * Runs on the worker thread and blocks for up to the 30-second connect and read timeouts.
     */
    private void NewPost(String user, String email, String phone, String name) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(BuildConfig.GATEWAY + "/gateway/app.php");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            connection.setDoOutput(true);
            // post值
            String data = "func=add_sub_user&auth_key=" + Tool.SettingString(AccountNew.this, "USER", "auth_key") + "&user=" + URLEncoder.encode(user, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8") + "&phone=" + URLEncoder.encode(phone, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8");
            OutputStream os = connection.getOutputStream();
            os.write(data.getBytes());
            os.flush();
            os.close();
            // 收回值
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                // Reads a single line, so the whole JSON reply must be on one line, or parsing
                // fails into the generic catch.
                String value = (new BufferedReader(new InputStreamReader(in, "UTF-8"))).readLine();
                JSONObject jsonObj = new JSONObject(value);
                String status = jsonObj.getString("status");
                if (status.equals("OK")) {
                    showToast(getString(R.string.NewOK));
                    // This code runs on the worker thread, but EditText changes must run on the UI
                    // thread, hence runOnUiThread. The fields are cleared only on success, so
                    // input that failed stays on screen for correction.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Edit_Account.setText("");
                            Edit_Name.setText("");
                            Edit_Phone.setText("");
                            Edit_Mail.setText("");
                        }
                    });
                } else {
                    // Shows the server's msg text; a reply without msg throws and falls through to
                    // the generic H101 message instead.
                    new ToolDialogRunner(jsonObj.getString("msg"));
                }
            } else {
                // Non-200 responses use the text Tool.SettingString returns for ERROR and H101.
                new ToolDialogRunner(Tool.SettingString(AccountNew.this, "ERROR", "H101"));
            }
        } catch (SocketTimeoutException e) {
            // Timeouts use key H111; this catch must come before the Exception catch, as Java
            // requires for a subclass.
            new ToolDialogRunner(Tool.SettingString(AccountNew.this, "ERROR", "H111"));
        } catch (Exception e) {
            new ToolDialogRunner(Tool.SettingString(AccountNew.this, "ERROR", "H101"));
            e.printStackTrace();
        } finally {
            // Closes the progress dialog on every outcome once a connection has been opened.
            if (connection != null) {
                closeProgressDialog();
                connection.disconnect();
            }
        }
    }
}

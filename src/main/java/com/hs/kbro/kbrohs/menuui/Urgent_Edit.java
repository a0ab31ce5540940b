/*
 * Screen for entering a new emergency contact or editing an existing one, chosen by whether the
 * launching intent carries a user_id. onCreate fills the inputs from the extras and wires the
 * buttons. Saving shows a confirmation dialog; confirming starts a worker thread that posts the
 * form to the gateway through NewPost or EditPost. Each request shows its result or error text
 * through ToolDialogRunner and closes the progress dialog when it ends.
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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Urgent_Edit extends KbroActivity{

    Button Bt_Back, Bt_Set;
    TextView Text_Title;
    EditText Edit_Name, Edit_Phone, Edit_Mail;
    /**
     * Values from the launching intent; user_id also acts as the mode flag, null meaning create
     * and any other value meaning edit that contact, and it is checked again when the dialog opens
     * and when the request runs.
     */
    String user_id, user, email, phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_urgent__edit);

        Intent intent = getIntent();
        String TITLE = intent.getStringExtra("TITLE");
        user_id = intent.getStringExtra("user_id");
        user = intent.getStringExtra("user");
        email = intent.getStringExtra("email");
        phone = intent.getStringExtra("phone");

        // ItemLoading binds the view fields, so it must run before any of them is used below; a
        // missing extra only leaves the matching input empty, since setText accepts null.
        ItemLoading();

        Text_Title.setText(TITLE);
        // Only edit mode pre-fills the inputs; in create mode they start blank.
        if(user_id != null){
            Edit_Name.setText(user);
            Edit_Phone.setText(phone);
            Edit_Mail.setText(email);
        }

        Bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Nothing is sent straight from this button; the confirmation dialog's text names the
        // mode, and the request starts only from Bt_YES.
        Bt_Set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(Urgent_Edit.this, R.style.MyDialog);//初始化Dialog
                dialog.setContentView(R.layout.dialog_twochose);//顯示dialog的佈局
                dialog.setCanceledOnTouchOutside(false);//設置為false，點擊其他位置dialog不隱藏

                Window window = dialog.getWindow();//設置dialog在螢幕中央
                window.setGravity(Gravity.CENTER);
                window.setWindowAnimations(R.style.DialogStyle);//設置dialog彈出動畫
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                dialog.show();//顯示dialog

                TextView Text_Content = (TextView) dialog.findViewById(R.id.Text_Content);
                Button Bt_YES = (Button) dialog.findViewById(R.id.Bt_YES);
                Button Bt_Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);

                if(user_id != null)
                    Text_Content.setText(R.string.UrgentEditDialog);
                else
                    Text_Content.setText(R.string.UrgentNewDialog);
                Bt_Cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();//取消dialog
                    }
                });
                Bt_YES.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is dismissed and the progress dialog shown on the UI thread;
                        // the blocking HttpURLConnection work then runs on a separate thread.
                        dialog.dismiss();
                        showProgressDialog();
                        new Thread(new Runnable() {
                            public void run() {
                                try{
                                    // A 100 ms pause precedes the request; the inputs are read
                                    // after it, so their text at that moment is what gets sent.
                                    Thread.sleep(100);
                                    if(user_id != null)
                                        EditPost(user_id, Edit_Name.getText().toString(), Edit_Phone.getText().toString(), Edit_Mail.getText().toString());
                                    else
                                        NewPost(Edit_Name.getText().toString(), Edit_Phone.getText().toString(), Edit_Mail.getText().toString());
                                } catch (Exception e) {
                                    // Only errors escaping the request methods land here; NewPost
                                    // and EditPost catch their own network and parse failures.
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
     * Binds the layout's views to the fields and hides the save button whenever the stored
     * USER/sub_acc_id setting is non-empty; INVISIBLE keeps the button's space in the layout,
     * unlike GONE.
     */
    private void ItemLoading(){
        Bt_Back = (Button) findViewById(R.id.Bt_Back);
        Bt_Set = (Button) findViewById(R.id.Bt_Set);
        Text_Title = (TextView) findViewById(R.id.Text_Title);
        Edit_Name = (EditText) findViewById(R.id.Edit_Name);
        Edit_Phone = (EditText) findViewById(R.id.Edit_Phone);
        Edit_Mail = (EditText) findViewById(R.id.Edit_Mail);
        String sub_acc_id = Tool.SettingString(Urgent_Edit.this,"USER", "sub_acc_id").toString();
        if(!sub_acc_id.equals("")){
            Bt_Set.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on the worker thread: posts an add_contact form to the gateway and reports the outcome
     * through ToolDialogRunner; on success it also clears the inputs for the next entry.
     */
    private void NewPost(String user, String phone, String email) {
        HttpURLConnection conn = null;
        try{
            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // 30*1000 gives 30000 ms for both connecting and reading; exceeding either raises
            // SocketTimeoutException, which is reported with the stored H111 text.
            conn.setReadTimeout(30*1000);
            conn.setConnectTimeout(30*1000);
            conn.setDoOutput(true);// 打開輸出流

            // Form-encoded body; user, email and phone are URL-encoded in UTF-8, so "Amy Li" is
            // sent as Amy+Li and an & inside a value cannot split a field.
            String DATA = "func=add_contact&auth_key=" + Tool.SettingString(Urgent_Edit.this,"USER", "auth_key") + "&user=" + URLEncoder.encode(user, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8") + "&phone=" + URLEncoder.encode(phone, "UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(DATA.getBytes());// 發送數據
            os.flush();
            os.close();

            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                // Only the first response line is parsed, so the reply must be a single-line JSON
                // object with a status field and, when not OK, a msg field; a missing line or
                // invalid JSON throws and is reported as H101.
                String inputLine = in.readLine();// 取得 Server 的 Response Data
                JSONObject object = new JSONObject(inputLine);
                if(object.getString("status").equals("OK")){
                    new ToolDialogRunner(getString(R.string.UrgentNewOK));
                    // EditText views may only be changed on the UI thread, hence runOnUiThread for
                    // clearing them.
                    this.runOnUiThread(new Runnable() {
                        public void run() {
                            Edit_Name.setText("");
                            Edit_Phone.setText("");
                            Edit_Mail.setText("");
                        }
                    });
                } else {
                    new ToolDialogRunner(object.getString("msg"));
                }

            } else {
                // Any HTTP status other than 200 gets the same H101 text as a generic failure.
                new ToolDialogRunner(Tool.SettingString(Urgent_Edit.this, "ERROR","H101"));
            }

        } catch (SocketTimeoutException e) {
            new ToolDialogRunner(Tool.SettingString(Urgent_Edit.this,"ERROR", "H111"));
        } catch (Exception e) {
            new ToolDialogRunner(Tool.SettingString(Urgent_Edit.this,"ERROR", "H101"));
            e.printStackTrace();
        } finally {
            // Closes the progress dialog opened before the thread started and releases the
            // connection, on success and on caught failures alike.
            if(conn != null) {
                closeProgressDialog();
                conn.disconnect(); // 中斷連接
            }
        }
    }

    /**
     * Same flow and error mapping as NewPost, but with func=set_contact plus the contact's
     * user_id; on success the inputs keep the saved values instead of being cleared.
     */
    private void EditPost(String user_id, String user, String phone, String email) {
        HttpURLConnection conn = null;
        try{
            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(30*1000);
            conn.setConnectTimeout(30*1000);
            conn.setDoOutput(true);// 打開輸出流

            String DATA = "func=set_contact&auth_key=" + Tool.SettingString(Urgent_Edit.this,"USER", "auth_key") + "&user_id=" + URLEncoder.encode(user_id, "UTF-8") + "&user=" + URLEncoder.encode(user, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8") + "&phone=" + URLEncoder.encode(phone, "UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(DATA.getBytes());// 發送數據
            os.flush();
            os.close();

            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String inputLine = in.readLine();// 取得 Server 的 Response Data
                JSONObject object = new JSONObject(inputLine);
                if(object.getString("status").equals("OK")){
                    new ToolDialogRunner(getString(R.string.UrgentEditOK));
                } else {
                    new ToolDialogRunner(object.getString("msg"));
                }

            } else {
                new ToolDialogRunner(Tool.SettingString(Urgent_Edit.this, "ERROR","H101"));
            }

        } catch (SocketTimeoutException e) {
            new ToolDialogRunner(Tool.SettingString(Urgent_Edit.this,"ERROR", "H111"));
        } catch (Exception e) {
            new ToolDialogRunner(Tool.SettingString(Urgent_Edit.this,"ERROR", "H101"));
            e.printStackTrace();
        } finally {
            if(conn != null) {
                closeProgressDialog();
                conn.disconnect(); // 中斷連接
            }
        }
    }

}

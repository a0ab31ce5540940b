package com.hs.kbro.kbrohs.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.Gson;
import com.hs.kbro.kbrohs.BuildConfig;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.Informations.AppPreferences;
import com.hs.kbro.kbrohs.api.Api;
import com.hs.kbro.kbrohs.api.CamApi;
import com.hs.kbro.kbrohs.api.ForgetPwdApi;
import com.hs.kbro.kbrohs.api.SystemMsgApi;
import com.hs.kbro.kbrohs.core.Member;
import com.hs.kbro.kbrohs.data.Uuid;
import com.selvetix.vsviewer.activity.KbroActivity;
import com.selvetix.vsviewer.activity.MyApplication;

import org.json.JSONObject;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;

/**
 * 登入: 載入系統訊息、登入 api_gw、記住密碼與快速登入, 成功後進入主畫面
 */
public class Login extends KbroActivity {

    EditText Edit_Account, Edit_Password;
    CheckBox Cb_Password;
    Button Bt_Login, Bt_Forget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        // These static preferences are read later in this class (MemberSetting, FirstSetting,
        // ErrorSetting), so they must be set before any of that runs.
        MyApplication.MemberSetting = getSharedPreferences(Tool.SP_NAME, Context.MODE_PRIVATE);
        MyApplication.FirstSetting = getSharedPreferences("FIRST", Context.MODE_PRIVATE);
        // Written only when absent, so a user's "NO" is never overwritten.
        if (!MyApplication.FirstSetting.contains("msg_status")) MyApplication.FirstSetting.edit().putString("msg_status", "YES").commit(); // 推播預設開啟
        MyApplication.UserSetting = getSharedPreferences("USER", Context.MODE_PRIVATE);
        MyApplication.ErrorSetting = getSharedPreferences("ERROR", Context.MODE_PRIVATE);
        String act = getIntent().getStringExtra("Notification_act");
        // Push_Type is never null: it is empty when the app was not opened from a notification.
        MyApplication.Push_Type = act == null ? "" : act;
        Tool.ERROR_logout = false;
        Tool.Open_Status = true; // 登入頁即開啟 app 的畫面: 訊息不再另開登入頁
        ItemLoading();

        // A pending error message is shown once, then cleared so it does not show again on the
        // next creation.
        if (Tool.ERROR_content != null) {
            new ToolDialogRunner(Tool.ERROR_content).done();
            Tool.ERROR_content = null;
        }
        Cb_Password.setChecked(MyApplication.MemberSetting.getBoolean("Cb_Password", false));
        // The saved account and password are filled in only when "remember" was on last time.
        if (Cb_Password.isChecked()) {
            Edit_Account.setText(MyApplication.MemberSetting.getString("account", ""));
            Edit_Password.setText(MyApplication.MemberSetting.getString("password", ""));
        }
        Bt_Login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login();
            }
        });
        Bt_Forget.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The account is trimmed, and an empty account stops here before any request.
                final String user = Edit_Account.getText().toString().trim();
                if (user.equals("")) {
                    new ToolDialogRunner("請輸入帳號").done();
                    return;
                }
                showProgressDialog();
                new Thread(new Runnable() {
                    public void run() {
                        new ForgetPwdApi(Login.this).PwdPost(user);
                    }
                }).start();
            }
        });
        // 快速登入
        if (AppPreferences.getInstance(this).getAutologin() && Cb_Password.isChecked()
                && !Edit_Account.getText().toString().equals("")) {
            // Auto-login needs the flag set by an earlier successful login, "remember" on, and a
            // non-empty account. login() still rejects an empty password.
            login();
        }
    }

    private void ItemLoading() {
        Edit_Account = (EditText) findViewById(R.id.Edit_Account);
        Edit_Password = (EditText) findViewById(R.id.Edit_Password);
        Cb_Password = (CheckBox) findViewById(R.id.Cb_Password);
        Bt_Login = (Button) findViewById(R.id.Bt_Login);
        Bt_Forget = (Button) findViewById(R.id.Bt_Forget);
    }

    private void login() {
        final String user = Edit_Account.getText().toString().trim();
        // The password is not trimmed; spaces count as part of it.
        final String passwd = Edit_Password.getText().toString();
        if (user.equals("") || passwd.equals("")) {
            new ToolDialogRunner("請輸入帳號及密碼").done();
            return;
        }
        // With "remember" off, the stored account and password are overwritten with "" so nothing
        // stale stays. commit() writes synchronously.
        MyApplication.MemberSetting.edit().putBoolean("Cb_Password", Cb_Password.isChecked())
                .putString("account", Cb_Password.isChecked() ? user : "")
                .putString("password", Cb_Password.isChecked() ? passwd : "").commit();
        showProgressDialog();
        new Thread(new Runnable() {
            public void run() {
                // System messages are fetched first on this same thread; the login post waits
                // until they return.
                new SystemMsgApi(Login.this, MyApplication.ErrorSetting).MsgPost();
                showProgressDialog();
                LoginPost(user, passwd);
            }
        }).start();
    }

    private void LoginPost(String user, String passwd) {
        try {
            // 關閉推播時不送裝置 token
            String regid = MyApplication.FirstSetting.getString("msg_status", "YES").equals("NO") ? "" : AppPreferences.getInstance(this).getGCM_REGISTER_ID();
            // Only user and passwd are URL-encoded; the other values go in as they are.
            String data = "func=login&user=" + URLEncoder.encode(user, "UTF-8") +
                    "&passwd=" + URLEncoder.encode(passwd, "UTF-8") +
                    "&regid=" + regid +
                    "&mac=" + Uuid.GetID(this, null) +
                    "&brand=" + android.os.Build.BRAND +
                    "&model=" + android.os.Build.MODEL +
                    "&osver=" + android.os.Build.VERSION.RELEASE +
                    "&appver=" + BuildConfig.VERSION_NAME;
            JSONObject Result = new Api(this).post(BuildConfig.GATEWAY + "/api_gw/hs_app.php", data);
            // No response shows error H101.
            if (Result == null) {
                new ToolDialogRunner(Tool.SettingString(this, "ERROR", "H101")).done();
                return;
            }
            // Any status other than "OK" shows the server's own msg text.
            if (!Result.getString("status").equals("OK")) {
                new ToolDialogRunner(Result.getString("msg")).done();
                return;
            }
            // Gson maps the whole response onto Member by field name.
            final Member member = new Gson().fromJson(Result.toString(), Member.class);
            MyApplication.LoginMember = member;
            MyApplication.Operater = member;
            MyApplication.UserSetting.edit()
                    .putString("auth_key", member.auth_key)
                    .putString("user", member.user)
                    .putString("acc_id", member.acc_id)
                    .putString("sub_acc_id", member.sub_acc_id)
                    .putString("group", member.group)
                    .putString("so", member.so)
                    .putString("subsid", member.subsid)
                    .putString("pkg", member.pkg)
                    .putString("sky_key", member.sky_key)
                    .putString("rtsp_log", member.rtsp_log)
                    .putString("notify_pwd", member.notify_pwd)
                    .putString("notify_continuous_rec", member.notify_continuous_rec)
                    .putString("notify_ipcamver", member.notify_ipcamver)
                    .commit();
            // This is set before the version check, so auto-login stays on even when an update is
            // forced.
            AppPreferences.getInstance(this).setAutologin(true);
            // A null force_appver means no minimum. A newer one blocks with an update dialog and
            // never opens Main.
            if (member.force_appver != null && compareVersion(member.force_appver, BuildConfig.VERSION_NAME) > 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Tool.ForceChose(Login.this, "版本過舊，請更新至最新版本。", new View.OnClickListener() {
                            public void onClick(View v) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(member.notify_appurl)));
                            }
                        });
                    }
                });
                return;
            }
            // The camera list is fetched before Main starts.
            new CamApi(this, "Login").IpcamListPost(1, null); // 關懷親友的攝影機
            startKbroActivity(Main.class, true);
        } catch (SocketTimeoutException e) {
            new ToolDialogRunner(Tool.SettingString(this, "ERROR", "H111")).done();
        } catch (Exception e) {
            new ToolDialogRunner(Tool.SettingString(this, "ERROR", "H101")).done();
            e.printStackTrace();
        } finally {
            // This runs on every path, including the early returns above.
            closeProgressDialog();
        }
    }

    // 版本逐段以數字比較, 如 2.10 新於 2.9; 段內非數字略去, 缺的段視為 0
    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // The "0" prefix makes a segment with no digits read as 0: "beta" gives 0, and "1.2"
            // equals "1.2.0". A segment past int range throws NumberFormatException, which
            // LoginPost reports as H101.
            int d = Integer.compare(i < x.length ? Integer.parseInt("0" + x[i].replaceAll("\\D", "")) : 0,
                    i < y.length ? Integer.parseInt("0" + y[i].replaceAll("\\D", "")) : 0);
            if (d != 0) return d;
        }
        return 0;
    }
}

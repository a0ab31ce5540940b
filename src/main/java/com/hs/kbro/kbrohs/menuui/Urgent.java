/*
 * Shows a list of contacts whose rows use the user_id, user_name, email and phone keys. onCreate
 * builds one adapter over the Item list, hands both to a ContactApi, and picks a flag from whether
 * a "contact" extra is present. Android runs onResume after onCreate and again each time the
 * screen returns; it reloads the list by calling api.UrgentPost with that flag on a worker thread.
 * DeletePost posts a del_contact request and, on success, reloads the list the same way.
 */
package com.hs.kbro.kbrohs.menuui;

import com.hs.kbro.kbrohs.BuildConfig;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.CheckAutoLogin;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.api.ContactApi;
import com.hs.kbro.kbrohs.menuui.adapter.Urgent_listAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class Urgent extends KbroActivity {

    Button Bt_Back;
    ListView List_Urgent;
    Urgent_listAdapter Urgent_adapter;

    ContactApi api;
    /**
     * The adapter and the ContactApi both receive this same list object in onCreate.
     */
    ArrayList<JSONObject> Item = new ArrayList<>();

    /**
     * True only when the screen was opened with a non-null "contact" extra; passed unchanged to
     * the adapter and to every UrgentPost call.
     */
    boolean getAccont = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on first creation, so the auto-login data is checked
        // again when the user comes back.
        CheckAutoLogin.Check(Urgent.this, null);

        new Thread(new Runnable(){
            public void run(){
                try {
                    Thread.sleep(100);
                    // api is set by the time this runs, because onCreate assigns it before Android
                    // calls onResume.
                    api.UrgentPost(getAccont);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckAutoLogin.Check(Urgent.this, null);     //檢查自動登入資料

        //設定全螢幕
        Window mWindow = getWindow();
        mWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_urgent);

        showProgressDialog();
        // Replaced before the adapter and api are built, so they share this one instance.
        Item = new ArrayList<>();
        ItemLoading();

        Bundle bundle = getIntent().getExtras();
        if(bundle!=null && bundle.get("contact")!=null){
            getAccont = true;
            // The title changes only in the contact case; a missing "TITLE" extra leaves the title
            // view empty.
            String title = getIntent().getStringExtra("TITLE");

            ((TextView)findViewById(R.id.Text_Title)).setText(title);
            Urgent_adapter = new Urgent_listAdapter(Urgent.this, Item,
                    new String[]{"user_id", "user_name", "email", "phone"}, getAccont);
        }
        else {
            getAccont = false;
            // Same column keys as the contact branch; only the flag differs.
            Urgent_adapter = new Urgent_listAdapter(Urgent.this, Item,
                    new String[]{"user_id", "user_name", "email", "phone"}, getAccont);
        }
        List_Urgent.setAdapter(Urgent_adapter);

        api = new ContactApi(Urgent.this, Urgent_adapter, Item);

        Bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void ItemLoading(){
        Bt_Back = findViewById(R.id.Bt_Back);
        List_Urgent = findViewById(R.id.List_Urgent);
    }

    private void DeletePost(String user_id){
        HttpURLConnection conn = null;
        try{
            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setDoOutput(true);

            // user_id is appended without URL encoding.
            String data = "func=del_contact&auth_key="+Tool.SettingString(Urgent.this, "USER", "auth_key")
                    +"&user_id="+user_id;

            OutputStream os = conn.getOutputStream();
            os.write(data.getBytes());
            os.flush();
            os.close();

            if(conn. getResponseCode()==HttpURLConnection. HTTP_OK){
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String result = reader.readLine(); // 讀取文字
                JSONObject jobj = new JSONObject(result);
                // msg is read before status is checked, so a reply lacking "msg" throws and is
                // reported as H101 even when status is OK.
                String msg = jobj.getString("msg");

                if(jobj.getString("status").equals("OK")){
                    // 削除後重取表單
                    new Thread(new Runnable(){
                        public void run(){
                            try {
                                Thread.sleep(100);
                                api.UrgentPost(getAccont);
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }).start();

                    new ToolDialogRunner(getString(R.string.UrgentDeleteOK));
                }
                else new ToolDialogRunner( msg);
            }
            else {
                new ToolDialogRunner(Tool.SettingString(Urgent.this, "ERROR", "H101"));
            }

        }
        catch (SocketTimeoutException ste){
            // A connect or read timeout after 30 seconds shows the stored H111 text instead of
            // H101.
            new ToolDialogRunner(Tool.SettingString(Urgent.this, "ERROR", "H111"));
        }
        catch(Exception e){
            new ToolDialogRunner(Tool.SettingString(Urgent.this, "ERROR", "H101"));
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

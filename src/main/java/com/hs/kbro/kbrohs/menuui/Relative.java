package com.hs.kbro.kbrohs.menuui;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.CheckAutoLogin;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.adapter.Relative_listAdapter;
import com.hs.kbro.kbrohs.api.CamApi;
import com.hs.kbro.kbrohs.api.RelateApi;

import java.util.ArrayList;
import java.util.HashMap;

// 親友列表: 管理親友(主帳號 + 我關懷的帳號) 或 關懷我的帳號
public class Relative extends KbroActivity {
    /**
     * A string resource id. It is both the title and the switch in RelativePost. Being static, it
     * is lost if the process dies, so it also goes into the saved state.
     */
    public static int Title;

    Button Bt_Back;
    TextView Text_Title;
    ListView List_Relative;

    ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    Relative_listAdapter adapter;
    RelateApi api;

    @Override
    protected void onResume() {
        super.onResume();
        showProgressDialog();
        // Reloads every time the screen comes back, after the login check. The network calls run
        // on a worker thread.
        CheckAutoLogin.Check(this, new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                            RelativePost();
                            // Runs after RelativePost on the same thread, so the camera list is
                            // fetched once the relative list request has returned.
                            new CamApi(Relative.this, "Relative").IpcamListPost(1, null); // 親友變動後重新取得關懷的攝影機
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_relative);
        ItemLoading();

        // Restore before setText below, or a rebuilt process would show title 0.
        if (savedInstanceState != null) Title = savedInstanceState.getInt("Title", Title); // 程式被系統結束後重建
        Text_Title.setText(Title);
        adapter = new Relative_listAdapter(this, list, new String[]{"user_id", "role", "user", "email", "phone", "acc", "acc_id", "alias"});
        List_Relative.setAdapter(adapter);
        // api gets the same list and adapter the ListView shows.
        api = new RelateApi(this, adapter, list);

        Bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Title", Title);
    }

    private void ItemLoading() {
        Bt_Back = findViewById(R.id.Bt_Back);
        Text_Title = findViewById(R.id.Text_Title);
        List_Relative = findViewById(R.id.List_Relative);
    }

    /**
     * Called on the worker thread. The ExListManagementRelative title loads AccountPost; any other
     * title loads RelitavePost2021 with "0".
     */
    void RelativePost() {
        if (Title == R.string.ExListManagementRelative) {
            api.AccountPost();
        } else {
            api.RelitavePost2021("0");
        }
    }
}

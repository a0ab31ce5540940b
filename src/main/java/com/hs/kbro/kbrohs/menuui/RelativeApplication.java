package com.hs.kbro.kbrohs.menuui;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.CheckAutoLogin;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.api.RelateAddApi;

// 申請加入親友: 輸入對方帳號送出驗證碼, 再輸入驗證碼確認
public class RelativeApplication extends KbroActivity {
    Button Bt_Back, Bt_Send, Bt_OK;
    EditText Edit_Account, Edit_Code;

    RelateAddApi api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null callback means this only checks the login and runs nothing afterwards.
        CheckAutoLogin.Check(this, null);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_relative_application);
        ItemLoading();

        api = new RelateAddApi(this);

        Bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bt_Send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read on the UI thread before the worker starts, so the worker never
                // touches a view.
                final String account = Edit_Account.getText().toString();
                showProgressDialog();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the UI thread because it is a network request. Nothing in this
                        // class closes the progress dialog.
                        api.SendCodePost(account);
                    }
                }).start();
            }
        });

        Bt_OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is read again here, so the code is checked against what the field
                // holds now. That can differ from the account the code was sent to.
                final String account = Edit_Account.getText().toString();
                final String code = Edit_Code.getText().toString();
                showProgressDialog();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        api.CheckCodePost(account, code);
                    }
                }).start();
            }
        });
    }

    private void ItemLoading() {
        Bt_Back = findViewById(R.id.Bt_Back);
        Bt_Send = findViewById(R.id.Bt_Send);
        Bt_OK = findViewById(R.id.Bt_OK);
        Edit_Account = findViewById(R.id.Edit_Account);
        Edit_Code = findViewById(R.id.Edit_Code);
    }
}

/*
 * Full-screen screen for entering the answer to a password-reset question; the only behaviour set
 * up here is the back button, which closes the activity.
 */
package com.hs.kbro.kbrohs.ui;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.hs.kbro.kbrohs.R;

/**
 * 忘記密碼輸入答案
 */
public class ForgetQA extends AppCompatActivity {

    Button Bt_Back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 設置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_forget_qa);
        // Binds the back button; this must run before the listener below is attached.
        ItemLoading();

        Bt_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void ItemLoading(){
        Bt_Back = (Button) findViewById(R.id.Bt_Back);
    }
}

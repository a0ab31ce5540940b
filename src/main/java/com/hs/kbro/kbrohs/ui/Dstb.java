/*
 * Full-screen set-top box binding screen. After the auto-login check, it shows a progress dialog
 * and runs DstbApi.testBundle on a worker thread, then closes the dialog once that call returns.
 * Back simply finishes.
 */
package com.hs.kbro.kbrohs.ui;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.CheckAutoLogin;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.api.DstbApi;

// A1 登入: 取得機上盒綁定碼並綁定, 完成後 DstbApi 會關閉此畫面
public class Dstb extends KbroActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckAutoLogin.Check(this, null);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_dstb);

        findViewById(R.id.Bt_Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // testBundle blocks this thread, so closeProgressDialog runs only after the whole
                // request is done.
                new DstbApi(Dstb.this).testBundle();
                closeProgressDialog();
            }
        }).start();
    }
}

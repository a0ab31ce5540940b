/*
 * Full-screen web screen. Its title is a string resource id read from the static title field,
 * which must be set before the screen is created. A plain WebViewClient keeps links inside the
 * WebView. Back walks the page history before closing.
 */
package com.hs.kbro.kbrohs.ui;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.CheckAutoLogin;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;

// 網頁畫面 (個人資料); 網址取自 ERROR 訊息表 H983
public class ProductInformation_web extends KbroActivity {
    /**
     * Read only in onCreate and passed to setText as a resource id.
     */
    public static int title;

    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckAutoLogin.Check(this, null);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_product_information_web);

        ((TextView) findViewById(R.id.Text_Title)).setText(title);

        web = findViewById(R.id.webview);
        // Overview mode together with a wide viewport scales the page so its width fits the
        // screen.
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setUseWideViewPort(true);
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(Tool.SettingString(this, "ERROR", "H983"));

        // 返回: 網頁有上一頁先回上一頁
        findViewById(R.id.Bt_Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (web.canGoBack()) {
                    web.goBack();
                } else {
                    finish();
                }
            }
        });
    }
}

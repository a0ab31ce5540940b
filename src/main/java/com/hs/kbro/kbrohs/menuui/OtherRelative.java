/*
 * Reuses the Relative screen with its own title and passes "1" to RelitavePost2021 for the list
 * request. Back starts Main through startKbroActivity instead of just finishing.
 */
package com.hs.kbro.kbrohs.menuui;

import android.os.Bundle;
import android.view.View;

import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.ui.Main;

// 我關懷的親友列表 (care=1); 開啟時主畫面已關閉, 返回時重開主畫面
public class OtherRelative extends Relative {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Title = R.string.ExListOtherRelative;
        super.onCreate(savedInstanceState);
        Bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startKbroActivity(Main.class, true);
            }
        });
    }

    @Override
    void RelativePost() {
        api.RelitavePost2021("1");
    }
}

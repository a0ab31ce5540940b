/*
 * finish is computed once in onCreate from the two static login fields, so it does not change if
 * those fields are cleared while the fragment is alive.
 */
package com.hs.kbro.kbrohs.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.selvetix.vsviewer.activity.MyApplication;

// 主畫面各分頁的基底: 登入狀態遺失時 finish 為 true, 由分頁帶回登入頁
public class KbroFragment extends Fragment {
    protected boolean finish;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish = MyApplication.LoginMember == null || MyApplication.Operater == null;
    }
}

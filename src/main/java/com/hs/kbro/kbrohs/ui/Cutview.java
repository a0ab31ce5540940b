/*
 * Shows the live camera views two per page in a ViewPager, with a row of dot images as the page
 * indicator. onCreate builds one RealtimeCutview fragment for every pair of cameras in
 * MyApplication.IpcamList and stores them in the static RealtimeCutview.CutViewList. The pager
 * adapter and the CutViewSelector page listener both read from that list and the dot array. Resume
 * and stop toggle keep-screen-on and resume the active view.
 */
package com.hs.kbro.kbrohs.ui;

import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.selvetix.vsviewer.activity.MyApplication;
import com.hs.kbro.kbrohs.Informations.Informations;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.fragment.RealtimeCutview;
import com.hs.kbro.kbrohs.ui.listener.CutViewSelector;
import com.obdenor.SkyView;

import java.util.ArrayList;

public class Cutview extends KbroActivity {
    Button Bt_Back;

    TextView Text_Name;
    ViewPager View_Pager;
    RelativeLayout Layout_Title;
    LinearLayout Layout_Page;
    View_PagerAdapter View_PagerAdapter;
    ImageView[] img;

    double Width = 0;
    /**
     * Starts true and is set back to true in onStop, so the portrait lock and the pager visibility
     * are applied on the first resume and again on each resume after a stop.
     */
    boolean full_Intent_View = true;
    String sky_key = "";

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("HsuCutView", "onStop");
        full_Intent_View = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("HsuCutview", "onResume " + full_Intent_View);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SkyView.Voice(false);

        // rcv is a static shared view; it is resumed only when one exists.
        if (RealtimeCutview.rcv != null) {
            Log.d("HsuCutview", "onResume rcv resume");
            RealtimeCutview.rcv.resume();

        }

        if (full_Intent_View) {
            full_Intent_View = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//強制為直屏
            View_Pager.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("HsuCutview", "onDestroy");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("HsuCutview", "onCreate");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 設置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_cutview);
        Log.d("rexview", "Informations.width:" + Informations.width);
        // Picks a ratio from the screen width: 600 and above gives 0.48 and anything narrower
        // gives 0.5625, so a width of 540 gives 0.5625.
        if (Informations.width >= 720) {
            Width = 0.48;
        } else if (Informations.width >= 600) {
            Width = 0.48;
        } else if (Informations.width >= 480) {
            Width = 0.5625;
        } else {
            Width = 0.5625;
        }
        Log.d("sdfdsf", Width + "");
        try {
            sky_key = MyApplication.UserSetting.getString("sky_key", "");
            Log.d("sdfdsf", sky_key);

            // Steps through the cameras two at a time, so five cameras give pages for indexes 0
            // and 1, 2 and 3, and 4 and 5. On the last page of an odd count, camIndex1 equals the
            // list size, one past the last camera.
            RealtimeCutview.CutViewList = new ArrayList<RealtimeCutview>();
            for (int i = 0; i < MyApplication.IpcamList.size(); i += 2) {
                Bundle bundle = new Bundle();
                bundle.putInt("camIndex0", i);
                bundle.putInt("camIndex1", i + 1);
                RealtimeCutview cutview = new RealtimeCutview();
                // pageIndex is the fragment's position in CutViewList, which is also its position
                // in the pager.
                cutview.pageIndex = RealtimeCutview.CutViewList.size();
                cutview.setArguments(bundle);
                RealtimeCutview.CutViewList.add(cutview);
            }

            // One dot per page; with no cameras the array is empty and the dot setup is skipped.
            img = new ImageView[RealtimeCutview.CutViewList.size()];
            ItemLoading();
            Bt_Back.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

            if (img.length > 0) {
                for (int i = 0; i < RealtimeCutview.CutViewList.size(); i++) {
                    img[i] = new ImageView(this);

                    // Each dot is sized from the indicator row's layout height, with its width
                    // five pixels larger than that height.
                    img[i].setLayoutParams(new ViewGroup.LayoutParams(Layout_Page.getLayoutParams().height + 5, Layout_Page.getLayoutParams().height));
                    img[i].setImageResource(R.drawable.item_icon083);
                    Layout_Page.addView(img[i]);
                }
                // The first dot gets a different drawable from the others, matching the pager's
                // starting page 0.
                img[0].setImageResource(R.drawable.item_icon082);
            }
            View_Pager.addOnPageChangeListener(new CutViewSelector(this, img));
            View_PagerAdapter = new View_PagerAdapter(getSupportFragmentManager());
            View_Pager.setAdapter(View_PagerAdapter);
            Log.d("HsuCutview", "create Page:" + RealtimeCutview.CutViewList.size());
            if (RealtimeCutview.CutViewList != null && RealtimeCutview.CutViewList.size() > 0) {
                // Waits 500 ms on a background thread and then calls onReset on the first page
                // from the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        Cutview.this.runOnUiThread(new Runnable() {
                            public void run() {
                                RealtimeCutview.CutViewList.get(0).onReset();
                            }
                        });
                    }
                }).start();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void ItemLoading() {

        Bt_Back = (Button) findViewById(R.id.Bt_Back);
        View_Pager = (ViewPager) findViewById(R.id.View_Pager);
        Layout_Page = (LinearLayout) findViewById(R.id.Layout_Page);
        Layout_Title = (RelativeLayout) findViewById(R.id.Layout_Title);
        Text_Name = (TextView) findViewById(R.id.Text_Name);

    }

    /**
     * Serves the fragments already built in CutViewList rather than creating new ones, so its
     * count and pages follow that static list.
     */
    class View_PagerAdapter extends FragmentPagerAdapter {

        public View_PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return RealtimeCutview.CutViewList.get(position);
        }

        @Override
        public int getCount() {
            return RealtimeCutview.CutViewList.size();
        }

    }
}

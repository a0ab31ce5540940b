/*
 * Shows the logged-in member's AI-detection camera quota and lists the cameras whose motion_detect
 * flag is 1 so they can be switched. Counts come from MyApplication.LoginMember and cameras from
 * MyApplication.IpcamList. A footer image, and the page that opens when it is tapped, come from
 * the URLs stored under H995 and H996 in MyApplication.ErrorSetting. The page loads into an
 * embedded WebView, which Back hides before it closes the screen. The static AiSwitch.WARNING
 * callback is replaced on each create, so over-quota warnings open a dialog on this screen.
 */
package com.hs.kbro.kbrohs.menuui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.selvetix.vsviewer.activity.MyApplication;
import com.bumptech.glide.Glide;
import com.hs.kbro.kbrohs.CheckAutoLogin;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.data.Ipcam;
import com.cybezo.rtsp.adapter.StoreCamAdapter;
import com.cybezo.rtsp.view.AiSwitch;

import java.util.ArrayList;
import java.util.Calendar;

public class AiDetectSwitch extends FragmentActivity {
     private EditText mEditTextSearch = null;
    private View mButtonClean = null;
    ArrayList<Ipcam> storeCamList = new ArrayList<>();
    ListView storeCamListView;
    TextView camCountText ;
    TextView camTrailCount ;
    TextView camTotalCountText ;
    WebView web;

    View trialActivated;
    TextView trialExpiredDate ;


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the auto-login check on every resume as well as on create.
        CheckAutoLogin.Check(AiDetectSwitch.this, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckAutoLogin.Check(AiDetectSwitch.this, null);
        //全螢幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //界面
        setContentView(R.layout.fragment_lmtmd_switch);



        // Only cameras with motion_detect exactly 1 are listed. The list is filled once per
        // create, so later changes to IpcamList are not shown until the screen is rebuilt.
        for(Ipcam target : MyApplication.IpcamList){
            if (target.motion_detect ==1){
                storeCamList.add(target);
            }
        }

        // WARNING is static, so the most recently created screen's callback is used. It shows a
        // one-button dialog saying more cameras are set than were purchased and one must be turned
        // off first.
        AiSwitch.WARNING = new AiSwitch.Warning() {
            @Override
            public void warning() {
                Tool.OneChose(AiDetectSwitch.this,"您已設定超過選購數量的鏡頭，請先取消再行設定");
            }
        };


        storeCamListView = (ListView) findViewById(R.id.listView);
        camTrailCount = (TextView) findViewById(R.id.textView4);
        camTotalCountText  = (TextView) findViewById(R.id.textView2);
        camCountText  = (TextView) findViewById(R.id.textView6);
        trialExpiredDate = (TextView) findViewById(R.id.textView3);
        trialExpiredDate = (TextView) findViewById(R.id.textView3);

        web = findViewById(R.id.webview);
        // Overview mode with a wide viewport scales loaded pages to fit the WebView's width.
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setUseWideViewPort(true);

        // The footer is a plain ImageView given AbsListView layout params, which is the params
        // type ListView expects for its rows and footers.
        trialActivated =  (View) new ImageView(this);
        ViewGroup.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        trialActivated.setLayoutParams(lp);



        // 返回
        findViewById(R.id.Bt_Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back first closes an open page and finishes the activity only when no page is
                // showing.
                if (web != null &&web.getVisibility()== View.VISIBLE){
                    web.setVisibility(View.GONE);
                }else {
                    finish();
                }
            }
        });

        // 可試用，已購買
        camTrailCount.setText("可體驗支數：" + MyApplication.LoginMember.AI_ipcam_num);
        // A negative purchased count is treated as none. For example, trial 2 and purchased 3 give
        // a total of 5, while trial 2 and purchased -1 give a total of 2 with purchased shown as
        // 0.
        if(MyApplication.LoginMember.AI_ipcam_num2 >=0){

            camTotalCountText.setText("總可開啟支數：" + (MyApplication.LoginMember.AI_ipcam_num+MyApplication.LoginMember.AI_ipcam_num2));
            camCountText.setText("已購買支數：" + (MyApplication.LoginMember.AI_ipcam_num2));
        }else{

            camTotalCountText.setText("總可開啟支數：" + (MyApplication.LoginMember.AI_ipcam_num));
            camCountText.setText("已購買支數：0" );
        }

        if (MyApplication.LoginMember.AI_trial_flag == 1){
            Calendar trialDate = Calendar.getInstance();
            // AI_trial_date must be year, month and day separated by '-'; fewer than three parts,
            // or parts that are not numbers, throw from onCreate.
            String[] date = MyApplication.LoginMember.AI_trial_date.split("-");

            // Calendar months are zero-based
            trialDate.set(Integer.parseInt(date[0]),Integer.parseInt(date[1]) - 1,Integer.parseInt(date[2]), 23, 59);
            // The trial counts as active until 23:59 of its end day; once now is past that, the
            // expiry date and purchased count are hidden.
            Calendar now = Calendar.getInstance();


            if (trialDate.after(now)){
                trialExpiredDate.setText("到期日：" + MyApplication.LoginMember.AI_trial_date);
            }else{
                trialExpiredDate.setVisibility(View.GONE);
                camCountText.setVisibility(View.GONE);
            }

        }else{
            // Without the trial flag, the expiry date and purchased count are hidden as well.
            trialExpiredDate.setVisibility(View.GONE);
            camCountText.setVisibility(View.GONE);
        }


        storeCamListView.setDividerHeight(1);
        StoreCamAdapter storeCamAdapter = new StoreCamAdapter(AiDetectSwitch.this,storeCamList);
        storeCamListView.setAdapter(storeCamAdapter);
        // getView is called without a recycled view for every row, so the adapter's per-row work
        // runs even for rows not yet on screen.
        for (int i = 0; i < storeCamAdapter.getCount(); i++)//畫面外的鏡頭也計入已開啟支數
            storeCamAdapter.getView(i, null, storeCamListView);

        // Glide fetches the footer image from the H995 URL; if that key is unset, an empty string
        // is passed.
        storeCamListView.addFooterView(trialActivated);
        Glide.with(AiDetectSwitch.this)
                .load(MyApplication.ErrorSetting.getString("H995", ""))
                .into((ImageView) trialActivated);

        trialActivated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the footer loads the H996 URL into the WebView and shows it over the
                // list.
                web.loadUrl(MyApplication.ErrorSetting.getString("H996", ""));
                web.setVisibility(View.VISIBLE);
            }
        });
    }
}

/*
 * A TextView that works as a send button: it posts the camera IDs chosen through AiSwitch to
 * CamApi.AiDetect_Post on a worker thread, while it shows a progress dialog and runs the spinner
 * of a shared SwipeRefreshLayout. The static One holds the most recently constructed instance, and
 * AiSwitch reads it. Construction clears AiSwitch's static CamIDs and Cams, so each new instance
 * starts with no selection. setRefreshLayout registers One as the refresh listener, so it must be
 * called after the view exists.
 */
package com.cybezo.rtsp.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.api.CamApi;

public class AiSettingCheck extends  TextView implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener{


    public static AiSettingCheck One;
    public static void setRefreshLayout(SwipeRefreshLayout refreshLayout){
        RefreshLayout = refreshLayout;
        // If no AiSettingCheck has been constructed yet, One is null and the layout gets a null
        // listener.
        RefreshLayout.setOnRefreshListener(AiSettingCheck.One);
        RefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);
        RefreshLayout.setRefreshing(true);
    }

    public static SwipeRefreshLayout RefreshLayout;

    public boolean IsLock(){
        // Reads the static instance, not this, so every instance reports the lock of the most
        // recently constructed one.
        return AiSettingCheck.One.lock;
    }

    boolean lock,changeable = false;
    public AiSettingCheck(Context context, AttributeSet attrs) {
        super(context, attrs);




        // The selection lists are static and shared with every AiSwitch, so clearing them here
        // resets the selection for the whole screen.
        One = this;
        if(AiSwitch.CamIDs != null)AiSwitch.CamIDs.clear();
        if(AiSwitch.Cams != null)AiSwitch.Cams.clear();
        if(changeable) setClickable(false);
        setOnClickListener(this);
        if(changeable )
            if(Build.VERSION.SDK_INT>=23)
                setTextColor(getResources().getColor(R.color.colorWhite,null));
    }


    public void lockState(boolean lock){
        if(changeable) this.lock = lock;
        this.lock = false;

    }

    ProgressDialog mProgressDialog;
    @Override
    public void onClick(View view) {
        if(AiSwitch.CamIDs != null) {



            if(RefreshLayout != null) RefreshLayout.setRefreshing(true);

            // Joins the IDs with commas. For example, CamIDs ["3","7"] gives "3,7", and an empty
            // list gives "".
            final StringBuffer buff = new StringBuffer();
            if (AiSwitch.CamIDs.size() > 0) buff.append(AiSwitch.CamIDs.get(0).toString());
            for (int i = 1; i < AiSwitch.CamIDs.size(); i++)
                buff.append("," + AiSwitch.CamIDs.get(i).toString());

            Log.d("HsuAiSetting", "checkApi : " + buff.toString());


            // While a send is in flight, no second dialog is created, and the thread started below
            // returns at its first check, so repeated taps do not post twice.
            if(!threadRun) {
                mProgressDialog = new ProgressDialog(getContext(),ProgressDialog.THEME_HOLO_LIGHT);
                mProgressDialog.setMessage("Sending...");
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if(threadRun) return;
                    threadRun = true;
                    // Looper.prepare is allowed once per thread; it is safe here because each tap
                    // starts a new thread.
                    Looper.prepare();

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    CamApi api = new CamApi(getContext(),"");
                    // The dialog is handed to the API call; nothing in this class dismisses it.
                    api.AiDetect_Post(buff.toString(),AiSwitch.Cams,mProgressDialog);
                    if(RefreshLayout != null) RefreshLayout.setRefreshing(false);

                    // Cleared only after the post returns, so the next tap can send again.
                    threadRun = false;
                }
            }).start();
        }

    }

    boolean threadRun = false;

    @Override
    public void onRefresh() {
        // A pull only keeps the spinner running; it stops when a send thread finishes.
        RefreshLayout.setRefreshing(true);
    }


}

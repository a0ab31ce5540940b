package com.kt.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.view.View;

import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.api.CamApi;
import com.hs.kbro.kbrohs.data.Ipcam;
import com.selvetix.vsviewer.activity.MyApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

//開啟一週排程編輯視窗，確定後送出ipcam_mdschedule，完成後執行run()更新畫面
public abstract class ScheduleClick implements View.OnClickListener, Runnable {
    public static boolean allowSetAll = false;

    Activity act;
    /**
     * Selects the camera in mainIpcamList whose schedule is edited and posted.
     */
    String dipsid;

    public ScheduleClick(Activity act, String dipsid){
        this.act = act;
        this.dipsid = dipsid;
    }

    @Override
    public void onClick(View view) {
        // Emptied before the layout is inflated; the loops below rely on Views holding only this
        // dialog's day views.
        DayOptionalView.Views.clear();
        final Dialog dialog = new Dialog(act, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_schedule);
        dialog.getWindow().setGravity(Gravity.CENTER);

        ArrayList<TimeSlot> list = new ArrayList<TimeSlot>();
        // Only the first camera matching dipsid with a non-null schedule is used. Entries that
        // fail to parse are skipped.
        for(Ipcam cam: MyApplication.mainIpcamList){
            if(!cam.dipsid.equals(dipsid) || cam.schedule == null)
                continue;
            for(int i=0;i<cam.schedule.length();i++){
                try {
                    TimeSlot t = new TimeSlot();
                    t.setData(cam.schedule.getJSONObject(i));
                    list.add(t);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
        }
        // Every day view is offered the same list.
        for(DayOptionalView v: DayOptionalView.Views)
            v.readTimeSlots(list);

        dialog.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only checked days are sent; with none checked the array is empty.
                final JSONArray a = new JSONArray();
                try {
                    for(DayOptionalView dv: DayOptionalView.Views)
                        if(dv.isChecked())
                            dv.getJsData(a);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a JSON error nothing is sent, and the dialog stays open.
                    return;
                }
                final ProgressDialog progress = new ProgressDialog(act, ProgressDialog.THEME_HOLO_LIGHT);
                progress.setMessage("Sending...");
                // Not cancelable, so the user cannot leave while the request runs.
                progress.setCancelable(false);
                progress.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog, the progress dialog and this Runnable are handed over, so
                        // closing them and refreshing happen in Schedule_Post.
                        new CamApi(act, dipsid).Schedule_Post(a.toString(), dialog, progress, ScheduleClick.this);
                    }
                }).start();
            }
        });
        dialog.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}

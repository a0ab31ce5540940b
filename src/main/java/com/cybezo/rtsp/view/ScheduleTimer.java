/*
 * A TimerTask that decides whether a camera's AI alert is active right now and pushes the answer
 * to the UI thread. The answer is shown as the visibility of a View or through
 * AlertStatusText.setStatusText. check() reparses data.schedule() on each call, so changes in the
 * ScheduleData are picked up. The alert counts as active when human_detect is 1 and either
 * chMotion is 1, or chMotion is 2 and the current time falls in one of the schedule's TimeSlots.
 * Each constructor stores itself in the static Timer and runs check() once.
 */
package com.cybezo.rtsp.view;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.kt.view.TimeSlot;

import java.util.Calendar;
import java.util.TimerTask;

import org.json.JSONArray;

public class ScheduleTimer extends  TimerTask{



    public static ScheduleTimer Timer;

    final int textId = -1;
    TextView scheduleRangeText;
    View isScheduleRange;
    Activity act;

    ScheduleData data;
    public ScheduleTimer(Activity act, TextView scheduleRangeText,ScheduleData data){
        this.act = act;
        this.scheduleRangeText = scheduleRangeText;
        this.data = data;

        try {
            // A schedule that fails to parse leaves an empty array. check() parses it again
            // anyway.
            schedules = new JSONArray(data.schedule());
        } catch (Exception e) {
            schedules = new JSONArray();
        }
            Timer = this;
        check();
    }

    public void setData(ScheduleData data){
        this.data = data;
    }
    public ScheduleTimer(Activity act, View isScheduleRange,ScheduleData data){
        this.act = act;
        this.isScheduleRange = isScheduleRange;
        this.data = data;
            Timer = this;
        check();
    }

    String id;JSONArray schedules;
   
    public void check(){
        if (scheduleRangeText == null) scheduleRangeText = (TextView) act.findViewById(textId);
        Calendar now,start,end;
        now = Calendar.getInstance();
        start = Calendar.getInstance();
        end = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so day runs from 0 for Sunday to 6
        // for Saturday.
        int day = now.get(Calendar.DAY_OF_WEEK)-1;
        // A string shorter than 2 characters, such as "", cannot hold even "[]". The method then
        // returns before anything is posted, so the UI keeps its previous state.
        if(data.schedule().length() < 2){
            schedules = new JSONArray();
            return;
        }else {
            try {
                schedules = new JSONArray(data.schedule());
            } catch (Exception e) {
                e.printStackTrace();
                schedules = new JSONArray();
            }
        }
        try {
            boolean isRange = false;

            if(data.human_detect() == 1 ) {
                if (data.chMotion() == 1)
                    isRange = true;
                else if (data.chMotion() == 2) {
                    TimeSlot t = new TimeSlot();
                    for(int i=0; i<schedules.length();i++) {
                        t.setData(schedules.getJSONObject(i));
                        // Stops at the first matching slot. isRange stays false when no slot
                        // matches or the schedule is empty.
                        if ( (isRange = t.isScheduled(day, now, start, end))) break;

                    }
                }
            }

            ScheduleSwitch  switch1 = new ScheduleSwitch(isRange);

            // A View target gets an update only when its visibility would change. For example, an
            // active range with the View already VISIBLE and no text target posts nothing. A text
            // target is updated on every check.
            if(isRange){

                if((isScheduleRange != null && isScheduleRange.getVisibility() != View.VISIBLE) || scheduleRangeText != null)
                    act.runOnUiThread(switch1);
            }
            else {
                if((isScheduleRange != null && isScheduleRange.getVisibility() != View.GONE) || scheduleRangeText != null)
                    act.runOnUiThread(switch1);

            }



        }catch (Exception e){e.printStackTrace();}
    }
    /**
     * Runs on the UI thread. It casts the text target to AlertStatusText, so a text passed to the
     * constructor must be one; AlertRadioGroup passes AlertStatusText.StatusText.
     */
    class ScheduleSwitch implements Runnable{

        boolean ok;
        public ScheduleSwitch(boolean open){
            ok = open;
        }
        @Override
        public void run() {
            if(ok){
                if(isScheduleRange != null) isScheduleRange.setVisibility(View.VISIBLE);
                if(scheduleRangeText != null) ((AlertStatusText)scheduleRangeText).setStatusText(true);
            }
            else{
                if(isScheduleRange != null) isScheduleRange.setVisibility(View.GONE);
                if(scheduleRangeText != null) ((AlertStatusText)scheduleRangeText).setStatusText(false);
            }

        }
    }



    @Override
    public void run() {
        // Exits at once when a constructor supplied a target; otherwise it retries the lookup
        // after each pause.
        for (int i = 0; i < 1000; i++){ // 最多等候約1秒
            if(isScheduleRange != null || scheduleRangeText != null) break;
            try {
                Thread.sleep(1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(act!=null)
                scheduleRangeText = (TextView) act.findViewById(textId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Exceptions are printed rather than thrown, because an exception escaping a TimerTask
        // cancels its java.util.Timer and stops the periodic checks.
        try {
            check();
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}

package com.kt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

//DayOptionalView中顯示一個時段，點擊可編輯或刪除
public class ScheduleDataText extends TextView implements View.OnClickListener {
    public interface VisibleChange {
        void change(ScheduleDataText v);
    }

    public TimeSlot t0;
    Schedule schedule;
    TextView editText;
    VisibleChange visibleChange;
    int dovID;

    public ScheduleDataText(Context c, AttributeSet as){
        super(c, as);
        // Hidden until a slot is set.
        setVisibility(GONE);
        setOnClickListener(this);
    }

    void setSchedule(Schedule schedule){
        this.schedule = schedule;
    }
    void setEditText(TextView addButton){
        this.editText = addButton;
    }
    void setVisibleChange(VisibleChange visibleChange){
        this.visibleChange = visibleChange;
    }
    void setDovID(int id){
        this.dovID = id;
    }

    /**
     * Returns the first weekday 0–6 that schedule maps to dovID, or 0 when none does.
     */
    int day(){
        for(int d=0;d<7;d++)
            if(schedule.isThisDay(dovID, d))
                return d;
        return 0;
    }

    /**
     * Takes only the first slot for this view's day. It is removed from tds so no other view takes
     * it. Removing inside the loop is fine because it returns at once.
     */
    boolean readTimeSlots(ArrayList<TimeSlot> tds){
        for(TimeSlot t: tds)
            if(schedule.isThisDay(dovID, t.day)){
                tds.remove(t);
                setData(t);
                return true;
            }
        return false;
    }

    void setData(TimeSlot t){
        t0 = t;
        setText(t0.toString());
        setVisibility(VISIBLE);
    }

    /**
     * t0 is kept; only the visibility changes and listeners are told.
     */
    void remove(){
        setVisibility(GONE);
        if(editText != null)
            editText.setVisibility(VISIBLE);
        if(visibleChange != null)
            visibleChange.change(this);
    }

    void getJsData(JSONArray js) throws JSONException{
        js.put(t0.toJson());
    }

    @Override
    public void onClick(View v) {
        // With t0 null, the dialog treats this as a new slot.
        new ScheduleEditDialog().openDialog(getContext(), t0, this, "edit");
    }
}

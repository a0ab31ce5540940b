/*
 * A compound view for one weekday that holds up to two schedule rows, rt0 and rt1, plus an
 * add/edit button, and registers every instance in a shared static list. The constructor inflates
 * the layout and binds both rows to one Schedule keyed by this view's id. It also sets a callback
 * on rt0 that swaps slots with rt1 when rt0's visibility changes. readTimeSlots fills rows that
 * are still hidden from a list of slots, and getJsData writes only the visible rows to JSON.
 */
package com.kt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hs.kbro.kbrohs.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DayOptionalView extends RelativeLayout implements View.OnClickListener{
    /**
     * Each constructed instance is appended here, and nothing in this class removes it.
     */
    public static ArrayList<DayOptionalView> Views = new ArrayList<DayOptionalView>();
    ScheduleDataText rt0, rt1;
    TextView addData;
    Schedule schedule;
    @Override
    public void onClick(View v) {
        // Clicks on a hidden button are ignored, for example after readTimeSlots has hidden it
        // because both rows were filled.
        if(v.getVisibility()!=View.VISIBLE)
            return;
        switch(v.getId()){
            case R.id.button_edit:
                // Opens the editor for the first hidden row, checking rt0 before rt1; if both rows
                // are visible, no dialog opens.
                if(rt0.getVisibility()!=View.VISIBLE)
                    new ScheduleEditDialog().openDialog(this.getContext(), null, rt0,"edit1");
                else if(rt1.getVisibility()!=View.VISIBLE)
                    new ScheduleEditDialog(v, false).openDialog(this.getContext(), null, rt1,"edit2");
                break;
        }
    }
    public DayOptionalView(Context c, AttributeSet as){
        super(c, as);
        LayoutInflater.from(c).inflate(R.layout.layout_dayoption, this);
        rt0 = (ScheduleDataText) findViewById(R.id.textView4);
        rt1 = (ScheduleDataText) findViewById(R.id.textView5);
        addData = (TextView) findViewById(R.id.button_edit);
        addData.setOnClickListener(this);
        Views.add(this);
        this.schedule = new Schedule(DayOptionalView.this);
        // getId() is the id from the layout attributes, which setSingleDay matches against the
        // seven day ids to pick this view's weekday.
        schedule.setSingleDay(getId(), "cons");
        rt0.setSchedule(schedule);
        rt1.setSchedule(schedule);
        rt1.setEditText(addData);
        rt0.setVisibleChange(new ScheduleDataText.VisibleChange() {
            @Override
            public void change(ScheduleDataText v) {
                // Runs only while rt1 is showing: it swaps the t0 slots, hides rt1 and shows the
                // button again. Example: if rt0 held A and rt1 held B, rt0 now shows B and the
                // hidden rt1 keeps A.
                if(rt1.getVisibility()!= View.VISIBLE)
                    return;
                TimeSlot d = v.t0;
                v.t0 = rt1.t0; rt1.t0 = d;
                rt1.setVisibility(GONE);
                addData.setVisibility(VISIBLE);
                v.setVisibility(VISIBLE);
                v.setText(v.t0.toString());
            }
        });
    }
    public boolean readTimeSlots(ArrayList<TimeSlot> tds){
        // Both rows get this view's id before any reading.
        rt0.setDovID(getId());
        rt1.setDovID(getId());
        // Returns true only when rt0 was hidden and accepted a slot. rt1 is then tried, and if it
        // also accepts one, the button is hidden because no empty row is left. Returns false if
        // rt0 was already visible or accepted nothing.
        if(rt0.getVisibility()!= View.VISIBLE){
            if(rt0.readTimeSlots(tds)){
                if(rt1.getVisibility()!= View.VISIBLE){
                    if(rt1.readTimeSlots(tds))
                        addData.setVisibility(View.GONE);
                }
                return true;
            }else
                return false;
        }
        return false;
    }
    /**
     * A day counts as checked when its first row is showing.
     */
    public boolean isChecked(){
        return rt0.getVisibility() == View.VISIBLE;
    }
    public void getJsData(JSONArray js) throws JSONException{
        // Rows are appended in order, rt0 before rt1.
        if(rt0.getVisibility() == View.VISIBLE)
            rt0.getJsData(js);
        if(rt1.getVisibility() == View.VISIBLE)
            rt1.getJsData(js);

    }
}

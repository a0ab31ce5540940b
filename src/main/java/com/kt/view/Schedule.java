/*
 * Maps a day view's id to its weekday label, its index and the next day's index, wrapping from the
 * last day to the first. It holds a current TimeSlot that supplies start and end times. It also
 * groups JSON slot records into lists of matching schedules and stores the chosen main slot in the
 * static TimeSlot.Main. Only the no-argument constructor creates scList, which setScheduleData
 * needs. The View constructor keeps the view where the day label is shown.
 */
package com.kt.view;

import android.view.View;
import android.widget.TextView;

import com.hs.kbro.kbrohs.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Schedule{
    /**
     * The three arrays are parallel: position i is the same weekday in each, in day0..day6 order.
     */
    int[] dayOptionalViewIds = {
            R.id.day0,
            R.id.day1,
            R.id.day2,
            R.id.day3,
            R.id.day4,
            R.id.day5,
            R.id.day6
    };
    String[] dayText = {
            "星期日",
            "星期一",
            "星期二",
            "星期三",
            "星期四",
            "星期五",
            "星期六"
    };
    String[] dayIndex = {
            "0",
            "1",
            "2",
            "3",
            "4",
            "5",
            "6"
    };
    public String singleDayText = "";
    public String singleDayIndex = "";
    public String crossDayIndex = "";
    ArrayList<ArrayList<TimeSlot>> scList;
    View main;
    public Schedule(){
        scList = new ArrayList<ArrayList<TimeSlot>>();
    }
    public Schedule(View v){
        this.main = v;
    }

    TimeSlot data;
    public TimeSlot getData(){
        return data;
    }
    public void setData(TimeSlot data){
        this.data = data;
    }
    /**
     * True only if id is the i-th day id and i equals d. For example, R.id.day2 with d=2 gives
     * true and with d=3 gives false; an unknown id always gives false.
     */
    public boolean isThisDay(int id, int d){
        for(int i=0;i<7;i++)
            if(dayOptionalViewIds[i] == id)
                if(i == d)
                    return true;
        return false;
    }
    /**
     * An id not in the table leaves all three fields unchanged.
     */
    public void setSingleDay(int id, String crossdate){
        for(int i=0;i<dayOptionalViewIds.length;i++)
            if(id == dayOptionalViewIds[i]) {
                singleDayText = dayText[i];
                singleDayIndex = dayIndex[i];
                // The next day wraps around, so index "6" gives "0".
                if (i < dayOptionalViewIds.length - 1)
                    crossDayIndex = dayIndex[i + 1];
                else
                    crossDayIndex = dayIndex[0];
                if(main != null)
                    ((TextView)main.findViewById(R.id.textView2)).setText(singleDayText);
            }
    }
    public int[] getTimes(){
        // With no data, the times cover the whole day from 0:00 to 24:00, in the order start hour,
        // start minute, end hour, end minute.
        int[] times = {0,0,24,0};
        if(data!=null){
            times[0] = data.startHour;
            times[1] = data.startMin;
            times[2] = data.endHour;
            times[3] = data.endMin;
        }
        return times;
    }

    public void setScheduleData(JSONArray jsons) throws JSONException{
        for(int i=0;i<jsons.length();i++){
            JSONObject js = jsons.getJSONObject(i);
            TimeSlot slot = new TimeSlot();
            slot.setData(js);
            // Each slot joins the first group whose first member isSameSchedule with it; setting
            // slot to null stops further matching. A slot that matches no group starts a new one.
            for(ArrayList<TimeSlot> tl: scList){
                if(slot==null)
                    break;
                if(tl.get(0).isSameSchedule(slot)){
                    tl.add(slot);
                    slot = null;
                }
            }
            if(slot != null) {
                ArrayList<TimeSlot> tl = new ArrayList<TimeSlot>();
                tl.add(slot);
                scList.add(tl);
            }
        }
        ArrayList<TimeSlot> maxArray = new ArrayList<TimeSlot>();
        for(ArrayList<TimeSlot> tl: scList){
            // A bigger group replaces the current pick, and so does one whose first slot compare()
            // reports true against the pick's first. The first group always wins on size, so
            // get(0) is never called on the empty start list. If there are no groups, the main
            // slot is a new default TimeSlot.
            if(tl.size()>maxArray.size() || tl.get(0).compare(maxArray.get(0)))
                maxArray = tl;
        }
        if(maxArray.size()>0)
            TimeSlot.Main = maxArray.get(0);
        else
            TimeSlot.Main = new TimeSlot();
    }
    public void setScheduleText(TextView tv){
        String[] scDays = {"週日","週\u3127","週二","週三","週四","週五","週六"};
        StringBuffer sb = new StringBuffer();
        tv.setText(sb.toString());
    }
}

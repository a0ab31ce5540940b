package com.kt.view;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

//一個排程時段：星期(0=星期日)與起訖時間，迄時小於等於起時表示跨日
public class TimeSlot {
    /**
     * Supplies the end time for new slots in ScheduleEditDialog.
     */
    public static TimeSlot Main;

    /**
     * endHour defaults to 24, so a new slot ends at 24:00.
     */
    public int day, startHour, startMin, endHour = 24, endMin;

    public TimeSlot(){
    }

    //{"day":"1","start":"08:00","end":"18:00"}
    public void setData(JSONObject js) throws JSONException{
        // Missing fields give day 0, start 00:00 and end 24:00. optInt also accepts the day as a
        // numeric string such as "1".
        day = js.optInt("day", 0);
        int[] s = readTime(js.optString("start", "00:00"));
        int[] e = readTime(js.optString("end", "24:00"));
        startHour = s[0]; startMin = s[1];
        endHour = e[0]; endMin = e[1];
    }

    /**
     * "8" gives {8,0}. "08:xx" gives {8,0}. "ab:30" gives {0,0}, because the minutes are not read
     * after the hour fails.
     */
    int[] readTime(String str){
        int[] hm = {0, 0};
        String[] sp = str.trim().split(":");
        try {
            hm[0] = Integer.parseInt(sp[0].trim());
            if(sp.length > 1)
                hm[1] = Integer.parseInt(sp[1].trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return hm;
    }

    public JSONObject toJson() throws JSONException{
        JSONObject js = new JSONObject();
        // day is written as a string, the same form setData reads.
        js.put("day", String.valueOf(day));
        js.put("start", String.format(Locale.US, "%02d:%02d", startHour, startMin));
        js.put("end", String.format(Locale.US, "%02d:%02d", endHour, endMin));
        return js;
    }

    public boolean isSameSchedule(TimeSlot o){
        return o.day != day && o.startHour == startHour && o.startMin == startMin
                && o.endHour == endHour && o.endMin == endMin;
    }

    public boolean compare(TimeSlot o){
        return o.day == day && o.startHour == startHour && o.startMin == startMin
                && o.endHour == endHour && o.endMin == endMin;
    }

    boolean isCrossDay(){
        // 22:00~06:00 crosses into the next day. Equal start and end, such as 08:00~08:00, also
        // counts as crossing.
        return endHour * 60 + endMin <= startHour * 60 + startMin;
    }

    /**
     * day is now's weekday, 0 for Sunday. start and end are overwritten as outputs. Example: a
     * Saturday (6) 22:00~02:00 slot also matches day 0, counted from the previous day.
     */
    public boolean isScheduled(int day, Calendar now, Calendar start, Calendar end){
        int daysBack;
        if(this.day == day)
            daysBack = 0;
        else if(isCrossDay() && (this.day + 1) % 7 == day)
            daysBack = 1;
        else
            return false;
        start.setTimeInMillis(now.getTimeInMillis());
        start.set(Calendar.HOUR_OF_DAY, startHour);
        start.set(Calendar.MINUTE, startMin);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.add(Calendar.DAY_OF_MONTH, -daysBack);
        end.setTimeInMillis(start.getTimeInMillis());
        end.set(Calendar.HOUR_OF_DAY, 0);
        // This relies on the lenient Calendar rolling minutes over: 24:00 is 1440 minutes, which
        // lands on the next midnight.
        end.set(Calendar.MINUTE, endHour * 60 + endMin);
        if(isCrossDay())
            end.add(Calendar.DAY_OF_MONTH, 1);
        // The start is inclusive and the end exclusive.
        return !now.before(start) && now.before(end);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%02d:%02d~%02d:%02d", startHour, startMin, endHour, endMin);
    }
}

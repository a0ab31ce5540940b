/*
 * A horizontal RadioGroup with three built-in buttons for one camera's AI alert mode, tagged "1",
 * "0" and "2" to match the chMotion codes that setButton(JSONObject) maps. The caller fills
 * mJSONArrayIPCAM and calls setPosition2 to pick an entry. That shows or hides the schedule button
 * and checks the button matching the entry's chMotion. readJson then applies a server reply to the
 * array and reports the chosen mode to the CheckChangedListener. setScheduleTimer starts or stops
 * periodic runs of the ScheduleTimer.
 */
package com.cybezo.rtsp.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.kt.view.ScheduleClick;
import com.kt.view.SimpleScheduleData;

import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertRadioGroup extends RadioGroup {

    Context mContext;
    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

        CompoundButton.OnCheckedChangeListener cll = this;
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, final boolean b) {
            if( !b) return;

            Integer.parseInt((String) compoundButton.getTag());

            // Remembers the pressed button. readJson later stores it as lastButton and passes it
            // to the listener.
            button = compoundButton;

            if(askingUserToSetAll && ScheduleClick.allowSetAll &&compoundButton != button0 && compoundButton != button1 && compoundButton != button2 ){
            }
        }
    };

    public AlertRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        // mContext ends as the first Activity in the wrapper chain, or the first context that is
        // not a ContextWrapper. The Activity cast used when a ScheduleTimer is created depends on
        // the former.
        mContext = context;
        // unwrap to the hosting Activity
        while (!(mContext instanceof Activity) && (mContext instanceof ContextWrapper))
            mContext=((ContextWrapper)mContext).getBaseContext();
        setOrientation(LinearLayout.HORIZONTAL);
        // Buttons are added in this order, so they appear left to right. button2 is the schedule
        // choice, whose visibility follows schedule_func.
        button0 = setButton("開啟", "1");button1 = setButton("關閉", "0");button2 = setButton("依排程", "2");


        askingUserToSetAll = false;

        if(mJSONArrayIPCAM != null) {
            boolean first = false;
            for (int i = 0; i < mJSONArrayIPCAM.length(); i++) {
                try {
                    JSONObject js = mJSONArrayIPCAM.getJSONObject(i);
                    if(!first && js.getString("human_detect").equals("1")){
                        first = true;
                        camid = js.getString("chid");
                        position2 = i;
                        setButton(js);
                        if(button2 != null ) {
                            if (js.getString("schedule_func").equals("0"))
                                button2.setVisibility(GONE);
                            else
                                button2.setVisibility(VISIBLE);
                        }
                        String tag = (String) getTag();
                        if(tag != null && tag.equals("timer")) {
                            scheduleData = new SimpleScheduleData(mJSONArrayIPCAM,i);
                            timer = new ScheduleTimer((Activity) mContext,AlertStatusText.StatusText,scheduleData);
                            timer.check();
                        }

                        setCheckChangedListener(new CheckChangedListener() {
                            @Override
                            public void on(View compound) {
                                if(timer != null) timer.check();
                            }

                            @Override
                            public void off(View compound) {
                                if(timer != null) timer.check();
                            }

                            @Override
                            public void schedule(View compound) {
                                if(timer != null) timer.check();
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if(!first){
                button0.setClickable(false);
                button1.setClickable(false);
                if(button2 != null) button2.setClickable(false);
                if(AlertStatusText.StatusText != null)AlertStatusText.StatusText.lockStatus(false,"radioGroup1");
            }else{
                if(AlertStatusText.StatusText != null)AlertStatusText.StatusText.lockStatus(true,"radioGroup2");
            }

        }
        else{
            // Runs whenever the group is constructed, because mJSONArrayIPCAM still holds its null
            // initializer at this point. The buttons stay unclickable until setButton(JSONObject)
            // enables them.
            button0.setClickable(false);
            button1.setClickable(false);
            if(button2 != null) button2.setClickable(false);
        }


    }
    Timer scheduleTimer=null;
    /**
     * With true and a timer present, it runs the task at once and then every 10 seconds (1000 * 10
     * ms) on a java.util.Timer background thread. A TimerTask can be scheduled only once, so a
     * second start with the same ScheduleTimer throws IllegalStateException. With false, it
     * cancels any timer already started.
     */
    public void setScheduleTimer(boolean start){
        if(start) {
            if(timer != null) {
                scheduleTimer = new Timer();
                scheduleTimer.schedule(timer, 0, 1000 * 10);
            }
        }else if(scheduleTimer != null)
            scheduleTimer.cancel();
    }

    /**
     * Creates a white-tinted button with 16dp text and appends it to the group. It shares
     * checkedListener, so every button reports presses the same way.
     */
    RadioButton setButton(String name, String tag){
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        RadioButton v = new RadioButton(getContext());
        v.setLayoutParams(params);
        v.setTextColor(Color.WHITE);
        v.setButtonTintList(ColorStateList.valueOf(Color.WHITE));
        v.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        v.setText(name);v.setTag(tag);
        addView(v);
        v.setOnCheckedChangeListener(checkedListener);
        return v;
    }

    void setCheckChangedListener( CheckChangedListener listener){
        this.listener = listener;

    }

    ScheduleTimer timer = null;

    ScheduleData scheduleData;

    /**
     * chMotion "2" checks button2, or button0 if button2 is absent. "1" checks button0, and any
     * other value, including "0", checks button1. The listener is detached around each setChecked,
     * so checking from data does not count as a press. lastButton then records the state loaded
     * from data. A missing chMotion key throws JSONException to the caller before any button is
     * enabled.
     */
    void setButton(JSONObject js) throws JSONException {

        if(js.getString("chMotion").equals("2")){
            Log.d("HsuSetPosition2", "依排程 : "+js.toString() );
            if(button2 != null) {
                button2.setOnCheckedChangeListener(null);

                button2.setChecked(true);
                lastButton = button2;
                button2.setOnCheckedChangeListener(checkedListener);
            }else if(button0 != null){
                button0.setOnCheckedChangeListener(null);

                button0.setChecked(true);
                lastButton = button0;
                button0.setOnCheckedChangeListener(checkedListener);
            }
        }
        else if(js.getString("chMotion").equals("1")){

            Log.d("HsuSetPosition2", "開啟 : "+js.toString() );
            button0.setOnCheckedChangeListener(null);

            button0.setChecked(true);
            lastButton = button0;
            button0.setOnCheckedChangeListener(checkedListener);
        }
        else{

            Log.d("HsuSetPosition2", "關閉 : "+js.toString() );
            button1.setOnCheckedChangeListener(null);

            button1.setChecked(true);
            lastButton = button1;
            button1.setOnCheckedChangeListener(checkedListener);
        }

        button0.setClickable(true);
        button1.setClickable(true);
        if(button2 != null) button2.setClickable(true);
    }

    /**
     * button holds the most recent press, while lastButton holds the last state confirmed from
     * data or by a successful reply.
     */
    RadioButton button0,button1,button2;CompoundButton button,lastButton;
    boolean askingUserToSetAll = false;
    /**
     * Each entry is a JSON object read here for chid, chMotion, schedule_func and human_detect.
     */
    public JSONArray mJSONArrayIPCAM = null;


    /**
     * position2 is the index in mJSONArrayIPCAM of the camera this group controls, and camid is
     * that entry's chid.
     */
    String camid;int position2;



    /**
     * Shows button2 only when schedule_func is "1" or "2". Any exception, such as a null array, a
     * bad index or a missing key, is printed and swallowed. In that case camid may already be
     * updated while the buttons keep their earlier state.
     */
    public void setPosition2(int p2){
        this.position2 = p2;
        askingUserToSetAll = true;
        try {
            JSONObject js = mJSONArrayIPCAM.getJSONObject(position2);
            camid = js.getString("chid");

            if(button2 != null ) {
                if ("1".equals(js.getString("schedule_func")) || "2".equals(js.getString("schedule_func")))
                    button2.setVisibility(VISIBLE);
                else
                    button2.setVisibility(GONE);
            }
            setButton(js);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * result 1 means success. Then cmd is written as chMotion into every entry when toAll is true,
     * or only into entry pos otherwise. For example, toAll false, pos 3 and cmd 2 set entry 3's
     * chMotion to 2 and call listener.schedule(button). Any other result shows the reply's msg in
     * a toast, and lastButton is left unchanged.
     */
    void readJson(boolean toAll, int pos,int cmd, JSONObject jsonObject) throws JSONException {

        if (jsonObject.getInt("result") == 1) {
            if (toAll) {
                for (int i = 0; i < mJSONArrayIPCAM.length(); i++) {
                    JSONObject js = mJSONArrayIPCAM.getJSONObject(i);
                    js.put("chMotion", cmd);

                }

            } else {
                JSONObject js = mJSONArrayIPCAM.getJSONObject(pos);
                js.put("chMotion", cmd);
            }

            // The else below binds to the inner if chain: cmd 1 calls on, cmd 2 calls schedule,
            // and anything else calls off.
            lastButton = button;
            if(listener != null)
                if(cmd==1)listener.on(button);
                else if(cmd==2)listener.schedule(button);
                else
                listener.off(button);


            Toast.makeText(mContext, "已執行", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(mContext, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
        }

    }





    /**
     * One callback per mode, receiving the button that was pressed.
     */
    public interface CheckChangedListener{
        void on(View compound);
        void off(View compound);
        void schedule(View compound);
    }


    CheckChangedListener listener;


}

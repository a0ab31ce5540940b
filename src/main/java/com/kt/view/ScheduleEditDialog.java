package com.kt.view;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.NumberPicker;

import com.hs.kbro.kbrohs.R;

import java.util.Locale;

//編輯單一時段的起訖時間；data為null表示新增
public class ScheduleEditDialog {
    View trigger;
    /**
     * Applied only on save, not on delete or cancel.
     */
    boolean triggerVisible;

    public ScheduleEditDialog(){
    }

    //儲存後把觸發的按鈕設為triggerVisible
    public ScheduleEditDialog(View trigger, boolean triggerVisible){
        this.trigger = trigger;
        this.triggerVisible = triggerVisible;
    }

    public void openDialog(Context ctx, final TimeSlot data, final ScheduleDataText target, String tag){
        Log.d("HsuSchedule", "openDialog : " + tag);
        final Dialog dialog = new Dialog(ctx, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_schedule_edit);
        dialog.getWindow().setGravity(Gravity.CENTER);

        // Picker1[2] is the minute step; Picker1[0] and [1] remember the last saved start.
        final int step = TimePicker.Picker1[2];
        TimeSlot t = data;
        // New slot: the start is the last saved start. The end is TimeSlot.Main's end if set,
        // otherwise the 24:00 default.
        if(t == null){
            t = new TimeSlot();
            t.startHour = TimePicker.Picker1[0];
            t.startMin = TimePicker.Picker1[1];
            if(TimeSlot.Main != null){
                t.endHour = TimeSlot.Main.endHour;
                t.endMin = TimeSlot.Main.endMin;
            }
        }
        final NumberPicker sh = picker(dialog, R.id.Picker_StartHour, 23, 1, t.startHour);
        final NumberPicker sm = picker(dialog, R.id.Picker_StartMin, 59, step, t.startMin);
        // The end hour reaches 24 so a slot can end at midnight.
        final NumberPicker eh = picker(dialog, R.id.Picker_EndHour, 24, 1, t.endHour);
        final NumberPicker em = picker(dialog, R.id.Picker_EndMin, 59, step, t.endMin);

        dialog.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing changes data in place, so the same TimeSlot object the caller holds is
                // updated.
                TimeSlot nt = data != null ? data : new TimeSlot();
                nt.day = target.day();
                nt.startHour = sh.getValue();
                // Pickers hold indexes, not minutes: with step 15, index 2 is 30 minutes.
                nt.startMin = sm.getValue() * step;
                nt.endHour = eh.getValue();
                // 24 forces minute 0, so the latest end is 24:00.
                nt.endMin = nt.endHour == 24 ? 0 : em.getValue() * step;
                TimePicker.Picker1[0] = nt.startHour;
                TimePicker.Picker1[1] = nt.startMin;
                target.setData(nt);
                if(trigger != null)
                    trigger.setVisibility(triggerVisible ? View.VISIBLE : View.GONE);
                dialog.dismiss();
            }
        });
        View delete = dialog.findViewById(R.id.button_delete);
        // Deleting only makes sense for an existing slot.
        if(data == null)
            delete.setVisibility(View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.remove();
                dialog.dismiss();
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

    NumberPicker picker(Dialog dialog, int id, int max, int step, int value){
        NumberPicker p = (NumberPicker) dialog.findViewById(id);
        // step must be above 0. With max 59 and step 15 there are 4 entries (00, 15, 30, 45); with
        // max 23 and step 1 there are 24.
        String[] shown = new String[max / step + 1];
        for(int i=0;i<shown.length;i++)
            shown[i] = String.format(Locale.US, "%02d", i * step);
        p.setMinValue(0);
        p.setMaxValue(shown.length - 1);
        p.setDisplayedValues(shown);
        // Rounds down to the step and clamps: 50 minutes at step 15 gives index 3 (45).
        p.setValue(Math.min(value / step, shown.length - 1));
        return p;
    }
}

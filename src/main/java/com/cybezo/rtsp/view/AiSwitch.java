/*
 * A Switch for one camera. It records in static lists, shared with AiSettingCheck, which cameras
 * are switched on, and keeps a static Count of checked switches to cap how many can be enabled.
 * Each switch takes its camera ID and a name object from view tags set by its host. Checking adds
 * them to the lists and unchecking removes them. A touch that would switch on one camera past the
 * member's limit is swallowed, and WARNING fires instead.
 */
package com.cybezo.rtsp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.selvetix.vsviewer.activity.MyApplication;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.core.Member;

import java.util.ArrayList;

public class AiSwitch extends Switch implements CompoundButton.OnCheckedChangeListener {
    public interface Warning{
        void warning();
    }
    public static Warning WARNING;
    public AiSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnCheckedChangeListener(this);

        member = MyApplication.Operater;
    }

    Member member;
    /**
     * The cap is AI_ipcam_num plus AI_ipcam_num2, with a negative second value counted as zero.
     * For example, 2 and -1 give 2. Only off-to-on touches are tested; switching off always passes
     * through.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // block switching on once the allowed number of AI cameras is reached
        if(!isChecked() && Count >= member.AI_ipcam_num + Math.max(0, member.AI_ipcam_num2)){
            if(WARNING != null) WARNING.warning();
            return false;
        }else{

            return super.onTouchEvent(ev);
        }





    }




    /**
     * Static across all switches. It changes on every visible check change and is not reset in
     * this class.
     */
    public static int Count = 0;

    public static ArrayList<String> CamIDs;
    public static ArrayList<Object> Cams;

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

        // Hidden switches are ignored, so toggling an invisible row changes neither the lists nor
        // Count.
        if(compoundButton.getVisibility() != VISIBLE) return;
        // Requires an AiSettingCheck to have been constructed first, since One is dereferenced
        // here.
        if(!AiSettingCheck.One.IsLock())
            AiSettingCheck.One.setClickable(true);
        String ID = (String) compoundButton.getTag(R.id.textView_ipcam);
        if(CamIDs == null) CamIDs = new ArrayList<>();
        if(Cams == null) Cams = new ArrayList<>();
        // Removing an existing entry before re-adding keeps the ID from appearing twice. The break
        // after removal avoids modifying the list while the loop is still iterating it.
        for(String id : CamIDs) {
            if (id.equals(ID)) {
                CamIDs.remove(id);
                break;
            }
        }
        Object name = compoundButton.getTag(R.id.textView_name);
        if(name != null) Cams.remove(name);

        if(checked){
            CamIDs.add(ID);
            if(name != null) Cams.add(name);
            Count++;
        }else
            Count--;




    }
}

/*
 * Lists cameras, one row per Ipcam, showing its location and an AiSwitch set from human_detect.
 * Rows are cached by position in an array sized to the list at construction. Each position is
 * inflated only once, and later calls return that same View without using convertView.
 */
package com.cybezo.rtsp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cybezo.rtsp.view.AiSwitch;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.data.Ipcam;

import java.util.ArrayList;

//AI鏡頭列表：鏡頭名稱 + AI開關
public class StoreCamAdapter extends ArrayAdapter<Ipcam> {
    //每列只建立一次，開關狀態與AiSwitch.Count才不會因重繪而重複計算
    View[] rows;

    public StoreCamAdapter(Context context, ArrayList<Ipcam> cams){
        super(context, R.layout.listview_storecam, cams);
        rows = new View[cams.size()];
        AiSwitch.Count = 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A cached row is returned untouched, so its switch is not reset from cam.human_detect
        // again.
        if(rows[position] != null)
            return rows[position];
        View row = LayoutInflater.from(getContext()).inflate(R.layout.listview_storecam, parent, false);
        Ipcam cam = getItem(position);
        ((TextView) row.findViewById(R.id.Text_Name)).setText(cam.location);
        AiSwitch sw = (AiSwitch) row.findViewById(R.id.Switch_Ai);
        // The switch carries the camera's dipsid and the Ipcam itself as tags under these resource
        // ids, so code holding only the switch can find its camera.
        sw.setTag(R.id.textView_ipcam, cam.dipsid);
        sw.setTag(R.id.textView_name, cam);
        sw.setChecked(cam.human_detect == 1);
        rows[position] = row;
        return row;
    }
}

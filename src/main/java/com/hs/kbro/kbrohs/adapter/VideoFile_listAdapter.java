/*
 * ArrayAdapter that lists video files stored as maps. The base adapter inflates listview_videofile
 * for each row, and getView sets a fixed icon and shows the file name read with the third key of
 * the from array.
 */
package com.hs.kbro.kbrohs.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hs.kbro.kbrohs.R;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoFile_listAdapter extends ArrayAdapter<HashMap<String, Object>> {
    private String[] keyString;

    public VideoFile_listAdapter(Context context, ArrayList<HashMap<String, Object>> appList, String[] from) {
        super(context, R.layout.listview_videofile, R.id.Text_Content, appList);
        Log.d("ListDebug","appList:"+appList);
        keyString = new String[from.length];
        // Copied, so later changes to the caller's array do not change the keys used here.
        System.arraycopy(from, 0, keyString, 0, from.length);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
        // The base adapter has already written the map's toString() into Text_Content; the setText
        // below replaces it with the file name.
        HashMap<String, Object> item = getItem(position);
            if (item != null) {
                ImageView ImgContent = view.findViewById(R.id.Img_Content);
                TextView TextContent = view.findViewById(R.id.Text_Content);
                String file_id = (String) item.get(keyString[1]);
                String filename = (String) item.get(keyString[2]);
                // Every row gets the same icon, whatever file it shows.
                ImgContent.setImageResource(R.drawable.item_icon072);
                TextContent.setText(filename);
            }
            return view;
    }
}

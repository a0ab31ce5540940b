/*
 * Shows warning messages stored as JSONObjects. The base ArrayAdapter inflates or reuses each row
 * and fills Text_Content. getView then overwrites the time, content and memo views using
 * optString, so a missing key gives empty text.
 */
package com.hs.kbro.kbrohs.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.hs.kbro.kbrohs.R;

import java.util.ArrayList;

import org.json.JSONObject;

// 告警訊息列表: 時間 / 內容 / [備註(紅字)], 未讀粗體
public class WarningMsg_listAdapter extends ArrayAdapter<JSONObject> {

    public WarningMsg_listAdapter(Context context, ArrayList<JSONObject> appList) {
        super(context, R.layout.listview_warningmsg, R.id.Text_Content, appList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        JSONObject obj = getItem(position);
        if (obj != null) {
            TextView Text_Time = row.findViewById(R.id.Text_Time);
            TextView Text_Content = row.findViewById(R.id.Text_Content);
            TextView Text_Memo = row.findViewById(R.id.Text_Memo);

            String memo = obj.optString("memo");
            Text_Time.setText(obj.optString("time"));
            Text_Content.setText(obj.optString("content"));
            // Only a read value equal to "0" gives bold text; any other value, including a missing
            // key, gives normal weight.
            Text_Content.setTypeface(null, obj.optString("read").equals("0") ? Typeface.BOLD : Typeface.NORMAL);
            Text_Memo.setText("[" + memo + "]");
            // An empty or missing memo hides the line, so an empty "[]" never shows.
            Text_Memo.setVisibility(memo.equals("") ? View.GONE : View.VISIBLE);
        }
        return row;
    }
}

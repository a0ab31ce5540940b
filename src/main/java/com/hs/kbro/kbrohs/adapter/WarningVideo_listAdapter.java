/*
 * Lists event recordings, each row a HashMap read through six caller-supplied keys in a fixed
 * order: time, mp4 url, jpg url, dipsid, memo, gif url. A row shows the time, the memo and a jpg
 * thumbnail loaded with Glide. Tapping the thumbnail opens StartPictureView with the picture urls.
 * The play button stores the row position in LiveCamService and opens StartVideoView with the
 * video details. Both handlers put extras on the hosting KbroActivity, so the adapter's context
 * must be a KbroActivity.
 */
package com.hs.kbro.kbrohs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.LiveCamService;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.ui.StartPictureView;
import com.hs.kbro.kbrohs.ui.StartVideoView;

import java.util.ArrayList;
import java.util.HashMap;

// 事件錄影列表: 縮圖開啟事件圖片, 播放鍵開啟事件影片
public class WarningVideo_listAdapter extends ArrayAdapter<HashMap<String, Object>> {
    /**
     * Place name sent to both screens as the location extra.
     */
    private String title;
    private String[] keyString;

    public WarningVideo_listAdapter(Context context, String title, ArrayList<HashMap<String, Object>> appList, String[] from) {
        super(context, R.layout.listview_warningvideo, R.id.Text_Time, appList);
        this.title = title;
        keyString = new String[from.length];
        // The keys are copied, so later changes to the caller's array do not affect lookups. The
        // array needs at least six entries in the order getView reads them.
        System.arraycopy(from, 0, keyString, 0, from.length);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        HashMap<String, Object> item = getItem(position);
        if (item != null) {
            // Each value is cast to String, so it must be a String or null.
            final String time = (String) item.get(keyString[0]);
            final String mp4_url = (String) item.get(keyString[1]);
            final String jpg_url = (String) item.get(keyString[2]);
            final String dipsid = (String) item.get(keyString[3]);
            final String memo = (String) item.get(keyString[4]);
            final String gif_url = (String) item.get(keyString[5]);

            ImageView Img_Content = row.findViewById(R.id.Img_Content);
            ((TextView) row.findViewById(R.id.Text_Time)).setText(time);
            ((TextView) row.findViewById(R.id.Text_Memo)).setText(memo);
            Glide.with(getContext()).load(jpg_url).into(Img_Content);

            Img_Content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KbroActivity context = (KbroActivity) getContext();
                    context.putExtra("jpg_url", jpg_url);
                    context.putExtra("gif_url", gif_url);
                    context.putExtra("location", title);
                    context.startKbroActivity(StartPictureView.class);
                }
            });
            row.findViewById(R.id.Bt_Play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LiveCamService.Service().videoPosition(position, "EventVideo");
                    KbroActivity context = (KbroActivity) getContext();
                    context.putExtra("mp4_url", mp4_url);
                    context.putExtra("mp4_url_off", "true");
                    context.putExtra("location", title);
                    context.putExtra("view", "eventvideo");
                    context.putExtra("dipsid", dipsid);
                    context.putExtra("time", time);
                    context.putExtra("timeTag", "time");
                    // position is final, so each listener keeps the row it was made for. When a
                    // row is reused, the next getView call sets new listeners that replace the old
                    // ones.
                    context.putExtra("position", position);
                    context.putExtra("BtonClick", "EventTime");
                    context.startKbroActivity(StartVideoView.class);
                }
            });
        }
        return row;
    }
}

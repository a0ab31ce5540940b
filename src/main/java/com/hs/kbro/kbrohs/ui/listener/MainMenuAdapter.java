/*
 * BaseAdapter for a list of MenuItem rows. Each getView inflates a fresh row, choosing menu_group
 * for the four title ids ExListRelative, ExListUser, ExListDevice and ExListLogout, and
 * menu_groupex for every other title. It then sets the row's text and icon from the item's
 * resource ids.
 */
package com.hs.kbro.kbrohs.ui.listener;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.data.MenuItem;

import java.util.ArrayList;

public class MainMenuAdapter extends BaseAdapter {

    private LayoutInflater myInflater;
    private ItemView itemView;
    private String[] keyString;
    private ArrayList<MenuItem> mAppList;

    public MainMenuAdapter(Activity act, ArrayList<MenuItem> appList, String[] from) {
        mAppList = appList;
        myInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        keyString = new String[from.length];
        // The keys are copied so later changes to the caller's array do not affect this adapter.
        System.arraycopy(from, 0, keyString, 0, from.length);
    }

    @Override
    public int getCount() {
        return mAppList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAppList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so they change whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem app = mAppList.get(position);

        // When the item at this position is null, the incoming convertView is returned unchanged,
        // which may be a recycled row or null.
        if (app != null) {
            int title = app.title;
            int img = app.img;
            View v = null;
            // title and img are resource ids, so they can be compared with R.string constants
            // directly and passed to setText(int) and setImageResource.
            if (title == R.string.ExListRelative || title == R.string.ExListUser || title == R.string.ExListDevice || title == R.string.ExListLogout) {
                v = myInflater.inflate(R.layout.menu_group, null);
            } else {
                v = myInflater.inflate(R.layout.menu_groupex, null);
            }
            // convertView is never reused. A new view and a new ItemView are made on every call,
            // and the itemView field only holds the most recent row.
            convertView = v;
            itemView = new ItemView();
            itemView.Img_Title = (ImageView) convertView.findViewById(R.id.Img_Title);
            itemView.Text_title = (TextView) convertView.findViewById(R.id.Text_title);
            itemView.Text_title.setText(title);
            itemView.Img_Title.setImageResource(img);
        }
        return convertView;
    }

    private class ItemView {
        ImageView Img_Title;
        TextView Text_title;
    }

}

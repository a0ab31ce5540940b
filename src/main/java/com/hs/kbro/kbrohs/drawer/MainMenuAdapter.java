/*
 * Adapts the drawer's KbroMenuItem list to list rows, one row per item in list order. getView
 * picks one of two row layouts by the item's title id. It then sets the row text from that string
 * resource and the icon from the drawable id.
 */
package com.hs.kbro.kbrohs.drawer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hs.kbro.kbrohs.drawable.R;

import java.util.ArrayList;

public class MainMenuAdapter extends BaseAdapter {
	private ArrayList<KbroMenuItem> mAppList;
	private LayoutInflater myInflater;
    private String[] keyString;
    private ItemView itemView;
    
	/**
	 * Keeps the caller's list by reference rather than copying it; only the key names are copied
	 * into a new array.
	 */
	public MainMenuAdapter(Activity act, ArrayList<KbroMenuItem> appList,
			String[] from) {
		mAppList = appList;
		myInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    keyString = new String[from.length];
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
		// The id is simply the row position, not the item's num.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KbroMenuItem item = mAppList.get(position);
		if (item != null) {
            int Title = item.title;
            int img = item.img;

            // These six titles use the menu_group layout and every other title uses menu_groupex.
            // A fresh row is inflated on every call, so any recycled convertView is replaced.
            if(Title == R.string.ExListRelative ||
            		Title == R.string.ExListUser ||
            		Title == R.string.ExListDevice ||
					Title == R.string.ExListFirstPageSetting ||
					Title == R.string.ExListPersonalInfo ||
            		Title == R.string.ExListLogout )
            {
                convertView = myInflater.inflate(R.layout.menu_group, null);
            }
            else {
                convertView = myInflater.inflate(R.layout.menu_groupex,null);
            }
			
			itemView = new ItemView();
			itemView.Img_Title = (ImageView) convertView.findViewById(R.id.Img_Title);
			itemView.Text_title = (TextView) convertView.findViewById(R.id.Text_title);

			// Title holds a string resource id, so setText looks up the localized text.
			itemView.Text_title.setText(Title);
			itemView.Img_Title.setImageResource(img);
		}
		// When the item is null, the incoming convertView is returned unchanged.
		return convertView;
	}

	private class ItemView {
		TextView Text_title;
		ImageView Img_Title;
	}
}

/*
 * A vertical drawer view that inflates a menu layout and fills its list with the entries a given
 * member may see. prepareListData walks the parallel title and icon arrays and sets a title of 0
 * for each entry hidden by account, group, package, feature-flag or service-area rules. It wraps
 * the remaining entries in KbroMenuItem objects and installs a new MainMenuAdapter on the list.
 * Items appear only after prepareListData has run, and clicks are attached through
 * setOnItemClickListener.
 */
package com.hs.kbro.kbrohs.drawer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.hs.kbro.kbrohs.core.Member;

import java.util.ArrayList;
import java.util.HashMap;

public class KbroDrawer extends LinearLayout {
	ListView expListView;
	LinearLayout menu_layout;
	public MainMenuAdapter adapter;
	ArrayList<KbroMenuItem> Item = new ArrayList<KbroMenuItem>();
	
	/**
	 * Menu entries in display order. img must keep the same length and order, since both arrays
	 * are read with the same index and some rules below test the raw index.
	 */
	int[] drawerMenuTitle = {
			com.hs.kbro.kbrohs.drawable.R.string.ExListRelative,
			com.hs.kbro.kbrohs.drawable.R.string.ExListManagementRelative,
			com.hs.kbro.kbrohs.drawable.R.string.ExListRelativeMe,
			com.hs.kbro.kbrohs.drawable.R.string.ExListUser,
			com.hs.kbro.kbrohs.drawable.R.string.ExListHistory,
			com.hs.kbro.kbrohs.drawable.R.string.ExListAccount,
			com.hs.kbro.kbrohs.drawable.R.string.ExListUrgent,
			com.hs.kbro.kbrohs.drawable.R.string.ExListAi,
			com.hs.kbro.kbrohs.drawable.R.string.ExListMsg,
			com.hs.kbro.kbrohs.drawable.R.string.ExListDevice,
			com.hs.kbro.kbrohs.drawable.R.string.ExListFirstPageSetting,
			com.hs.kbro.kbrohs.drawable.R.string.ExListPersonalInfo,
			com.hs.kbro.kbrohs.drawable.R.string.ExListLogout};

	int[] img = {com.hs.kbro.kbrohs.drawable.R.drawable.item_icon124,
			com.hs.kbro.kbrohs.drawable.R.drawable.item_icon126,
			com.hs.kbro.kbrohs.drawable.R.drawable.item_icon_careme,
			com.hs.kbro.kbrohs.drawable.R.drawable.item_icon127,
			com.hs.kbro.kbrohs.drawable.R.drawable.item_icon128,
			com.hs.kbro.kbrohs.drawable.R.drawable.item_icon129,
			com.hs.kbro.kbrohs.drawable.R.drawable.item_icon130,
			com.hs.kbro.kbrohs.drawable.R.drawable.item_icon134,
			com.hs.kbro.kbrohs.drawable.R.drawable.item_icon131,
			com.hs.kbro.kbrohs.drawable.R.drawable.item_icon132,
			com.hs.kbro.kbrohs.drawable.R.drawable.item_icon_firstpage_setting,
			com.hs.kbro.kbrohs.drawable.R.drawable.item_icon_personal_info,
			com.hs.kbro.kbrohs.drawable.R.drawable.item_icon133};

	public KbroDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		
		// Inflates into this view itself, so the list is looked up among this layout's own
		// children.
		inflater.inflate(R.layout.layout_menu, this);
		expListView = (ListView) findViewById(R.id.List_Menu);
	}

	/**
	 * Packs one visible entry; num records the entry's index in the full arrays, not its list
	 * position.
	 */
	KbroMenuItem getMenuItem(int title, int img, int num) {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put("Title", title);
        map.put("Img", img);
        map.put("num", num);
		KbroMenuItem item = new KbroMenuItem();
		item.title = title;
		item.img = img;
		item.num = num;
		return item;
	}

    /**
     * Rebuilds the item list from scratch on each call, so no earlier visibility carries over. m
     * must be non-null; submem is the active sub-account and falls back to m when absent.
     */
    public ListView prepareListData(Member m, Member submem) {
		int drawerMenuTitleCount = drawerMenuTitle.length;
    	Item = new ArrayList<KbroMenuItem>();

		if (submem == null) submem = m;

    	for (int i = 0; i < drawerMenuTitleCount; i ++) {
			int title = 0;
			int k = drawerMenuTitle[i];

			// Relative entries are hidden for sub accounts and depend on the member group
			if (k == R.string.ExListRelative ||
					k == R.string.ExListOtherRelative || k == R.string.ExListManagementRelative || k == R.string.ExListRelativeMe) {
				// A non-empty sub_acc_id marks a sub-account, which sees none of the relative
				// entries.
				if (!"".equals(submem.sub_acc_id)) {
					title = 0;
				}
				else if (k == R.string.ExListManagementRelative ||
						k == R.string.ExListRelativeMe)
				{
					// Group 0 or 1, or any group string longer than two characters, shows these
					// two entries; a null or other short group hides them. For example, group 12
					// hides them while group 123 shows them.
					if (submem.group != null) {
						if ("0".equals(submem.group) || "1".equals(submem.group)) {
							title = k;
						}
						else if (submem.group.length() > 2) {
							title = k;
						}
						else {
							title = 0;
						}
					}
					else {
						title = 0;
					}
				}
				else if (k == R.string.ExListOtherRelative) {
					// This entry tests the main member's group, not the sub-account's.
					if ("0".equals(m.group) || "1".equals(m.group)) {
						title = k;
					}
					else {
						title = 0;
					}

				}
				else {
					title = k;
				}
			}
			else if (Member.Account_change && (i == 2))
			{
				title = 0;
			}
			else if (!"1".equals(submem.pkg) && i == 9) {
				title = 0;
			}
			else if (submem.AI_func != 1 && drawerMenuTitle[i] == R.string.ExListFirstPageSetting) {
				title = 0;
			}
			else if (submem.AI_func2 != 1 && drawerMenuTitle[i] == R.string.ExListAi) {
				title = 0;
			}
			else if ((submem.so.equals("901") || submem.so.equals("902") || submem.so.equals("903") || submem.so.equals("904") || submem.so.equals("905"))
					&& drawerMenuTitle[i] == R.string.ExListPersonalInfo) {
				title = 0;
			}
			else {
				title = k;
			}

			// Zero marks a hidden entry, so only nonzero titles become items, and later entries
			// shift up. For example, if index 1 is hidden, index 2 lands at list position 1 while
			// its num stays 2.
			if (title != 0) {
				KbroMenuItem item = getMenuItem(title, img[i], i);
				item.title = title;
				item.img = img[i];
				item.num = i;
				Item.add(item);
			}
    	}
        // The context is cast to Activity, so this drawer must be inflated inside an Activity.
        adapter = new MainMenuAdapter((Activity) getContext(),  Item, new String[]{"Title","Img"});
		expListView.setAdapter(adapter);
		return expListView;
    }

    /**
     * Forwards to the inner list; the listener receives the list position, which can differ from
     * an item's num.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
    	expListView.setOnItemClickListener(listener);
    }
}

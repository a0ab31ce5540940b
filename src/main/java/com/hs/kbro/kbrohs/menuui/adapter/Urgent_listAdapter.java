/*
 * Binds a list of contact JSON objects to rows showing a name, a phone and buttons, in one of two
 * modes fixed at construction by getAccont. In the plain mode a row's edit button opens
 * Urgent_Edit pre-filled with that contact, and the last row's button gathers all contact names
 * and opens Urgent. In the selection mode rows get checkboxes whose shared listener writes an
 * emergency flag into the backing objects, capped at five, and the last row's button sends the
 * checked ids through ContactApi on a new thread. The last position is handled as a footer row and
 * is left out of the counting loops.
 */
package com.hs.kbro.kbrohs.menuui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.selvetix.vsviewer.activity.MyApplication;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.api.ContactApi;
import com.hs.kbro.kbrohs.menuui.Urgent;
import com.hs.kbro.kbrohs.menuui.Urgent_Edit;

import java.util.ArrayList;

import org.json.JSONObject;

public class Urgent_listAdapter extends ArrayAdapter<JSONObject> {

    /**
     * Field names read from each object, in the order user_id, user, email, phone; copied so later
     * changes to the caller's array do not affect the rows.
     */
    private String[] keyString;
    boolean getAccont = false;
    boolean showNotify = false;
    /**
     * The same list the adapter displays, not a copy; ContactApi receives it too, and the checkbox
     * listener changes its objects in place.
     */
    ArrayList<JSONObject> Item;
    ContactApi api;
    public Urgent_listAdapter(Context context, ArrayList<JSONObject> appList, String[] keys, boolean getAccont) {
        super(context, R.layout.listview_urgent, R.id.Text_Content, appList);
        keyString = new String[keys.length];
        System.arraycopy(keys, 0, keyString, 0, keys.length);
        this.getAccont = getAccont;
        this.Item = appList;
        this.api = new ContactApi(getContext(), this, Item);
    }

    /**
     * Only read in getView's single-row footer case, so it takes effect when rows are next bound.
     */
    public void setShowNotify(boolean show){
        this.showNotify = show;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView recycles convertView and fills Text_Content with the item's toString; that
        // text is replaced by the user name below.
        View row = super.getView(position, convertView, parent);
        RelativeLayout Layout_Name = row.findViewById(R.id.Layout_Name);
        TextView Text_Content = row.findViewById(R.id.Text_Content);
        TextView Text_Phone = row.findViewById(R.id.Text_Phone);
        Button Bt_Edit = row.findViewById(R.id.Bt_Edit);
        Button Bt_New = row.findViewById(R.id.Bt_New);
        Button Bt_Delete = row.findViewById(R.id.Bt_Delete);
        CheckBox CheckBox = row.findViewById(R.id.checkbox);


        try{
            JSONObject obj = getItem(position);
            if(obj != null){
                // keyString needs at least four entries; a short array or a missing key throws,
                // the catch at the end swallows it and the row is returned showing only the
                // default text.
                String user_id = obj.getString(keyString[0]);
                String user = obj.getString(keyString[1]);
                String email = obj.getString(keyString[2]);
                String phone = obj.getString(keyString[3]);

                Text_Content.setText(user);
                Text_Phone.setText(phone);
                if(getAccont){
                    CheckBox.setOnCheckedChangeListener(null); // 重用的列: 先拿掉舊的監聽再依本列狀態勾選
                    // With the old listener still attached, this reset would fire it with the
                    // previous row's tag and rewrite that item's emergency flag.
                    CheckBox.setChecked(false);
                    if(position != getCount()-1){
                        CheckBox.setVisibility(View.VISIBLE);
                        if(obj.has("emergency") && obj.getInt("emergency") == 1)
                            CheckBox.setChecked(true);
                        // The tag carries the position, so the single shared listener knows which
                        // item to update.
                        CheckBox.setTag(position);
                        CheckBox.setOnCheckedChangeListener(checkedChangeListener);
                    } else {
                        Text_Content.setMaxLines(2);
                    }
                    Bt_Edit.setVisibility(View.GONE);
                    Bt_New.setText(R.string.UrgentSave);
                } else {
                    CheckBox.setVisibility(View.GONE);
                }
                Bt_Delete.setVisibility(View.GONE);

                // The listener captures this row's values as locals, so each bind of a recycled
                // row installs a listener with fresh values.
                Bt_Edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!getAccont){
                            String TITLE = getContext().getString(R.string.UrgentEditTitle);
                            KbroActivity context = (KbroActivity) getContext();
                            context.putExtra("TITLE", TITLE);
                            context.putExtra("user_id", user_id);
                            context.putExtra("user", user);
                            context.putExtra("email", email);
                            context.putExtra("phone", phone);
                            context.startKbroActivity(Urgent_Edit.class);
                        }
                    }
                });

                Bt_New.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(getAccont) {
                            // Joins the user_id of every flagged row except the footer; for
                            // example, flagged ids 7 and 12 give "7,12," and the trailing comma is
                            // cut to "7,12". With nothing flagged the string stays empty and is
                            // still sent.
                            StringBuffer buff = new StringBuffer();
                            for(int i = 0; i < getCount() - 1; i++) {
                                JSONObject obj = getItem(i);
                                try {
                                    if(obj.has("emergency") && obj.getInt("emergency") == 1) {
                                        buff.append(obj.getString("user_id")).append(",");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if(buff.length() > 1)
                                buff.setLength(buff.length() - 1);

                            ((KbroActivity) getContext()).showProgressDialog();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // UrgentAssign is called on a new thread rather than the UI
                                    // thread.
                                    api.UrgentAssign(buff.toString());
                                }
                            }).start();

                        } else {
                            // One slot per position, footer included; objects without a user key
                            // leave a null slot, and the counter keeps slots aligned with
                            // positions.
                            String[] contact = new String[getCount()];
                            int i = 0;
                            for (JSONObject obj : Item) {

                                try {
                                    if(obj.has("user"))
                                        contact[i] = obj.getString("user");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                i += 1;
                            }
                            String TITLE = getContext().getString(R.string.UrgentNewTitle);
                            KbroActivity context = (KbroActivity) getContext();
                            context.putExtra("TITLE", TITLE);
                            Bundle data = new Bundle();
                            data.putStringArray("contact", contact);
                            context.putExtra("bundle", data);
                            context.startKbroActivity(Urgent.class);
                        }
                    }
                });

                // 尾巴設定
                if(position == getCount()-1){
                    // A footer that is also the only row, in selection or notify mode, shows the
                    // name area with no actions; with exactly one item it also drops the
                    // background and shows the text in red.
                    if((getAccont || showNotify) && position == 0){
                        Layout_Name.setVisibility(View.VISIBLE);
                        Bt_New.setVisibility(View.GONE);
                        CheckBox.setVisibility(View.GONE);
                        Text_Phone.setVisibility(View.GONE);
                        if(getCount() == 1){
                            Layout_Name.setBackground(null);
                            Text_Content.setTextColor(getContext().getColor(R.color.colorRed));
                        }
                    } else {
                        Layout_Name.setVisibility(View.GONE);
                        Bt_New.setVisibility(View.VISIBLE);
                    }
                } else {
                    Layout_Name.setVisibility(View.VISIBLE);
                    Bt_New.setVisibility(View.GONE);
                }
                // When the logged-in member has a non-empty sub_acc_id, the add and edit buttons
                // stay hidden in either mode.
                if(!MyApplication.LoginMember.sub_acc_id.equals("")){
                    Bt_New.setVisibility(View.GONE);
                    Bt_Edit.setVisibility(View.GONE);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            // Position stored by getView.
            int i = (int) compoundButton.getTag();
            if(isChecked){
                int count = 0;
                // Counts flagged items, excluding the footer; the tapped item is not flagged yet,
                // so count is how many others are checked. Example: with five already checked,
                // tapping a sixth gives count 5 and the tick is undone.
                for(int j = 0; j < getCount() - 1; j++) {
                    JSONObject obj = getItem(j);
                    try {
                        if(obj.getInt("emergency") == 1)
                            count += 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(count >= 5)
                {
                    // 超過五個
                    api.toolOneChoose("緊急聯絡人最多5人");
                    // Unchecking calls this listener again with isChecked false, which stores "0"
                    // on this item.
                    compoundButton.setChecked(false);
                } else {
                    try {
                        JSONObject obj = getItem(i);
                        // The flag lives in the shared JSON objects, which getView and the Bt_New
                        // handler read back.
                        obj.put("emergency", 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    JSONObject obj = getItem(i);
                    // Stored as the string "0"; getInt still parses it, and only the value 1
                    // counts as flagged.
                    obj.put("emergency", "0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}

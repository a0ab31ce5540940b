/*
 * ArrayAdapter that shows relatives stored as maps, reading each value by the key names passed in
 * the from array. getView reuses a holder cached in the row's tag and shows one of two blocks in
 * each row. Under the relatives-management title, row 0 shows the main account block with an
 * application button. Every other row shows the manual block, with edit and delete buttons. Edit
 * passes the entry's account fields on to the nickname screen. Delete asks for confirmation, shows
 * a progress dialog and calls RelateApi.DeletePost on a background thread. The context must be a
 * KbroActivity.
 */
package com.hs.kbro.kbrohs.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.api.RelateApi;
import com.hs.kbro.kbrohs.menuui.Relative;
import com.hs.kbro.kbrohs.menuui.RelativeApplication;
import com.hs.kbro.kbrohs.menuui.RelativeNickname;

import java.util.ArrayList;
import java.util.HashMap;

public class Relative_listAdapter extends ArrayAdapter<HashMap<String, Object>> {
    Context context;
    private ItemView itemView;
    /**
     * Key names copied from the from array. Indexes 1 to 4 are read for the main row and 5 to 7
     * for manual rows, so from needs at least eight entries.
     */
    private String[] keyString;
    /**
     * Receives this adapter and the same backing list that the adapter displays.
     */
    RelateApi api;

    public Relative_listAdapter(Context context, ArrayList<HashMap<String, Object>> appList, String[] from) {
        // The base adapter inflates listview_relative and writes each map's toString() into the
        // first Text_Name view it finds; getView then overwrites the visible texts.
        super(context, R.layout.listview_relative, R.id.Text_Name, appList);

        this.context = context;
        keyString = new String[from.length];
        // Copied, so later changes to the caller's array do not change the keys this adapter
        // reads.
        System.arraycopy(from, 0, keyString, 0, from.length);
        api = new RelateApi(context,this,appList);

    }


    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // A null tag marks a newly inflated row; a recycled row already carries its holder.
        if (view.getTag() == null) {
            itemView = new ItemView();

            itemView.Layout_Main = view.findViewById(R.id.Layout_Main);
            itemView.Layout_Content = view.findViewById(R.id.Layout_Content);
            itemView.Layout_Attach = view.findViewById(R.id.Layout_Attach);
            itemView.Bt_Application = view.findViewById(R.id.Bt_Application);
            itemView.Bt_Delete = view.findViewById(R.id.Bt_Delete);
            itemView.Text_Name = view.findViewById(R.id.Text_Name);
            itemView.Text_Phone = view.findViewById(R.id.Text_Phone);
            itemView.Text_Mail = view.findViewById(R.id.Text_Mail);
            itemView.Text_Description = view.findViewById(R.id.Text_Description);

            itemView.Layout_Manual = view.findViewById(R.id.Layout_Manual);
            // Looked up inside Layout_Manual because the manual block reuses the Bt_Delete and
            // Text_Name IDs of the main block, and a plain findViewById would return whichever
            // match comes first.
            itemView.Bt_Edit = view.findViewById(R.id.Layout_Manual).findViewById(R.id.Bt_Edit);
            itemView.Bt_Delete2 = view.findViewById(R.id.Layout_Manual).findViewById(R.id.Bt_Delete);


            itemView.Text_Name2 = view.findViewById(R.id.Layout_Manual).findViewById(R.id.Text_Name);
            itemView.Text_Nickname = view.findViewById(R.id.Layout_Manual).findViewById(R.id.Text_Nickname);

            view.setTag(itemView);

        } else {
            itemView = (ItemView) view.getTag();
        }

        // Example: under the management title, position 0 shows the main account block and
        // position 1 a manual row. Under any other title, position 0 shows a manual row plus the
        // Layout_Main header with a fixed description, and later rows hide that header.
        if (position == 0 && Relative.Title==R.string.ExListManagementRelative) {
            relative(itemView);
        } else {
            relativeex(itemView,position);
            // Hidden here because a recycled view may come from a row 0 that showed the
            // application button.
            itemView.Bt_Application.setVisibility(View.GONE);
            if(position==0 && Relative.Title!=R.string.ExListManagementRelative) {
                // Made visible again after relativeex hid it, so that only the first row carries
                // this header.
                itemView.Layout_Main.setVisibility(View.VISIBLE);
                itemView.Text_Description.setText("關懷我的帳號");
            } else itemView.Layout_Main.setVisibility(View.GONE);
        }
        return view;
    }

    private void relative(ItemView itemView2) {
        itemView2.Layout_Main.setVisibility(View.VISIBLE);
        itemView2.Layout_Content.setVisibility(View.VISIBLE);
        itemView2.Layout_Attach.setVisibility(View.VISIBLE);
        itemView2.Layout_Manual.setVisibility(View.GONE);

        // Always reads item 0, since only the first row uses the main account block.
        HashMap<String, Object> item = getItem(0);
        if (item != null) {

            String relation = (String) item.get(keyString[1]);
            String name = (String) item.get(keyString[2]);
            String mail = (String) item.get(keyString[3]);
            String phone = (String) item.get(keyString[4]);

            itemView2.Text_Name.setText(context.getString(R.string.RelativeMainName) + " " + name);
            itemView2.Text_Phone.setText(context.getString(R.string.RelativeMainPhone) + " " + phone);
            itemView2.Text_Mail.setText(context.getString(R.string.RelativeMainMail) + " " + mail);


            // Invisible, so the main account entry offers only the application button.
            itemView2.Bt_Delete.setVisibility(View.INVISIBLE);
            itemView2.Bt_Application.setVisibility(View.VISIBLE);

            itemView2.Bt_Application.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((KbroActivity) context).startKbroActivity(RelativeApplication.class);
                }
            });
            itemView2.Bt_Delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Dialog dialog = new Dialog(context, R.style.MyDialog);
                    dialog.setContentView(R.layout.dialog_twochose);
                    dialog.setCanceledOnTouchOutside(false);

                    Window window = dialog.getWindow();
                    window.setGravity(Gravity.CENTER);
                    window.setWindowAnimations(R.style.DialogStyle);
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    dialog.show();
                    ((TextView) dialog.findViewById(R.id.Text_Content)).setText(R.string.RelativeAttachDeleteDialogex);
                    Button Bt_YES = dialog.findViewById(R.id.Bt_YES);
                    Button Bt_Cancel = dialog.findViewById(R.id.Bt_Cancel);
                    Bt_Cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    Bt_YES.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            ((KbroActivity) context).showProgressDialog();
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        Thread.sleep(100);
                                        api.DeletePost(Tool.SettingString(context, "USER", "acc_id"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    });

                }
            });

        }

    }

    private void relativeex(ItemView itemView2, final int position) {
        // Hides the main-row blocks because this holder may have been used for row 0 before.
        itemView2.Layout_Main.setVisibility(View.GONE);
        itemView2.Layout_Content.setVisibility(View.GONE);
        itemView2.Layout_Attach.setVisibility(View.GONE);
        itemView2.Layout_Manual.setVisibility(View.VISIBLE);

        // Values are captured as finals so the click listeners below act on this position's entry.
        HashMap<String, Object> item = getItem(position);
        if (item != null) {
            final String acc = (String) item.get(keyString[5]);
            final String acc_id = (String) item.get(keyString[6]);
            final String nickname = (String) item.get(keyString[7]);
            itemView2.Text_Name2.setText(context.getString(R.string.RelativeMainName) + " " + acc);
            itemView2.Text_Nickname.setText(context.getString(R.string.RelativeAttachNickname) + " " + nickname);


            // Listeners are set again on each getView call, replacing those left by whatever row
            // this view showed before.
            itemView2.Bt_Edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((KbroActivity) context).putExtra("acc",acc);
                    ((KbroActivity) context).putExtra("acc_id",acc_id);
                    ((KbroActivity) context).putExtra("nickname",nickname);
                    ((KbroActivity) context).startKbroActivity(RelativeNickname.class);
                }
            });
            itemView2.Bt_Delete2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Dialog dialog = new Dialog(context, R.style.MyDialog);
                    dialog.setContentView(R.layout.dialog_twochose);
                    // Only the two buttons close the dialog; touching outside it does nothing.
                    dialog.setCanceledOnTouchOutside(false);

                    Window window = dialog.getWindow();
                    window.setGravity(Gravity.CENTER);
                    window.setWindowAnimations(R.style.DialogStyle);
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    dialog.show();
                    ((TextView) dialog.findViewById(R.id.Text_Content)).setText(R.string.RelativeAttachDeleteDialog);
                    Button Bt_YES = dialog.findViewById(R.id.Bt_YES);
                    Button Bt_Cancel = dialog.findViewById(R.id.Bt_Cancel);
                    Bt_Cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    Bt_YES.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Closes the confirmation first. The progress dialog shown next is not
                            // hidden anywhere in this adapter.
                            dialog.dismiss();
                            ((KbroActivity) context).showProgressDialog();
                            // DeletePost runs on a new thread so it does not block the UI thread;
                            // any exception, including an interrupted sleep, is only printed.
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        Thread.sleep(100);
                                        // Deletes by the acc_id of this row's entry, read when the
                                        // row was bound.
                                        api.DeletePost(acc_id);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    });
                }
            });

        }
    }


    /**
     * Row holder cached in the view's tag. The first group holds the main account block and the
     * second the manual entry block; getView shows one group and hides the other.
     */
    private class ItemView {
        // 1
        RelativeLayout Layout_Main;
        RelativeLayout Layout_Content;
        RelativeLayout Layout_Attach;
        TextView Text_Description;
        TextView Text_Name;
        TextView Text_Phone;
        TextView Text_Mail;
        Button Bt_Delete;
        Button Bt_Application;

        // 2
        RelativeLayout Layout_Manual;
        Button Bt_Edit;
        Button Bt_Delete2;
        TextView Text_Name2;
        TextView Text_Nickname;

    }
}

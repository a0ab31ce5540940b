/*
 * Lets the user drag the cameras in the shared main camera list into a new order and posts that
 * order to the gateway. onCreate binds the views and wraps MyApplication.mainIpcamList in
 * Sortng_listAdapter. Each drop then reorders that same list object in place. After the user
 * confirms, a worker thread serializes the list with listcontent() and sends it through SortPost,
 * which reports the result in a dialog and, on success, updates the app-wide camera selection.
 */
package com.hs.kbro.kbrohs.ui;

import com.hs.kbro.kbrohs.BuildConfig;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.selvetix.vsviewer.activity.MyApplication;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.data.Ipcam;
import com.mobeta.android.dslv.DragSortListView;
import com.obdenor.SkyView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class CameraSortng extends KbroActivity {
    Button Bt_Back, Bt_Set;
    private DragSortListView List_Sortng;
    Sortng_listAdapter Sortng_adapter;
    ArrayList<Ipcam> SortList = new ArrayList<Ipcam>();
    /**
     * Sized from mainIpcamList when the activity object is constructed, before onCreate runs;
     * onCreate fills one dipsid per slot.
     */
    String[] IdList = new String[MyApplication.mainIpcamList.size()];

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // 設置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera_sortng);
        // Must run before any listener or adapter is attached, because the button and list fields
        // stay null until ItemLoading assigns them.
        ItemLoading();

        Bt_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        for (int i = 0; i < MyApplication.mainIpcamList.size(); i++) {
            IdList[i] = MyApplication.mainIpcamList.get(i).dipsid;
        }
        List_Sortng.setDropListener(onDrop);

        // The adapter keeps the same ArrayList it is given, so every drag rearranges
        // MyApplication.mainIpcamList itself rather than a copy.
        Sortng_adapter = new Sortng_listAdapter(
                MyApplication.mainIpcamList, new String[]{"num",
                "dipsid", "location"});
        List_Sortng.setAdapter(Sortng_adapter);
        List_Sortng.setDragEnabled(true);

        Bt_Set.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Dialog dialog = new Dialog(CameraSortng.this, R.style.MyDialog);
                dialog.setContentView(R.layout.dialog_twochose);
                dialog.setCanceledOnTouchOutside(false);
                final Window window = dialog.getWindow();
                window.setGravity(Gravity.CENTER);
                window.setWindowAnimations(R.style.DialogStyle);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dialog.show();

                TextView Text_Content = (TextView) dialog.findViewById(R.id.Text_Content);
                Button Bt_YES = (Button) dialog.findViewById(R.id.Bt_YES);
                Button Bt_Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);

                Text_Content.setText(R.string.RealTimeVideoCameraSortngDialog);

                //取消Button
                Bt_Cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Confirming takes the network call off the UI thread; the progress dialog shown
                // here is closed in SortPost's finally block.
                Bt_YES.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        showProgressDialog();
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(100);
                                    //發Post更改排列順序
                                    String str = Sortng_adapter.listcontent();
                                    SortPost(str);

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

    private void ItemLoading() {
        Bt_Back = (Button) findViewById(R.id.Bt_Back);
        List_Sortng = (DragSortListView) findViewById(R.id.dslvList);
        Bt_Set = (Button) findViewById(R.id.Bt_Set);
    }

    /**
     * Applies a drag by removing the item and re-inserting it, so the to index refers to the list
     * after removal; for example [A,B,C] with from 0 and to 2 becomes [B,C] and then [B,C,A]. A
     * drop onto its own position is ignored.
     */
    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    if (from != to) {
                        Ipcam item = (Ipcam) Sortng_adapter.getItem(from);
                        Sortng_adapter.remove(from);
                        Sortng_adapter.insert(item, to);

                    }
                }
            };


    /**
     * Adapter over a list of Ipcam rows that also exposes remove and insert. Each of those calls
     * notifyDataSetChanged, so the DragSortListView redraws after every change.
     */
    public class Sortng_listAdapter extends BaseAdapter {
        private LayoutInflater myInflater;
        private ArrayList<Ipcam> mAppList;
        private String[] keyString;
        ItemView itemView;

        public Sortng_listAdapter(ArrayList<Ipcam> appList, String[] from) {
            mAppList = appList;
            myInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            keyString = new String[from.length];
            System.arraycopy(from, 0, keyString, 0, from.length);
        }

        public int getCount() {
            return mAppList.size();
        }

        public Object getItem(int position) {
            return mAppList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public void remove(int position) {
            mAppList.remove(position);
            notifyDataSetChanged();
        }

        public void insert(Ipcam ipcam, int position) {
            mAppList.add(position, ipcam);
            notifyDataSetChanged();
        }

        /**
         * Builds a bracketed, comma-separated list of quoted dipsid values in list order. For
         * example, ids A and B give ["A","B"]. setLength then drops the trailing comma. With an
         * empty list that trim removes the opening bracket instead, so the result is just "]".
         */
        public String listcontent() {
            StringBuffer content = new StringBuffer();
            content.append("[");

            for (int i = 0; mAppList.size() > i; i++) {
                content.append("\"" + mAppList.get(i).dipsid + "\",");
            }

            content.setLength(content.length() - 1);
            content.append("]");

            SortList = mAppList;
            // This full request string is only written to the log. The method returns just the
            // bracketed list, and SortPost adds the func and auth_key fields itself.
            String sort = "func=ipcam_sort&sort=" + content.toString();
            Log.d("HsuSortCam", "api:" + sort);
            return content.toString();
        }

        /**
         * Reuses row views through the tag holder, so findViewById runs only when a row is first
         * inflated. Each row shows the camera's num and location; a null entry leaves the recycled
         * row's old text in place.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                itemView = new ItemView();
                convertView = myInflater.inflate(R.layout.listview_sortng, null);
                itemView.Text_TitleNum = (TextView) convertView.findViewById(R.id.Text_TitleNum);
                itemView.Text_Content = (TextView) convertView.findViewById(R.id.Text_Content);

                convertView.setTag(itemView);
            } else {
                itemView = (ItemView) convertView.getTag();
            }
            Ipcam info = mAppList.get(position);
            if (info != null) {
                String num = info.num;
                String location = info.location;

                itemView.Text_TitleNum.setText(num);
                itemView.Text_Content.setText(location);
            }
            return convertView;
        }

        class ItemView {
            TextView Text_TitleNum, Text_Content;
        }
    }

    /**
     * Runs on the worker thread. It posts the order as a form body, reads the first response line
     * as JSON and picks a dialog from the HTTP code and the JSON status.
     */
    private void SortPost(String str) {

        HttpURLConnection huc = null;
        try {

            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");

            huc = (HttpURLConnection) url.openConnection();
            huc.setRequestMethod("POST");
            huc.setReadTimeout(30000);
            huc.setConnectTimeout(30000);
            huc.setDoOutput(true);

            // The sort list is appended exactly as listcontent produced it, quotes and brackets
            // included, after the stored auth_key.
            String api = "func=ipcam_sort&auth_key=" + Tool.SettingString(CameraSortng.this, "USER", "auth_key") +
                    "&sort=" + str;

            OutputStream os = huc.getOutputStream();
            os.write(api.getBytes());
            os.flush();
            os.close();


            int code = huc.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = huc.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                String readLine = reader.readLine();

                JSONObject o = new JSONObject(readLine);

                String status = o.getString("status");
                if (status.equals("OK")) {
                    // On success the cached IpcamAll is cleared. whichipcam is then set to the
                    // index in IpcamList whose dipsid matches the current IpCam, or left unchanged
                    // if none matches.
                    MyApplication.IpcamAll = null;
                    for (int i = 0; i < MyApplication.IpcamList.size(); i++) {
                        if (MyApplication.IpcamList.get(i).dipsid.equals(MyApplication.IpCam.dipsid)) {
                            SkyView.whichipcam = i;
                        }
                    }

                    // The listener passed here finishes the activity, so the screen closes from
                    // the success dialog.
                    new ToolDialogRunner(getString(R.string.RealTimeVideoCameraSortngOK), new View.OnClickListener() {
                        public void onClick(View v) {
                            finish();
                        }
                    }, 0).done();
                } else {
                    String msg = o.getString("msg");
                    new ToolDialogRunner(msg).done();
                }
            } else {
                // A non-200 status and any other exception both show the message stored under
                // ERROR/H101; a socket timeout shows the one under H111.
                new ToolDialogRunner(Tool.SettingString(CameraSortng.this, "ERROR", "H101")).done();
            }

        } catch (SocketTimeoutException e) {
            new ToolDialogRunner(Tool.SettingString(CameraSortng.this, "ERROR", "H111")).done();
        } catch (Exception e) {
            new ToolDialogRunner(Tool.SettingString(CameraSortng.this, "ERROR", "H101")).done();
            e.printStackTrace();
        } finally {
            // The progress dialog is closed only when a connection object was created, so a
            // failure before openConnection leaves it showing.
            if (huc != null) {
                closeProgressDialog();
                huc.disconnect();
            }
        }
    }

}

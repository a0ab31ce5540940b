/*
 * Lists every camera in MyApplication.IpcamList and opens VideoFileIn for the recordings of the
 * camera the user picks. onCreateView binds the adapter at once. When the list is still empty, it
 * also fetches the list in the background and binds again from the request callback. Each row
 * shows the camera location, plus either the camera's bill text or the FullTime button, with the
 * ShrinkTime button added when ffw_day is above zero. A tap sets the camera on LiveCamService, and
 * switchToFileList passes that camera's data to the host activity as extras before starting the
 * file screen.
 */
package com.hs.kbro.kbrohs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.selvetix.vsviewer.activity.MyApplication;
import com.hs.kbro.kbrohs.LiveCamService;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.api.CamApi;
import com.hs.kbro.kbrohs.data.Ipcam;
import com.hs.kbro.kbrohs.ui.Login;
import com.hs.kbro.kbrohs.ui.VideoFileIn;

import java.util.ArrayList;

public class VideoFile extends KbroFragment {
    View rootView;
    Context cxt;
    ListView List_VideoFile;
    VideoFile_listAdapter VideoFile_adapter;

    boolean onfirst = false;

    @Override
    public void onResume() {
        super.onResume();
        // Skips the title setup when finish is set, matching the early return in onCreateView.
        if (finish) {
            return;
        }
        onfirst = false;
        ((KbroActivity) getActivity()).getKbroTitle().setTitle(false, true, false);
        ((KbroActivity) getActivity()).getKbroTitle().setText(R.string.VideoFileTitle);
    }


    /**
     * Copies the details of one camera into the host activity's extras before opening VideoFileIn.
     * position must be a valid index into MyApplication.IpcamList, and the row buttons pass their
     * row position over that same list object. type is "FullTime" or "ShrinkTime", depending on
     * which button was tapped.
     */
    void switchToFileList(int position, String type, String care, String camName) {
        ((KbroActivity) cxt).putExtra("location", camName);
        ((KbroActivity) cxt).putExtra("position", position);
        ((KbroActivity) cxt).putExtra("dipsid", MyApplication.IpcamList.get(position).dipsid);
        ((KbroActivity) cxt).putExtra("continuous_rec", MyApplication.IpcamList.get(position).continuous_rec);
        ((KbroActivity) cxt).putExtra("continuous_rec_day", MyApplication.IpcamList.get(position).continuous_rec_day);
        ((KbroActivity) cxt).putExtra("BtonClick", type);
        ((KbroActivity) cxt).putExtra("care", care);
        if (MyApplication.IpcamList.get(position).p2p == 1)
            ((KbroActivity) cxt).startKbroActivity(VideoFileIn.class);
        else {
            ((KbroActivity) cxt).startKbroActivity(VideoFileIn.class);
        }
    }

    /**
     * Adapter over a list of cameras that keeps a view holder in each row's tag. mAppList is the
     * list object passed in, so it reflects whatever that list holds when rows are drawn.
     */
    private class VideoFile_listAdapter extends BaseAdapter {
        private LayoutInflater myInflater;

        private String[] keyString;
        private ArrayList<Ipcam> mAppList;
        private ItemView itemView;

        public VideoFile_listAdapter(ArrayList<Ipcam> appList, String[] from) {
            mAppList = appList;
            myInflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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
            // The row id is simply the position.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the holder stored in their tag; new rows inflate the layout and
            // attach a holder once.
            if (convertView != null) {
                itemView = (ItemView) convertView.getTag();
            } else {
                convertView = myInflater.inflate(R.layout.listview_videofile, null);
                itemView = new ItemView();
                itemView.Img_Content = (ImageView) convertView.findViewById(R.id.Img_Content);
                itemView.Text_Content = (TextView) convertView.findViewById(R.id.Text_Content);
                itemView.Text_Bill = (TextView) convertView.findViewById(R.id.Text_Bill);
                itemView.Bt_FullTime = (RelativeLayout) convertView.findViewById(R.id.Layout_FullTime);
                itemView.Bt_ShrinkTime = (RelativeLayout) convertView.findViewById(R.id.Layout_ShrinkTime);
                convertView.setTag(itemView);
            }

            final Ipcam appInfo = mAppList.get(position);
            if (appInfo != null) {
                final String dipsid = appInfo.dipsid;
                final String location = appInfo.location;
                final int ffw_day = appInfo.ffw_day;

                final String bill = appInfo.bill;
                // A non-empty bill replaces both buttons with the bill text shown at its natural
                // height.
                if (!bill.equals("")) {
                    LinearLayout.LayoutParams tvParams = (LinearLayout.LayoutParams) itemView.Text_Bill.getLayoutParams();
                    tvParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    itemView.Text_Bill.setLayoutParams(tvParams);
                    itemView.Text_Bill.setText(bill);
                    itemView.Bt_FullTime.setVisibility(View.GONE);
                    itemView.Bt_ShrinkTime.setVisibility(View.GONE);
                } else {
                    LinearLayout.LayoutParams tvParams = (LinearLayout.LayoutParams) itemView.Text_Bill.getLayoutParams();
                    // A height of 1 collapses the bill view instead of hiding it.
                    tvParams.height = 1;
                    itemView.Text_Bill.setLayoutParams(tvParams);
                    itemView.Text_Bill.setText(bill);
                    // A recycled row may still have hidden buttons or a listener for another
                    // camera, so visibility and listeners are set explicitly on every bind.
                    itemView.Bt_FullTime.setVisibility(View.VISIBLE);
                    itemView.Bt_FullTime.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LiveCamService.Service().setIpcam(appInfo);
                            switchToFileList(position, "FullTime", "" + appInfo.care(), location);
                        }
                    });

                    // ShrinkTime is offered only when ffw_day is above zero. Otherwise its
                    // listener is removed so a recycled row cannot open another camera's files.
                    if (ffw_day > 0) {
                        itemView.Bt_ShrinkTime.setVisibility(View.VISIBLE);
                        itemView.Bt_ShrinkTime.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LiveCamService.Service().setIpcam(appInfo);
                                switchToFileList(position, "ShrinkTime", "" + appInfo.care(), location);
                            }
                        });
                    } else {
                        itemView.Bt_ShrinkTime.setVisibility(View.GONE);
                        itemView.Bt_ShrinkTime.setOnClickListener(null);
                    }
                }
                itemView.Img_Content.setImageResource(R.drawable.item_icon072);
                itemView.Text_Content.setText(location);
            }

            return convertView;
        }

        private class ItemView {
            ImageView Img_Content;
            TextView Text_Content;
            TextView Text_Bill;
            RelativeLayout Bt_FullTime, Bt_ShrinkTime;
        }
    }

    private void init_List_VidoFile() {
        // Creates a new adapter over whatever MyApplication.IpcamList holds at call time; it is
        // called again once the fetch completes.
        VideoFile_adapter = new VideoFile_listAdapter(MyApplication.IpcamList, new String[]{"num", "dipsid", "location", "ffw_day"});
        List_VideoFile.setAdapter(VideoFile_adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_videofile, null);
        if (finish) {
            ((KbroActivity) getActivity()).startKbroActivity(Login.class, true);
            return rootView;
        }

        Log.d("Sunfox", "CamVideoFile:onCreateView");
        cxt = rootView.getContext();
        ItemLoading();

        // size - 1 < 0 holds only for an empty list: with 0 cameras it is -1, and with 1 camera it
        // is 0.
        if (MyApplication.IpcamList.size() - 1 < 0) {
            Log.d("Sunfox", "IpcamListAll:");
            ((KbroActivity) getActivity()).showProgressDialog();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // The list request runs off the UI thread after a 500 ms pause, and its
                        // callback rebinds the adapter.
                        Thread.sleep(500);
                        CamApi camApi = new CamApi(getActivity());
                        camApi.IpcamListPost(0, new Runnable() {
                            @Override
                            public void run() {
                                init_List_VidoFile();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        // The adapter is bound immediately in every case, so an empty list shows no rows until the
        // callback binds again.
        init_List_VidoFile();
        return rootView;
    }

    private void ItemLoading() {
        List_VideoFile = (ListView) rootView.findViewById(R.id.List_VideoFile);

    }

}

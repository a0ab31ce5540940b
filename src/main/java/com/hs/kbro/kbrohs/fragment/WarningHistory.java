package com.hs.kbro.kbrohs.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.selvetix.vsviewer.activity.MyApplication;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.View.TabButton;
import com.hs.kbro.kbrohs.adapter.VideoFile_listAdapter;
import com.hs.kbro.kbrohs.adapter.WarningMsg_listAdapter;
import com.hs.kbro.kbrohs.api.WarningApi;
import com.hs.kbro.kbrohs.data.Ipcam;
import com.hs.kbro.kbrohs.ui.Login;
import com.hs.kbro.kbrohs.ui.WarningHistoryVideo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Fragment listing warning messages and cameras with event recordings. Check holds the active tab:
 * "MSG2" for the AI warnings tab, "MSG" for all warnings, "VIDEO" for recordings.
 */
public class WarningHistory extends KbroFragment implements AbsListView.OnScrollListener {

    public String end_Time;
    public String start_Time;
    public ListView List_WarningHistory;
    public WarningMsg_listAdapter WarningMsg_adapter;
    public String Read;
    public int IndexNum;
    public TextView error_Text;
    WarningApi warningApi;
    TextView Text_device;
    TextView Text_Msg;
    TextView Text_Video;
    TabButton Layout_Msg;
    TabButton Layout_Video;
    TabButton Layout_Warning;
    TabButton Layout_Warning_All;
    ImageView Img_Msg;
    ImageView Img_Video;
    ListView List_Popup;
    PopupWindow Popup_Member;
    View rootView;
    /**
     * Shared by reference with WarningMsg_adapter and warningApi, so code elsewhere calls clear()
     * on it instead of assigning a new list.
     */
    ArrayList<JSONObject> Item = new ArrayList<JSONObject>();
    VideoFile_listAdapter VideoFile_adapter;
    private Calendar m_Calendar = Calendar.getInstance();
    String Check;
    ArrayList<String> DeviceList = new ArrayList<String>();
    ArrayList<HashMap<String, Object>> DeviceItem = new ArrayList<HashMap<String, Object>>();
    Context cxt;
    public ArrayList<HashMap<String, Object>> WarningListItemList = new ArrayList<HashMap<String, Object>>();
    boolean shouldRefresh = true;
    boolean isRefreshing = false;
    boolean shouldLoadData = true;
    boolean isLoadingData = false;
    /**
     * Request types for ApiRun. ApiMsg fetches from IndexNum, ApiMsgInScroll fetches from IndexNum
     * + 50, and ApiReadAll marks messages as read.
     */
    final int ApiMsg = 100;
    final int ApiMsgSimple = 110;
    final int ApiMsgInScroll = 120;
    final int ApiReadAll = 200;

    public WarningHistory() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Return early when finish is set, because onCreateView skips setting Check in that case
        // and Check.equals would throw.
        if (finish)
            return;
        ((KbroActivity) getActivity()).getKbroTitle().setTitle(false, true, true, true);
        ((KbroActivity) getActivity()).getKbroTitle().setText(R.string.WarningHistoryTitle);
        // Rebuild the recordings list on return so it matches the current MyApplication.IpcamList.
        if (Check.equals("VIDEO"))
            WarningVideo_listinset();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clear the recordings list so the next onCreateView starts from an empty list.
        if (WarningListItemList != null) {
            Log.d("HsuDemo", "ClearItem");
            WarningListItemList.clear();
        }
    }

    /** 今天, 作為查詢的結束日期; m_Calendar 會被搜尋的日期改過 */
    static String today() {
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so March (2) becomes "3". Fields are not zero-padded:
        // month 3, day 5 gives "-3-5", unlike the dialog's yyyy-MM-dd.
        return today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class may return a view it already holds. The layout is inflated only when it
        // returns null.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_warninghistory, null);
        // Send the user to Login and skip all setup below, including Check, the adapters and the
        // listeners.
        if (finish) {
            ((KbroActivity) getActivity()).startKbroActivity(Login.class, true);
            return rootView;
        }
        cxt = rootView.getContext();
        // Must run before the AI_func branch below, which uses Layout_Warning and
        // Layout_Warning_All.
        ItemLoading();
        // The earliest start date plus today's end date with an empty Read filter means the whole
        // history, read and unread.
        start_Time = "1900-01-01";
        end_Time = today();
        Read = "";
        IndexNum = 0;
        // Assign the new list before building the adapter and WarningApi, so that all three share
        // the same list.
        Item = new ArrayList<JSONObject>();
        WarningMsg_adapter = new WarningMsg_listAdapter(cxt, Item);
        warningApi = new WarningApi(getActivity(), this, Item);
        // With AI_func == 1, the two sub-tabs are shown and the AI warnings tab ("MSG2") is
        // selected first. Otherwise only "MSG" is used.
        if (MyApplication.Operater.AI_func == 1) {
            Check = "MSG2";
            Layout_Warning.setVisibility(View.VISIBLE);
            Layout_Warning_All.setVisibility(View.VISIBLE);
        } else {
            Check = "MSG";
            Layout_Warning.setVisibility(View.GONE);
            Layout_Warning_All.setVisibility(View.GONE);
        }
        ((KbroActivity) getActivity()).showProgressDialog();
        new Thread(new ApiRun(ApiMsg)).start();
        ((KbroActivity) getActivity()).getKbroTitle().setCheck(MyApplication.WarningNum!=0? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new ApiRun(ApiReadAll, v)).start();
            }
        }:null) ;
        ((KbroActivity) getActivity()).getKbroTitle().setOnClickListener(new View.OnClickListener() {
            Button Start_Time;
            Button End_Time;
            String read_num = "";

            // Both pickers open on m_Calendar and write to it. The end picker therefore opens on
            // whatever date the start picker last set.
            private View.OnClickListener TimeListner = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    switch (v.getId()) {

                        case R.id.Start_Time:
                            // 產生一個DatePickerDialog物件，並在DateSet事件中顯示日期
                            DatePickerDialog datePickerDialog =
                                    new DatePickerDialog(cxt, new DatePickerDialog.OnDateSetListener() {
                                        public void onDateSet(DatePicker view, int year,
                                                              int month, int day) {
                                            // 呼叫文字標籤的setText()來顯示日期
                                            m_Calendar.set(Calendar.YEAR, year);
                                            m_Calendar.set(Calendar.MONTH, month);
                                            m_Calendar.set(Calendar.DAY_OF_MONTH, day);
                                            // A fixed locale keeps the "yyyy-MM-dd" text the same
                                            // whatever the device language.
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
                                            Start_Time.setText(sdf.format(m_Calendar.getTime()));
                                        }
                                    },
                                            m_Calendar.get(Calendar.YEAR), // 年
                                            m_Calendar.get(Calendar.MONTH), // 月
                                            m_Calendar.get(Calendar.DAY_OF_MONTH) // 日
                                    );
                            datePickerDialog.show();

                            break;
                        case R.id.End_Time:
                            DatePickerDialog datePickerDialog2 =
                                    new DatePickerDialog(cxt, new DatePickerDialog.OnDateSetListener() {

                                        boolean mFired = false;

                                        public void onDateSet(DatePicker view, int year,
                                                              int month, int day) {
                                            // 呼叫文字標籤的setText()來顯示日期
                                            m_Calendar.set(Calendar.YEAR, year);
                                            m_Calendar.set(Calendar.MONTH, month);
                                            m_Calendar.set(Calendar.DAY_OF_MONTH, day);
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
                                            End_Time.setText(sdf.format(m_Calendar.getTime()));
                                        }
                                    },
                                            m_Calendar.get(Calendar.YEAR), // 年
                                            m_Calendar.get(Calendar.MONTH), // 月
                                            m_Calendar.get(Calendar.DAY_OF_MONTH) // 日
                                    );
                            datePickerDialog2.show();
                            break;
                    }
                }
            };

            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(cxt, R.style.MyDialog);
                dialog.setContentView(R.layout.dialog_warning_search);
                dialog.setCanceledOnTouchOutside(false);
                Window window = dialog.getWindow();
                window.setGravity(Gravity.CENTER);
                window.setWindowAnimations(R.style.DialogStyle);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dialog.show();
                final RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.Layout_Read);
                final TextView Text_Read = (TextView) dialog.findViewById(R.id.Text_Read);
                Start_Time = (Button) dialog.findViewById(R.id.Start_Time);
                End_Time = (Button) dialog.findViewById(R.id.End_Time);
                Button yesButton = (Button) dialog.findViewById(R.id.Bt_YES);
                Button cancelButton = (Button) dialog.findViewById(R.id.Bt_Cancel);
                layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(cxt, v);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.menu_warningread, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.WarningHistoryNoRead:
                                        Text_Read.setText(R.string.WarningHistoryNoRead);
                                        break;    //未讀
                                    case R.id.WarningHistoryRead:
                                        Text_Read.setText(R.string.WarningHistoryRead);
                                        break;    //已讀
                                    case R.id.WarningHistoryReadaAll:
                                        Text_Read.setText(R.string.WarningHistoryReadaAll);
                                        break;    //全部己讀
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });
                yesButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Reset the offset and empty the list before the request, so search
                        // results replace the current rows instead of being appended to them.
                        dialog.dismiss();
                        IndexNum = 0;
                        List_WarningHistory.setSelection(0);
                        Item.clear();
                        ((KbroActivity) getActivity()).showProgressDialog();
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // Skip this request if another one is still loading.
                                    if (isLoadingData)
                                        return;
                                    isLoadingData = true;
                                    Thread.sleep(100);
                                            // "1" filters read messages, "0" unread ones, and ""
                                            // (any other choice, including read-all) sends no read
                                            // filter.
                                            if (Text_Read.getText().toString().equals(getString(R.string.WarningHistoryRead))) {
                                                read_num = "1";
                                            } else if (Text_Read.getText().toString().equals(getString(R.string.WarningHistoryNoRead))) {
                                                read_num = "0";
                                            } else {
                                                read_num = "";
                                            }
                                    // Only this request uses the dialog's dates and read filter.
                                    // Later scroll pages use the start_Time, end_Time and Read
                                    // fields, which this dialog does not update.
                                    if (Check.equals("MSG"))
                                        warningApi.MsgPost(IndexNum, Start_Time.getText().toString(),
                                                End_Time.getText().toString(), read_num, "0");
                                    else
                                        warningApi.MsgPost(IndexNum, Start_Time.getText().toString(),
                                                End_Time.getText().toString(), read_num, "1");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Cleared after the catch as well, so a failed request does not
                                // block later loads.
                                isLoadingData = false;
                            }
                        }).start();
                    }
                });
                Start_Time.setOnClickListener(TimeListner);
                End_Time.setOnClickListener(TimeListner);
            }
        });

        // AI warnings tab. The request sends "1" as the last MsgPost argument.
        Layout_Warning.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Layout_Warning.setImageClick();
                Layout_Warning_All.setImageUnClick();
                ((KbroActivity) getActivity()).getKbroTitle().setTitle(false, true, true, true);
                List_WarningHistory.setDividerHeight(0);
                Check = "MSG2";
                IndexNum = 0;
                Item.clear();
                WarningMsg_listinset();
                // Replace any recordings click handler. Otherwise a tap on a message row would
                // index into WarningListItemList.
                List_WarningHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int arg2, long arg3) {
                    }
                });
            }
        });
        // All warnings tab. The request sends "0" as the last MsgPost argument.
        Layout_Warning_All.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Layout_Warning.setImageUnClick();
                Layout_Warning_All.setImageClick();
                ((KbroActivity) getActivity()).getKbroTitle().setTitle(false, true, true, true);
                List_WarningHistory.setDividerHeight(0);
                Check = "MSG";
                IndexNum = 0;
                Item.clear();
                WarningMsg_listinset();
                List_WarningHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int arg2, long arg3) {
                    }
                });
            }
        });
        Layout_Msg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((KbroActivity) getActivity()).getKbroTitle().setTitle(false, true, true, true);
                List_WarningHistory.setDividerHeight(0);
                Layout_Msg.setImageClick();
                Layout_Video.setImageUnClick();
                // Switching back to messages drops any earlier date range and goes back to the
                // full history.
                start_Time = "1900-01-01";
                end_Time = today();

                if (MyApplication.Operater.AI_func == 1) {
                    Check = "MSG2";
                    Layout_Warning.setVisibility(View.VISIBLE);
                    Layout_Warning_All.setVisibility(View.VISIBLE);
                    Layout_Warning.setImageClick();
                    Layout_Warning_All.setImageUnClick();
                } else {
                    ((KbroActivity) getActivity()).getKbroTitle().setTitle(false, true, true, true);
                    List_WarningHistory.setDividerHeight(0);
                    Check = "MSG";
                }
                IndexNum = 0;
                Item.clear();
                WarningMsg_listinset();
                List_WarningHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int arg2, long arg3) {
                    }
                });
            }
        });
        Layout_Video.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("HsuDemo", "VideoClick");
                ((KbroActivity) getActivity()).getKbroTitle().setTitle(false, true, false, false);
                // A 1 px divider is used for the recordings list and none for the messages list.
                List_WarningHistory.setDividerHeight(1);
                Check = "VIDEO";
                Layout_Msg.setImageUnClick();
                Layout_Video.setImageClick();
                Layout_Warning_All.setImageUnClick();
                Layout_Warning.setImageUnClick();
                // The AI and all-warnings sub-tabs apply only to messages, so they are hidden
                // here.
                Layout_Warning_All.setVisibility(View.GONE);
                Layout_Warning.setVisibility(View.GONE);
                WarningVideo_listinset();
                // The position indexes WarningListItemList, which is the list given to
                // VideoFile_adapter. Each entry carries the keys "dipsid", "location" and
                // "event_rec".
                List_WarningHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        ((KbroActivity) cxt).putExtra("dipsid", WarningListItemList.get(position).get("dipsid").toString());
                        ((KbroActivity) cxt).putExtra("TITLE", WarningListItemList.get(position).get("location").toString());
                        ((KbroActivity) cxt).putExtra("event_rec", WarningListItemList.get(position).get("event_rec").toString());
                        ((KbroActivity) cxt).startKbroActivity(WarningHistoryVideo.class);
                    }
                });


            }
        });


        WarningMsg_listinset();

        return rootView;
    }

    private void ItemLoading() {
        Layout_Msg = (TabButton) rootView.findViewById(R.id.Layout_Msg);
        Layout_Msg.setImageClick();
        Layout_Video = (TabButton) rootView.findViewById(R.id.Layout_Video);
        Img_Msg = Layout_Msg.getImg();
        Img_Video = Layout_Video.getImg();
        Text_Msg = Layout_Msg.getText();
        Text_Video = Layout_Video.getText();
        Layout_Warning = (TabButton) rootView.findViewById(R.id.Layout_Warning);
        Layout_Warning_All = (TabButton) rootView.findViewById(R.id.Layout_Warning_All);
        Layout_Warning.setImageClick();
        List_WarningHistory = (ListView) rootView.findViewById(R.id.List_WarningHistory);
        error_Text = (TextView) rootView.findViewById(R.id.error_Text);
    }


    /**
     * Shows the message list from the start and fetches the first page. The fetch is skipped while
     * another request is loading.
     */
    private void WarningMsg_listinset() {
        ((KbroActivity) getActivity()).showProgressDialog();
        List_WarningHistory.setAdapter(WarningMsg_adapter);
        // The scroll callbacks below load further pages, but only for the message tabs.
        List_WarningHistory.setOnScrollListener(this);
        List_WarningHistory.setSelection(0);
        if (!isLoadingData)
            new Thread(new ApiRun(ApiMsg)).start();
    }


    /**
     * Lists only cameras whose event_rec is non-zero. The list is cleared first, so repeated calls
     * do not add duplicates.
     */
    private void WarningVideo_listinset() {
        if (WarningListItemList != null) {
            Log.d("HsuDemo", "Clear");
            WarningListItemList.clear();
        }
        for (int i = 0; i < MyApplication.IpcamList.size(); i++) {
            Ipcam ipcam = MyApplication.IpcamList.get(i);
            if (ipcam.event_rec!=0) {
                Log.d("HsuDemo", ipcam.name()+":"+ipcam.event_rec);
                Log.d("Rainboygg","WarningVideo_listinset:"+i);
                HashMap<String, Object> map = new HashMap<>();
                map.put("dipsid", ipcam.dipsid);
                map.put("location", ipcam.location);
                map.put("event_rec", ipcam.event_rec);
                WarningListItemList.add(map);
            }else{
                Log.d("HsuDemo", ipcam.name()+":"+ipcam.event_rec+". skip");
            }
        }
        VideoFile_adapter = new VideoFile_listAdapter(getActivity(), WarningListItemList, new String[]{
                "num", "dipsid", "location",});
        List_WarningHistory.setAdapter(VideoFile_adapter);
        List_WarningHistory.setVisibility(View.VISIBLE);

        // The empty-list message is set only when no camera has recordings.
        if (WarningListItemList.size() == 0) {
            error_Text.setText("查無錄影檔案");
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Load the next page only once scrolling stops with the last row visible (see onScroll),
        // and only on a message tab.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (shouldLoadData) {
                if (!isLoadingData) {
                    if (Check.equals("MSG") || Check.equals("MSG2")) {
                        // Set on the UI thread before the worker starts, so that a second idle
                        // event cannot start another load.
                        isLoadingData = true;
                        ((KbroActivity) getActivity()).showProgressDialog();
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(100);
                                    if (Check.equals("MSG"))
                                        warningApi.MsgPost(IndexNum + 50, start_Time, end_Time, Read, "0");
                                    else
                                        warningApi.MsgPost(IndexNum + 50, start_Time, end_Time, Read, "1");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                isLoadingData = false;
                            }
                        }).start();
                    }
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        shouldRefresh = false;
        shouldLoadData = false;
        // Example: first row 40 with 10 rows visible gives 50. With 50 rows in total, the end of
        // the list is reached and shouldLoadData becomes true. An empty list (0 + 0 == 0) also
        // counts as reached.
        int lastVisiblePosition = firstVisibleItem + visibleItemCount;
        if (lastVisiblePosition == totalItemCount) {
            shouldLoadData = true;
        }
    }

    /**
     * Worker for list and read-all requests. A request is dropped if another one is still loading.
     */
    class ApiRun implements Runnable {
        int type;
        View buttom;

        ApiRun(int type) {
            this.type = type;
        }

        /**
         * buttom is the view that was clicked. It is passed to CheckPost for read-all requests.
         */
        ApiRun(int type, View buttom) {
            this.type = type;
            this.buttom = buttom;
        }

        @Override
        public void run() {
            if (isLoadingData)
                return;
            isLoadingData = true;
            try {
                // Waits 100 ms before sending the request.
                Thread.sleep(100);

                switch (type) {
                    case ApiMsg:
                    case ApiMsgInScroll:
                        // "MSG" sends "0" as the last MsgPost argument and "MSG2" sends "1".
                        if (Check.equals("MSG")) {
                            if (type == ApiMsgInScroll)
                                warningApi.MsgPost(IndexNum + 50, start_Time, end_Time, Read, "0");
                            else
                                warningApi.MsgPost(IndexNum, start_Time, end_Time, Read, "0");
                        } else {
                            if (type == ApiMsgInScroll)
                                warningApi.MsgPost(IndexNum + 50, start_Time, end_Time, Read, "1");
                            else
                                warningApi.MsgPost(IndexNum, start_Time, end_Time, Read, "1");
                        }
                        break;
                    // Other type values do nothing, but they still set and clear isLoadingData.
                    case ApiReadAll:
                        warningApi.CheckPost(buttom);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            isLoadingData = false;
        }

    }

    public static int indexForSongName(String songName) {
        ArrayList<Ipcam> devices = MyApplication.IpcamList;
        for (int i = 0; i < devices.size(); i++) {
            Ipcam info = devices.get(i);
        }
        return -1;
    }
}

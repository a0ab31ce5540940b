/*
 * Lists security alerts for one device, fetched page by page from the gateway's hs_app.php
 * endpoint, with a search dialog that filters by date range and read state. onCreate loads the
 * first page for everything up to today. The search dialog's confirm button resets paging and
 * reloads with the chosen filter. MsgPost runs on worker threads and posts a form-encoded request
 * carrying an index and a page size of 50; on success it remembers the filter and appends the
 * results to Item on the UI thread. Stopping a scroll at the end of the list advances IndexNum by
 * 50 and requests the next page with the remembered filter.
 */
package com.hs.kbro.kbrohs.ui;

import com.hs.kbro.kbrohs.BuildConfig;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.adapter.WarningMsg_listAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityService_Content extends KbroActivity implements ListView.OnScrollListener {

    TextView Text_Title;
    Button Bt_Back, Bt_Search;
    ListView List_SecurityService_content;
    /**
     * dipsid and Title come from the launching Intent; start_Time, end_Time and Read hold the
     * filter of the last successful request, and scroll paging reuses them.
     */
    String dipsid, Title, Read, start_Time, end_Time;
    /**
     * Offset of the current page in steps of 50; while it is 0, the next successful response
     * replaces the list instead of appending to it.
     */
    int IndexNum;
    /**
     * Backing list of the adapter; it is replaced when a new search starts, and new alerts are
     * appended to it only on the UI thread.
     */
    ArrayList<JSONObject> Item = new ArrayList<JSONObject>();
    WarningMsg_listAdapter WarningMsg_adapter;
    /**
     * Shared by the default end date and both date pickers, so each picker opens on the last date
     * picked in either one.
     */
    private Calendar m_Calendar = Calendar.getInstance();
    boolean shouldRefresh = true;//是否上拉刷新
    boolean isRefreshing = false;//是否正在刷新..
    boolean shouldLoadData = true;//是否下拉載入
    boolean isLoadingData = false;//是否正在載入

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_security_service_content);
        Intent intent = getIntent();
        this.dipsid = intent.getStringExtra("dipsid");
        this.Title = intent.getStringExtra("TITLE");
        ItemLoading();
        Text_Title.setText(Title);
        // The default range runs from a fixed early start to today. Calendar months are
        // zero-based, hence the +1, and neither month nor day is zero-padded, so the fifth day of
        // the third month gives ...-3-5, while picked dates use yyyy-MM-dd.
        start_Time = "1900-01-01";
        end_Time = m_Calendar.get(Calendar.YEAR) + "-" + (m_Calendar.get(Calendar.MONTH) + 1)
                + "-" + m_Calendar.get(Calendar.DAY_OF_MONTH);
        Read = "";
        IndexNum = 0;
        showProgressDialog();
        // MsgPost blocks on HTTP I/O, so the first page is fetched on a worker thread after the
        // progress dialog is shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    Thread.sleep(100);
                    MsgPost(start_Time, end_Time, Read);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        Bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bt_Search.setOnClickListener(new View.OnClickListener() {
            Button Start_Time, End_Time;
            // Read filter sent with a search: "1" for read, "0" for unread, empty for all; it is
            // kept on the listener so the worker thread can set it.
            String read_num = "";

            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(SecurityService_Content.this, R.style.MyDialog);
                dialog.setContentView(R.layout.dialog_secuity_search);
                dialog.setCanceledOnTouchOutside(false);
                Window window = dialog.getWindow();
                window.setGravity(Gravity.CENTER);
                window.setWindowAnimations(R.style.DialogStyle);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dialog.show();
                RelativeLayout Layout_Read = (RelativeLayout) dialog.findViewById(R.id.Layout_Read);
                final TextView Text_Read = (TextView) dialog.findViewById(R.id.Text_Read);
                Start_Time = (Button) dialog.findViewById(R.id.Start_Time);
                End_Time = (Button) dialog.findViewById(R.id.End_Time);
                Button Bt_YES = (Button) dialog.findViewById(R.id.Bt_YES),
                        Bt_Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);


                // Picking an entry only changes the label; the label text is mapped to a filter
                // code when the search is confirmed.
                Layout_Read.setOnClickListener(new View.OnClickListener() {//無讀取/已讀取
                    @Override
                    public void onClick(View v) {
                        final PopupMenu popup = new PopupMenu(SecurityService_Content.this, v);
                        popup.getMenuInflater().inflate(R.menu.menu_warningread, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.WarningHistoryNoRead:
                                        Text_Read.setText(R.string.WarningHistoryNoRead);
                                        break;
                                    case R.id.WarningHistoryRead:
                                        Text_Read.setText(R.string.WarningHistoryRead);
                                        break;
                                    case R.id.WarningHistoryReadaAll:
                                        Text_Read.setText(R.string.WarningHistoryReadaAll);
                                        break;
                                    default:
                                        break;
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }
                });

                Bt_Cancel.setOnClickListener(new View.OnClickListener() {//取消
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                Bt_YES.setOnClickListener(new View.OnClickListener() {//確認
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Resetting IndexNum makes MsgPost drop the current list and build a new
                        // adapter instead of appending.
                        IndexNum = 0;
                        showProgressDialog();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Looper.prepare();
                                    Thread.sleep(100);
                                            // The label is matched against the string resources,
                                            // and the "all" entry or any other text leaves the
                                            // filter empty; for example, choosing the unread entry
                                            // sends read=0.
                                            if (Text_Read.getText().toString().equals(getString(R.string.WarningHistoryRead))) {
                                                read_num = "1";
                                            } else if (Text_Read.getText().toString().equals(getString(R.string.WarningHistoryNoRead))) {
                                                read_num = "0";
                                            } else {
                                                read_num = "";
                                            }
                                    // Dates are taken from the button labels as shown, so once
                                    // picked they are sent in yyyy-MM-dd form.
                                    MsgPost(Start_Time.getText().toString(), End_Time.getText().toString(), read_num);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                });

                // One listener serves both date buttons and tells them apart by view id; each
                // picker writes into m_Calendar and then formats it into its own button.
                View.OnClickListener TimeListner = new View.OnClickListener() {
                    public void onClick(View vTime) {
                        switch (vTime.getId()) {
                            case R.id.Start_Time:
                                DatePickerDialog StartDate = new DatePickerDialog(SecurityService_Content.this,
                                        new DatePickerDialog.OnDateSetListener() {
                                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                                m_Calendar.set(Calendar.YEAR, year);
                                                m_Calendar.set(Calendar.MONTH, monthOfYear);
                                                m_Calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                                SimpleDateFormat dateFormatter = new SimpleDateFormat(
                                                        "yyyy-MM-dd", Locale.TAIWAN);
                                                Start_Time.setText(dateFormatter.format(m_Calendar.getTime()));

                                            }
                                        }
                                        , m_Calendar.get(Calendar.YEAR)
                                        , m_Calendar.get(Calendar.MONTH)
                                        , m_Calendar.get(Calendar.DAY_OF_MONTH));
                                StartDate.show();
                                break;
                            case R.id.End_Time:
                                DatePickerDialog EndDate = new DatePickerDialog(SecurityService_Content.this,
                                        new DatePickerDialog.OnDateSetListener() {
                                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                                m_Calendar.set(Calendar.YEAR, year);
                                                m_Calendar.set(Calendar.MONTH, monthOfYear);
                                                m_Calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                                SimpleDateFormat dateFormatter = new SimpleDateFormat(
                                                        "yyyy-MM-dd", Locale.TAIWAN);
                                                End_Time.setText(dateFormatter.format(m_Calendar.getTime()));
                                            }
                                        }
                                        , m_Calendar.get(Calendar.YEAR)
                                        , m_Calendar.get(Calendar.MONTH)
                                        , m_Calendar.get(Calendar.DAY_OF_MONTH));
                                EndDate.show();
                                break;
                        }
                    }

                };
                Start_Time.setOnClickListener(TimeListner);
                End_Time.setOnClickListener(TimeListner);
            }
        });

    }

    private void ItemLoading() {
        Text_Title = (TextView) findViewById(R.id.Text_Title);
        Bt_Back = (Button) findViewById(R.id.Bt_Back);
        Bt_Search = (Button) findViewById(R.id.Bt_Search);
        List_SecurityService_content = (ListView) findViewById(R.id.List_SecurityService_content);
    }

    /**
     * Fetches one page of alerts and updates the list; it does blocking I/O and must be called off
     * the main thread. The request index is IndexNum for the first page and IndexNum + 1 after
     * that, so IndexNum 50 sends index=51 with amount=50.
     */
    private void MsgPost(String start_time, String end_time, String read) {
        HttpURLConnection conn = null;
        int index = IndexNum;
        if (IndexNum > 0) index = index + 1;
        try {//開啟連線
            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
            conn = (HttpURLConnection) url.openConnection();
            //設置連接方式
            conn.setRequestMethod("POST");
            //設置連接逾時時間
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            //需要輸出
            conn.setDoOutput(true);
            //設置輸出的內容
            String str = "func=get_alert_list&auth_key=" + Tool.SettingString(SecurityService_Content.this, "USER", "auth_key") + "&date1=" + start_time + "&date2=" + end_time + "&dipsid=" + dipsid + "&read=" + read + "&index=" + index + "&amount=50";
            OutputStream os = conn.getOutputStream();
            os.write(str.getBytes());
            os.flush();
            os.close();
            // 讀取回傳內容
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        conn.getInputStream(), "UTF-8"));
                // Only the first line of the response is parsed, so the JSON reply must arrive on
                // one line.
                String res = in.readLine();
                JSONObject security_json = new JSONObject(res);
                if (security_json.getString("status").equals("OK")) {
                    // The list field is read as a string and then parsed into an array.
                    JSONArray Security_list = new JSONArray(security_json.getString("list"));
                    int num = Security_list.length();
                    // The filter is stored only after the server accepts it, so a failed search
                    // leaves scroll paging on the previous filter.
                    start_Time = start_time;
                    end_Time = end_time;
                    Read = read;
                    // For a first page, a fresh list and adapter are made. The adapter is attached
                    // through runOnUiThread, and because the append below is posted later from the
                    // same thread, the adapter is attached before items are added.
                    if (IndexNum == 0) {
                        Item = new ArrayList<>();
                        WarningMsg_adapter = new WarningMsg_listAdapter(this, Item);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                List_SecurityService_content.setAdapter(WarningMsg_adapter);
                                List_SecurityService_content.setOnScrollListener(SecurityService_Content.this);
                            }
                        });
                    }
                    // Alerts are collected on the worker thread and handed to the UI thread in one
                    // batch, so the adapter's list is appended to only on the main thread.
                    final ArrayList<JSONObject> got = new ArrayList<>();
                    for (int i = 0; i < num; i++) {
                        JSONObject alert = Security_list.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("time", alert.getString("time"));
                        map.put("content", alert.getString("content"));
                        map.put("read", alert.getString("read"));
                        got.add(alert);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Item.addAll(got); // 列表在主執行緒變更
                            WarningMsg_adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // A status other than OK passes the server's msg text to ToolDialogRunner.
                    new ToolDialogRunner(security_json.getString("msg")).done();
                }
            } else {
                new ToolDialogRunner(Tool.SettingString(SecurityService_Content.this, "ERROR", "H101")).done();
            }
        } catch (SocketTimeoutException server_err) {
            new ToolDialogRunner(Tool.SettingString(SecurityService_Content.this, "ERROR", "H111")).done();
        } catch (Exception err) {
            new ToolDialogRunner(Tool.SettingString(SecurityService_Content.this, "ERROR", "H101")).done();
            err.printStackTrace();
        } finally {
            // The progress dialog is closed here only when a connection object was created.
            if (conn != null) {
                closeProgressDialog();
                conn.disconnect();
            }
        }

    }

    /**
     * Requests the next page when scrolling stops while the last row is visible; IndexNum moves
     * ahead by 50 before the request, for example from 0 to 50.
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && shouldLoadData && !isLoadingData) {
            IndexNum = IndexNum + 50;
            showProgressDialog();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                        MsgPost(start_Time, end_Time, Read);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Recomputes on each scroll whether the last row is visible. For example, first row 45 plus 5
     * visible rows equals a total of 50, so loading is allowed; an empty list (0 + 0 == 0) also
     * counts as at the end.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        shouldLoadData = false;
        shouldRefresh = false;
        if (firstVisibleItem + visibleItemCount == totalItemCount) shouldLoadData = true;
    }

}

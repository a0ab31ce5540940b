/*
 * Shows the event recordings of one device in a list. onCreate reads dipsid, TITLE and event_rec
 * from the launching Intent and binds the views. It then starts a worker thread that POSTs a
 * request to the gateway for up to 100 event recordings at the current date and hour. VideoPost
 * parses the JSON reply into the shared static Item list, then switches to the UI thread to show
 * Layout_NoUse when the list is empty and to install a WarningVideo_listAdapter. Server or network
 * failures go to a ToolDialogRunner, and the progress dialog opened in onCreate is closed in
 * VideoPost's finally block.
 */
package com.hs.kbro.kbrohs.ui;

import com.hs.kbro.kbrohs.BuildConfig;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.adapter.WarningVideo_listAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WarningHistoryVideo extends KbroActivity {

    ListView List_WarningHistoryVideo;
    RelativeLayout Layout_NoUse;
    WarningVideo_listAdapter WarningVideo_adapter;

    /**
     * Static, so it is shared by every instance of this activity. Each successful response assigns
     * a new list here instead of clearing the old one, and that new list is what the adapter
     * receives.
     */
    public static ArrayList<HashMap<String, Object>> Item = new ArrayList<HashMap<String, Object>>();

    /**
     * Set from the Intent extras in onCreate. dipsid is sent in the request and also copied into
     * every row map.
     */
    String dipsid, Title, event_rec;
    Button Bt_Back, Bt_Search;
    TextView Text_Title;

    String Start_date = "";
    String Start_hour = "";

    private Calendar m_Calendar = Calendar.getInstance();

    /**
     * ItemLoading has to run before the title text and the click listeners are set, because those
     * view fields stay null until findViewById fills them. The request runs on its own thread
     * because Android does not allow network I/O on the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 全屏顯示
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_warning_history_video);

        //Intent 接收
        Intent intent = getIntent();
        Log.d("HsuWarningVideoList", "dipsid:" + dipsid + "; Title:" + Title + "; event_rec:" + event_rec);
        dipsid = intent.getStringExtra("dipsid");
        Title = intent.getStringExtra("TITLE");
        event_rec = intent.getStringExtra("event_rec");

        // 呼叫ItemLoading
        ItemLoading();

        //TItle塞回來
        Text_Title.setText("\u4e8b\u4ef6\u9304\u5f71_" + Title);
        //設定搜尋時段為現在時間 (minus_day = 0)
        int minus_day = 0;
        // The date is formatted as year-month-day and the hour as a two-digit 24-hour value, for
        // example 09 at 9 a.m. The server request takes them as two separate fields.
        SimpleDateFormat dateDF = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat hourDF = new SimpleDateFormat("HH");
        Date tdt = new Date();
        Calendar now = Calendar.getInstance();
        now.setTime(tdt);
        // minus_day is 0, so this add leaves the time unchanged and the request uses the current
        // time.
        now.add(Calendar.HOUR, minus_day);
        tdt = now.getTime();
        // A final copy is needed so the anonymous Runnable below can capture it.
        final Date finalTdt = tdt;
        // The dialog is closed by VideoPost's finally block, not here.
        showProgressDialog();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1);
                    //  執行Post
                    VideoPost(dateDF.format(finalTdt), hourDF.format(finalTdt));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // 返回
        Bt_Back.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        List_WarningHistoryVideo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
            }
        });

    }

    //初始化
    private void ItemLoading() {

        Text_Title = (TextView) findViewById(R.id.Text_Title);

        Bt_Back = (Button) findViewById(R.id.Bt_Back);

        Layout_NoUse = (RelativeLayout) findViewById(R.id.Layout_NoUse);
        // Stays hidden until a successful response turns out to hold no entries.
        Layout_NoUse.setVisibility(View.INVISIBLE);

        List_WarningHistoryVideo = (ListView) findViewById(R.id.List_WarningHistoryVideo);

    }

    //  執行與 API Post 格式
    private void VideoPost(String date, String hour) {
        // Runs on the worker thread started in onCreate. It writes a form-style POST body, reads
        // the reply and publishes the result back on the UI thread.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/app.php");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setDoOutput(true);
            // auth_key comes from the stored USER settings. type, index and amount are fixed, so
            // at most the first 100 event entries for that date and hour are requested.
            String postContect = "func=get_recording_filelist"
                    + "&auth_key=" + Tool.SettingString(WarningHistoryVideo.this, "USER", "auth_key")
                    + "&dipsid=" + dipsid
                    + "&type=event&index=0&amount=100"
                    + "&date=" + date
                    + "&hour=" + hour;
            //將資料寫入OutputStream中
            OutputStream os = conn.getOutputStream();

            os.write(postContect.getBytes());
            os.flush();
            os.close();
            // This call sends the request and blocks for the status. Any status other than 200
            // shows the H101 error text.
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                //取得資料
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"));
                // Only the first line of the body is read, so the whole JSON reply is expected on
                // a single line.
                final String returnString = reader.readLine();

                JSONObject History_obj = new JSONObject(returnString);
                final String History_status = History_obj.getString("status");
                // Any status other than OK shows the server's msg text instead of a list.
                if (History_status.equals("OK")) {
                    JSONArray History_arr = new JSONArray(History_obj.getString("list"));
                    final int count = History_arr.length();
                    // The rows are built on this worker thread. The adapter only receives them
                    // later, inside runOnUiThread.
                    Item = new ArrayList<HashMap<String, Object>>();
                    for (int i = 0; i < count; i++) {
                        JSONObject History_objIn = History_arr.getJSONObject(i);
                        Log.d("HsuHistory", "HistoryData:" + History_objIn.toString());
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        // Every entry must carry all five keys. getString throws JSONException
                        // when a key is absent, which stops the loop and lands in the generic
                        // catch that shows H101.
                        map.put("time", History_objIn.getString("time"));
                        map.put("mp4_url", History_objIn.getString("mp4_url"));
                        map.put("jpg_url", History_objIn.getString("jpg_url"));
                        map.put("gif_url", History_objIn.getString("gif_url"));
                        map.put("dipsid", dipsid);
                        map.put("memo", History_objIn.getString("memo"));
                        Item.add(map);
                    }

                    // View changes must run on the main thread, so visibility and the adapter are
                    // set inside runOnUiThread. With count 0 the no-data layout becomes visible
                    // and the list gets an empty adapter.
                    WarningHistoryVideo.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (event_rec.equals("0")) {
                                if (count == 0) {
                                    Layout_NoUse.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (count == 0) {
                                    Layout_NoUse.setVisibility(View.VISIBLE);
                                }
                            }
                            // The string array lists the row map keys handed to the adapter
                            // alongside Item.
                            WarningVideo_adapter = new WarningVideo_listAdapter(WarningHistoryVideo.this, Title, Item, new String[]{"time", "mp4_url", "jpg_url", "dipsid", "memo", "gif_url"});
                            List_WarningHistoryVideo.setAdapter(WarningVideo_adapter);
                        }
                    });

                } else {
                    new ToolDialogRunner(History_obj.getString("msg")).done();
                }

            } else {
                new ToolDialogRunner(Tool.SettingString(WarningHistoryVideo.this, "ERROR", "H101")).done();
            }
        } catch (SocketTimeoutException e) {
            new ToolDialogRunner(Tool.SettingString(WarningHistoryVideo.this, "ERROR", "H111")).done();
        } catch (final Exception e) {
            new ToolDialogRunner(Tool.SettingString(WarningHistoryVideo.this, "ERROR", "H101")).done();
            e.printStackTrace();
        } finally {
            // Once a connection object exists, this runs after success and after each error path.
            // It closes the dialog from onCreate and releases the connection.
            if (conn != null) {
                closeProgressDialog();
                conn.disconnect();
            }
        }
    }

}

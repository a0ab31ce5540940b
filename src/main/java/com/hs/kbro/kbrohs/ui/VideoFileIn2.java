/*
 * Lists recorded video files for one camera, identified by the dipsid extra, by posting
 * get_recording_filelist requests to the gateway and showing the replies in a ListView. The
 * BtonClick extra picks the mode: "ShrinkTime" asks for type=ffw entries and draws them with
 * ShrinkTime_VideoFileIn_listAdapter, and any other value asks for type=continuous entries one
 * hour at a time and draws them with VideoFileIn_listAdapter. VideoPost runs on worker threads,
 * parses the JSON reply and hands list changes to the UI thread. Both adapters read the static
 * FileItem list directly, so whatever FileItem holds when notifyDataSetChanged runs is what is
 * drawn. In continuous mode end_Calendar walks backwards one hour per load; the search dialog,
 * pull-to-refresh and scrolling to the bottom each start a VideoPost, and tapping a row plays its
 * mp4_url or first fetches one through VideoUrlPost.
 */
package com.hs.kbro.kbrohs.ui;

import com.hs.kbro.kbrohs.BuildConfig;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.Informations.Informations;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.api.ApiErrorPresent;
import com.hs.kbro.kbrohs.data.CamVideoFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoFileIn2 extends KbroActivity implements
        AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Static, so it outlives this activity and is shared by both adapters; onDestroy clears it,
     * and a continuous reload with check 0 replaces it with a new list, while ShrinkTime loads
     * only append to it.
     */
    public static ArrayList<CamVideoFile> FileItem = new ArrayList<CamVideoFile>();
    /**
     * Points at whichever adapter is currently attached to List_VideoFileIn; VideoPost uses it for
     * the empty-list check and notifyDataSetChanged, and stays null until the first adapter is
     * built.
     */
    BaseAdapter listAdapter;
    ShrinkTime_VideoFileIn_listAdapter ShrinkTime_VideoFileIn_listAdapter;
    VideoFileIn_listAdapter VideoFileIn_adapter;
    ListView List_VideoFileIn;
    Button Bt_Back;
    Button Bt_Search;
    /**
     * Mode switch read from the intent; the literal "ShrinkTime" selects the ffw request type, the
     * ShrinkTime adapter and disables search, refresh and scroll loading, and every other value
     * selects continuous hour-by-hour loading.
     */
    String BtonClick;
    String continuous_rec;
    String dipsid;
    String location;
    boolean is_Text_ShrinkTime = true;
    /**
     * Number of days back the date picker allows, taken from the intent extra of the same name
     * with 0 as default.
     */
    int continuous_rec_day;
    int index = 0;
    private SwipeRefreshLayout swipeRefreshLayout;

    int year_x;
    int month_x;
    int day_x;
    String Start_date = "";
    String Start_hour = "";

    int hour_x;
    TextView Text_Non;
    boolean b_exit = true;
    boolean noCount = false;
    /**
     * Counts hours loaded in the current continuous browse: scroll loading increments it, and
     * search and refresh reset it to 1.
     */
    int Dayhour = 1;
    int Search_Dayhour = 0;
    int Search_Dayhour2 = 0;
    /**
     * When true, scroll and refresh take the search branches (check 0 refresh and the
     * Search_Dayhour2 counter) instead of the default ones.
     */
    boolean is_Search = false;
    private static final int MY_NOTIFICATION_ID = 1;
    Notification myNotification;
    NotificationManager notificationManager;
    /**
     * Static guard for CompleteReceiver so only one completion notification is posted until
     * onResume or onStop sets it back to false.
     */
    public static boolean onfirst = false;
    CompleteReceiver completeReceiver;
    boolean isOnfirst = true;
    boolean isOnfirst2 = true;
    boolean dayflag = false;

    /**
     * Twenty-four labels whose index equals the hour, so the hour picker's value 0..23 can be used
     * directly as HOUR_OF_DAY.
     */
    public String[] datePickerTime = {"00:00~00:59", "01:00~01:59", "02:00~02:59",
            "03:00~03:59", "04:00~04:59", "05:00~05:59",
            "06:00~06:59", "07:00~07:59", "08:00~08:59",
            "09:00~09:59", "10:00~10:59", "11:00~11:59",
            "12:00~12:59", "13:00~13:59", "14:00~14:59",
            "15:00~15:59", "16:00~16:59", "17:00~17:59",
            "18:00~18:59", "19:00~19:59", "20:00~20:59",
            "21:00~21:59", "22:00~22:59", "23:00~23:59",};

    /**
     * Captured when the activity is created and used as the date the picker opens on.
     */
    private Calendar new_Calendar = Calendar.getInstance();
    private Calendar m_Calendar = Calendar.getInstance();
    /**
     * Anchor hour: the time of creation at first, then the hour picked in the search dialog;
     * fetchMovies requests the hour after it.
     */
    private Calendar start_Calendar = Calendar.getInstance();
    /**
     * Earliest hour loaded so far in continuous mode; each chained or scroll load moves it back
     * one hour and requests that hour.
     */
    private Calendar end_Calendar = Calendar.getInstance();
    private Calendar fetch_Calendar = Calendar.getInstance();
    /**
     * Formats the calendar into the date and two-digit hour sent in the request, e.g. 9 pm becomes
     * hour "21" under the HH pattern.
     */
    final SimpleDateFormat dateDF = new SimpleDateFormat("yyyy-MM-dd");
    final SimpleDateFormat hourDF = new SimpleDateFormat("HH");

    private Handler mThreadHandler = new Handler();
    /**
     * Shows the Text_Non empty message when the list has at most one row (in continuous mode one
     * row can be just a date header); with more rows it only sets b_exit.
     */
    private final Runnable OneSecTimer = new Runnable() {
        @Override
        public void run() {
            if (List_VideoFileIn.getCount() > 1) {
                Log.d("OneSecTimer", "OneSecTimer:1:" + List_VideoFileIn.getCount());
                b_exit = true;
                if (!b_exit) {
                    Text_Non = (TextView) findViewById(R.id.Text_Non);
                    Text_Non.setVisibility(View.GONE);
                    mThreadHandler.postDelayed(OneSecTimer, 1000);
                }
                return;
            }
            Log.d("OneSecTimer", "OneSecTimer2");
            b_exit = false;
            Text_Non = (TextView) findViewById(R.id.Text_Non);
            Text_Non.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Pending date header row held between requests; it is added only in front of the next reply
     * that actually has entries, so a header never appears above an empty hour.
     */
    CamVideoFile title = null;

    @Override
    protected void onStop() {
        super.onStop();
        onfirst = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These statics survive the activity, so they are reset here; without clearing FileItem a
        // new ShrinkTime screen would append to the previous screen's rows, and an empty
        // OldDay_Shirink makes the first month get a header again.
        Informations.OldDay = "";
        Dayhour = 1;
        Informations.OldDay_Shirink = "";
        dayflag = false;
        FileItem.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms CompleteReceiver so the next completion broadcast posts a notification again.
        onfirst = false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_file_in);


        Intent intent = getIntent();
        dipsid = intent.getStringExtra("dipsid");
        location = intent.getStringExtra("location");
        continuous_rec_day = intent.getIntExtra("continuous_rec_day", 0);
        // The BtonClick extra must be present; a missing extra makes toString throw and the screen
        // fails to open.
        BtonClick = intent.getStringExtra("BtonClick").toString();

        ItemLoading();
        Date currentTime = new Date();
        start_Calendar.setTime(currentTime);
        start_Calendar.add(Calendar.HOUR, 0);
        final Calendar calendar = start_Calendar;
        // The first load runs off the UI thread because VideoPost does blocking network I/O.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Gives this worker thread a Looper before showProgressDialog and VideoPost
                    // run on it.
                    Looper.prepare();
                    showProgressDialog();

                    // ShrinkTime loads once with check 2, building the ffw list; continuous mode
                    // loads the current hour with check 0, which replaces the list, and first=true
                    // chains a second request for the previous hour.
                    if (BtonClick.equals("ShrinkTime")) {
                        VideoPost(calendar, false, 2, "onCreate 1");
                    } else {
                        VideoPost(calendar, true, 0, "onCreate 2");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        Bt_Back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Opens the search dialog, where a date then an hour are picked; confirming reloads the
        // list from that hour.
        Bt_Search.setOnClickListener(new OnClickListener() {
            Button Start_Time;

            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(VideoFileIn2.this, R.style.MyDialog);
                dialog.setContentView(R.layout.dialog_videofile_search);
                dialog.setCanceledOnTouchOutside(false);
                Window dialogWindow = dialog.getWindow();
                dialogWindow.setGravity(Gravity.CENTER);
                dialogWindow.setWindowAnimations(R.style.DialogStyle);
                dialogWindow
                        .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dialog.show();

                Start_Time = (Button) dialog.findViewById(R.id.Start_Time);
                Button Bt_YES = (Button) dialog.findViewById(R.id.Bt_YES);
                Button Bt_Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);

                Bt_Cancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                Bt_YES.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Nothing is searched until an hour has been chosen and written into
                        // Start_Time.
                        if (Start_Time.getText().equals("")) {
                            return;
                        }

                        showProgressDialog();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(100);
                                    // Clears the last header date so the searched day gets a fresh
                                    // header row, and restarts the hour count.
                                    Informations.OldDay = "";
                                    Dayhour = 1;
                                    Looper.prepare();
                                    // check 0 replaces the list with the searched hour only;
                                    // first=false means no previous hour is chained, and later
                                    // hours come from scrolling.
                                    VideoPost(start_Calendar, false, 0, "search ok");
                                    dialog.dismiss();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                });
                Start_Time.setOnClickListener(TimeListner);
            }

            // 選好日期後再選擇時段
            OnDateSetListener departureDatePickerLstner = new OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {

                    // Stores the picked date in m_Calendar, then immediately opens a second dialog
                    // to choose the hour within that day.
                    m_Calendar.set(Calendar.YEAR, year);
                    m_Calendar.set(Calendar.MONTH, monthOfYear);
                    m_Calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    year_x = year;
                    month_x = monthOfYear + 1;
                    day_x = dayOfMonth;

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                            Locale.TAIWAN);
                    Start_date = sdf.format(m_Calendar.getTime());
                    View timeDialog = View.inflate(getApplicationContext(),
                            R.layout.dialog_timedialog, null);
                    final NumberPicker hourPicker = (NumberPicker) timeDialog
                            .findViewById(R.id.Picker_Date);

                    // The picker shows the labels but its value stays the index 0..23, which is
                    // the hour itself.
                    hourPicker.setDisplayedValues(datePickerTime);
                    hourPicker.setMinValue(0);
                    hourPicker.setMaxValue(datePickerTime.length - 1);
                    hourPicker.setValue(0);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(
                            VideoFileIn2.this);
                    dialog.setView(timeDialog);
                    dialog.setTitle(R.string.VideoFileInStartTime);
                    dialog.setPositiveButton(R.string.DOIT,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    // Pads single-digit hours so the label and HH format match,
                                    // e.g. value 7 gives "07" and the button reads the picked date
                                    // followed by "07:00~07:59".
                                    if (hourPicker.getValue() < 10) {
                                        Start_hour = "0"
                                                + String.valueOf(hourPicker.getValue());
                                    } else {
                                        Start_hour = String.valueOf(hourPicker.getValue());
                                    }

                                    Start_Time.setText(Start_date + " " + Start_hour
                                            + ":00~" + Start_hour + ":59");

                                    hour_x = Integer.parseInt(Start_hour);

                                    // Search state is taken from separate clones of the picked
                                    // date and hour, so later changes to m_Calendar or any one of
                                    // them do not move the others.
                                    m_Calendar.set(Calendar.HOUR_OF_DAY,
                                            Integer.parseInt(Start_hour));
                                    start_Calendar = (Calendar) m_Calendar.clone();
                                    end_Calendar = (Calendar) m_Calendar.clone();
                                    fetch_Calendar = (Calendar) m_Calendar.clone();
                                }

                            });

                    dialog.show();
                }
            };

            OnClickListener TimeListner = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the date picker initialised to the creation day held in new_Calendar.
                    if (v.getId() == R.id.Start_Time) {
                        showCalendarFromDepartureDate(VideoFileIn2.this,
                                new_Calendar.get(Calendar.YEAR),
                                new_Calendar.get(Calendar.MONTH),
                                new_Calendar.get(Calendar.DATE)).show();
                    }

                }

            };

            // 日期選擇限制在錄影保存天數內，最大為今天
            DatePickerDialog showCalendarFromDepartureDate(Context context, int year,
                                                           int monthOfYear, int dayOfMonth) {

                // Calendar is lenient, so a negative day rolls into earlier months; with
                // continuous_rec_day 7 and day 3, the minimum date becomes four days before the
                // 1st of that month, i.e. seven days back.
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth - continuous_rec_day);

                DatePickerDialog datepickerDialog = new DatePickerDialog(context,
                        departureDatePickerLstner, year, monthOfYear, dayOfMonth);

                datepickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());

                // The latest selectable date is now, so future days cannot be searched.
                datepickerDialog.getDatePicker().setMaxDate(
                        Calendar.getInstance().getTimeInMillis());

                // The dialog is returned hidden; the caller in TimeListner calls show() on it.
                datepickerDialog.hide();
                return datepickerDialog;
            }
        });

        // Row taps do nothing here; playback is started from each row's Img_IPCAM click handler
        // inside the adapters.
        List_VideoFileIn.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

    }

    private void ItemLoading() {
        // Looks up the screen's views and registers this activity as the refresh listener;
        // BtonClick must already be read because it decides whether Bt_Search is shown.
        Text_Non = (TextView) findViewById(R.id.Text_Non);
        Bt_Back = (Button) findViewById(R.id.Bt_Back);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(VideoFileIn2.this);
        // Search is hidden in ShrinkTime mode because that list is loaded once and not by hour.
        if (BtonClick.equals("ShrinkTime")) {
            Bt_Search = (Button) findViewById(R.id.Bt_Search);
            Bt_Search.setVisibility(View.GONE);
        } else {
            Bt_Search = (Button) findViewById(R.id.Bt_Search);
            Bt_Search.setVisibility(View.VISIBLE);
        }
        List_VideoFileIn = (ListView) findViewById(R.id.List_VideoFileIn);

        if (!isOnfirst) {
            isOnfirst = false;
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    fetchMovies(false, 1, "onFirst");
                }
            });
        }

    }

    /**
     * Fetches one hour of recordings for start and merges them into FileItem; check selects the
     * merge rule (0 replace, 1 append, 2 ShrinkTime build, 3 replace only if non-empty), first
     * chains a request for the previous hour, and reason is only logged.
     */
    private void VideoPost(final Calendar start,
                           final boolean first, final int check, String reason) {
        // The request is keyed by day and hour only; minutes and seconds in start are ignored.
        String date = dateDF.format(start.getTime());
        String hour = hourDF.format(start.getTime());
        HttpURLConnection conn = null;
        try {

            // open connection
            conn = (HttpURLConnection) new URL(BuildConfig.GATEWAY + "/api_gw/app.php").openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setDoOutput(true); // for body data

            // post data
            String data = "";
            // Both bodies are identical apart from type, ffw for ShrinkTime and continuous
            // otherwise; index and amount are fixed at 0 and 100.
            if (BtonClick.equals("ShrinkTime")) {

                data = "func=get_recording_filelist"
                        + "&auth_key=" + Tool.SettingString(this, "USER", "auth_key")
                        + "&dipsid=" + dipsid
                        + "&type=ffw"
                        + "&index=0"
                        + "&amount=100"
                        + "&date=" + date
                        + "&hour=" + hour;

            } else {
                data = "func=get_recording_filelist"
                        + "&auth_key=" + Tool.SettingString(this, "USER", "auth_key")
                        + "&dipsid=" + dipsid
                        + "&type=continuous"
                        + "&index=0"
                        + "&amount=100"
                        + "&date=" + date
                        + "&hour=" + hour;
            }
            Log.d("Hsu", "VideoPost: dipsid=" + dipsid + " date=" + date + " hour=" + hour);
            OutputStream output = conn.getOutputStream();
            output.write(data.getBytes());
            output.flush();
            output.close();

            // Only the first line of the body is read, so the JSON reply must arrive on a single
            // line.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                builder.append(reader.readLine());
                JSONObject res = new JSONObject(builder.toString());

                // msg and status are read together because msg is what the error branch shows when
                // status is not "OK".
                final String msg = res.getString("msg");
                String status = res.getString("status");

                // post ok
                if (status.equals("OK")) {

                    final JSONArray jolist = new JSONArray(res
                            .getString("list"));

                    int length = jolist.length();
                    Log.d("Hsu", "VideoFileIn request Video -- " + length
                            + "  [ " + reason + " ] first:[ " + first + "] check:[ " + check + " ]");
                    // VideoFileIn清空FileItem
                    if (check == 0 || check == 3) {
                        // 初始化
                        Informations.OldDay = "";
                        // For check 3 an empty reply keeps the current list, so a refresh that
                        // finds nothing in its hour does not wipe what is shown; check 0 always
                        // replaces.
                        if (check != 3 || length != 0) {
                            FileItem = new ArrayList<CamVideoFile>();
                            VideoFileIn_adapter = new VideoFileIn_listAdapter(FileItem,
                                    new String[]{"date", "time", "mp4_url"});
                            listAdapter = VideoFileIn_adapter;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    List_VideoFileIn.setAdapter(listAdapter);
                                    List_VideoFileIn.setOnScrollListener(VideoFileIn2.this);
                                }
                            });

                            // The loaded hour becomes the starting point for stepping backwards,
                            // so the next chained or scroll load asks for the hour before it.
                            end_Calendar = (Calendar) start.clone();
                            Thread.sleep(100);
                        }
                    }

                    // ShrinkTime build: the adapter is created and the rows are parsed and
                    // appended entirely on the UI thread, so FileItem is only changed there in
                    // this mode.
                    if (check == 2) {
                        // 快轉
                        Log.d("Hsu", "new adapter 2 " + FileItem.size());

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                ShrinkTime_VideoFileIn_listAdapter = new ShrinkTime_VideoFileIn_listAdapter(
                                        FileItem, new String[]{"all",
                                        "year", "month", "day",
                                        "title", "mp4_url"});
                                listAdapter = ShrinkTime_VideoFileIn_listAdapter;
                                List_VideoFileIn.setAdapter(listAdapter);
                                List_VideoFileIn.setOnScrollListener(VideoFileIn2.this);
                                // A row whose JSON fails to parse keeps time as an empty string,
                                // and the following split then has no second part.
                                for (int i = 0; i < jolist.length(); i++) {

                                    String time = "";
                                    String Mp4_url = "";
                                    CamVideoFile videoFile = null;
                                    try {
                                        JSONObject object = jolist
                                                .getJSONObject(i);
                                        Log.d("HsuVFI", "videiFile1 : "
                                                + object.toString());
                                        time = object.getString("time");
                                        Mp4_url = object.getString("mp4_url");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // time is split on "/" into three parts that are passed on as
                                    // the year, month and day of the row, with the whole string
                                    // kept as well.
                                    String[] days = time.split("/");
                                    // The flag is true only when the month part differs from the
                                    // previous row's; month parts 03, 03, 04 give true, false,
                                    // true, and a true row shows a year-month header.
                                    if (Informations.OldDay_Shirink.equals(days[1])) {
                                        dayflag = false;
                                    } else {
                                        dayflag = true;
                                        Informations.OldDay_Shirink = days[1];
                                    }

                                    videoFile = new CamVideoFile(time, days[0], days[1], days[2],
                                            String.valueOf(dayflag));
                                    videoFile.setMp4Url(Mp4_url);
                                    FileItem.add(videoFile);
                                }

                            }
                        });
                    }

                    // Posted after the build runnable, so on the UI thread it runs second and the
                    // count already includes the new rows; more than one row hides Text_Non.
                    if (BtonClick.equals("ShrinkTime")) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (listAdapter.getCount() > 1) {
                                    Log.d("HsuVideoFileIn",
                                            "adapter data change in post["
                                                    + listAdapter.getCount() + "] > 1");
                                    Text_Non.setVisibility(View.GONE);
                                } else {
                                    Log.d("HsuVideoFileIn",
                                            "adapter data change in post["
                                                    + listAdapter.getCount() + "] < 1");
                                    Text_Non.setVisibility(View.VISIBLE);
                                }
                                swipeRefreshLayout.setRefreshing(false);
                                listAdapter.notifyDataSetChanged();

                            }
                        });
                    } else {


                        // day
                        if (FileItem.size() == 0
                                || (date != null && !date
                                .equals(FileItem.get(0).date))) {
                            if (!Informations.OldDay.equals(date)) {

                                title = new CamVideoFile(date, "");
                                Log.d("Hsu", "Video_Post_Informations.OldDay-2 ["
                                        + Informations.OldDay + "] - "
                                        + date + " - " + length);
                                Informations.OldDay = date;
                            } else {
                                Log.d("Hsu", "Video_Post_Informations. "
                                        + Informations.OldDay + " | " + date);
                            }

                        }


                        // time
                        final ArrayList<CamVideoFile> got = new ArrayList<>();
                        // The pending header is added only if this hour has entries; e.g. if 14:00
                        // returns none, the header stays in title and is emitted ahead of the
                        // 13:00 entries.
                        if (length > 0 && title != null) {
                            got.add(title);
                            title = null;
                        }
                        // Continuous entries keep no date, only time and mp4_url; the date is
                        // shown by the header row above them.
                        for (int i = 0; i < length; i++) {

                            CamVideoFile video;
                            Log.d("HsuVFI", "videiFile2 : "
                                    + jolist.getJSONObject(i).toString());
                            video = new CamVideoFile(null, jolist
                                    .getJSONObject(i).getString("time"));
                            video.setMp4Url(jolist.getJSONObject(i)
                                    .getString("mp4_url"));
                            got.add(video);
                        }

                        // If no adapter is attached yet the rows go straight into FileItem;
                        // otherwise the change is posted to the UI thread together with the
                        // refresh of the list.
                        if (listAdapter != null) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Adding on the UI thread right before notifyDataSetChanged
                                    // keeps the adapter's count and the ListView in step.
                                    FileItem.addAll(got); // 列表在主執行緒變更
                                    if (listAdapter.getCount() > 1) {
                                        Log.d("HsuVideoFileIn",
                                                "adapter data change in post["
                                                        + listAdapter.getCount() + "] > 1");
                                        Text_Non.setVisibility(View.GONE);
                                    } else {
                                        Log.d("HsuVideoFileIn",
                                                "adapter data change in post["
                                                        + listAdapter.getCount() + "] < 1");
                                        Text_Non.setVisibility(View.VISIBLE);
                                    }
                                    //加載動畫關閉
                                    swipeRefreshLayout.setRefreshing(false);
                                    listAdapter.notifyDataSetChanged();

                                }
                            });
                        } else {
                            FileItem.addAll(got); // 尚無列表顯示
                            Log.d("HsuVideoFileIn",
                                    "no adapter  no data change in post[" + FileItem.size() + "]");
                        }
                        // On the first load the previous hour is fetched straight away, so the
                        // screen starts with two hours; e.g. a start at 15:xx also requests 14:xx
                        // and leaves end_Calendar at 14.
                        if (first) {
                            final Calendar cal = (Calendar) end_Calendar.clone();
                            cal.add(Calendar.HOUR, -1);
                            end_Calendar = cal;
                            if (!BtonClick.equals("ShrinkTime")) {
                                showProgressDialog();
                                VideoPost(cal, false, 1, "HandlePost again");
                            }
                        }

                    }
                } else // post error
                {

                    // A reply with any status other than "OK" shows the server's msg text.
                    ApiErrorPresent error = new ApiErrorPresent(VideoFileIn2.this, msg);
                    error.present();

                }
            } else { // connect error

                // Any non-200 response shows the error text stored under the ERROR group with key
                // H101.
                ApiErrorPresent error = new ApiErrorPresent(VideoFileIn2.this,
                        Tool.SettingString(VideoFileIn2.this, "ERROR", "H101"));
                error.present();
            }
        } catch (SocketTimeoutException ee) {
            // A connect or read timeout after 30 seconds shows the text under key H111 instead.
            new ApiErrorPresent(
                    VideoFileIn2.this,
                    Tool.SettingString(VideoFileIn2.this,
                            "ERROR", "H111")).present();
        } catch (Exception e) {
            // In ShrinkTime mode other failures are not shown to the user; continuous mode shows
            // the H101 text and logs the trace.
            if (!BtonClick.equals("ShrinkTime")) {
                ApiErrorPresent error = new ApiErrorPresent(VideoFileIn2.this,
                        Tool.SettingString(VideoFileIn2.this, "ERROR", "H101"));
                error.present();
                e.printStackTrace();
            }

        } finally {
            // The progress dialog is closed only once a connection object exists, since the dialog
            // is dismissed here together with disconnecting.
            if (conn != null) {
                closeProgressDialog();
                conn.disconnect();
            }
        }

    }

    /**
     * Asks get_continuous_fileurl for the playable URL of the recording at time and, on success,
     * opens StartVideoView with it; position is the tapped row index passed through to the player.
     */
    private void VideoUrlPost(final String time, int position) {
        if (position == 0) {
            position = 0;
        }

        final int pos = position;
        HttpURLConnection conn = null;
        try {
            // open connection
            conn = (HttpURLConnection) new URL(BuildConfig.GATEWAY + "/api_gw/app.php")
                    .openConnection();
            conn.setRequestMethod("POST");

            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setDoOutput(true); // for body data

            // post data
            String data = "func=get_continuous_fileurl" + "&auth_key="
                    + Tool.SettingString(this, "USER", "auth_key")
                    + "&dipsid=" + dipsid + "&time=" + time;

            Log.d("HsuApi", "get_continuous_fileurl dipsid=" + dipsid + " time=" + time);
            OutputStream output = conn.getOutputStream();
            output.write(data.getBytes());
            output.flush();
            output.close();

            // Like VideoPost, only the first line of the reply is parsed as JSON.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"));
                builder.append(reader.readLine());

                JSONObject res = new JSONObject(builder.toString());

                String status = res.getString("status");
                if (status.equals("OK")) {

                    Log.d("HsuVideoFile", "VideoFile UrlPost " + time);
                    // mp4_url_off is "false" here because the URL came from this request, while
                    // rows that already carry a URL pass "true"; these values are set with
                    // putExtra before startKbroActivity opens StartVideoView.
                    putExtra("mp4_url_off", "false");
                    putExtra("location", location);
                    putExtra("mp4_url", res.getString("mp4_url"));
                    putExtra("view", "videofile");
                    putExtra("position", pos);
                    putExtra("dipsid", dipsid);
                    putExtra("time", time);
                    putExtra("BtonClick", BtonClick);
                    startKbroActivity(StartVideoView.class);
                } else {
                    // A reply with a status other than "OK" passes the server's msg to
                    // ToolDialogRunner.
                    ToolDialogRunner toolDialog = new ToolDialogRunner(
                            res.getString("msg"));
                    toolDialog.done();

                }

            } else {
                ToolDialogRunner toolDialog = new ToolDialogRunner(
                        Tool.SettingString(this, "ERROR", "H101"));
                toolDialog.done();
            }

        } catch (SocketTimeoutException ee) {
            ToolDialogRunner toolDialog = new ToolDialogRunner(
                    Tool.SettingString(this, "ERROR", "H111"));
            toolDialog.done();
        } catch (Exception e) {
            // Other failures show the H101 text and try to close the request stream, ignoring any
            // second IOException from that.
            ToolDialogRunner toolDialog = new ToolDialogRunner(
                    Tool.SettingString(this, "ERROR", "H101"));
            toolDialog.done();
            try {
                conn.getOutputStream().close();

            } catch (IOException e2) {
            }

            e.printStackTrace();
        } finally {
            if (conn != null) {
                closeProgressDialog();
                conn.disconnect();
            }
        }
    }

    /**
     * Continuous-mode adapter: rows with an empty time are date headers, every other row is one
     * recording with a play image.
     */
    private class VideoFileIn_listAdapter extends BaseAdapter {
        private String[] keyString;
        private ItemView itemView;
        private LayoutInflater myInflater = (LayoutInflater) VideoFileIn2.this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /**
         * Only the key names are copied; appList is not stored, and every lookup goes to FileItem,
         * so replacing FileItem is picked up without a new adapter.
         */
        public VideoFileIn_listAdapter(ArrayList<CamVideoFile> appList,
                                       String[] from) {

            keyString = new String[from.length];
            System.arraycopy(from, 0, keyString, 0, from.length);

        }

        /**
         * Reads FileItem on every call, so its size must only change where notifyDataSetChanged
         * follows on the UI thread.
         */
        public int getCount() {
            return FileItem.size();
        }

        @Override
        public Object getItem(int position) {
            return FileItem.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // A new row view is inflated on every call, ignoring convertView, so no row view is
            // reused.
            final CamVideoFile VideoFile = FileItem.get(position);
            String date = "";
            String time = "";
            String mp4_url = "";
            if (VideoFile != null) {
                date = VideoFile.date;
                time = VideoFile.time;
                mp4_url = VideoFile.getMp4Url();
            }
            // Header row: it records its date in Informations.OldDay when drawn, which the header
            // logic in VideoPost also reads.
            if (time.equals("")) {

                Informations.OldDay = date;
                convertView = myInflater.inflate(
                        R.layout.listview_videofilein_time, null);
                itemView = new ItemView();
                if (BtonClick.equals("ShrinkTime")) {
                    itemView.Text_ShrinkTime = (TextView) convertView
                            .findViewById(R.id.ShrinkTimeText);
                    itemView.Text_ShrinkTime.setVisibility(View.VISIBLE);

                } else {
                    itemView.Text_ShrinkTime = (TextView) convertView
                            .findViewById(R.id.ShrinkTimeText);
                    itemView.Text_ShrinkTime.setVisibility(View.GONE);
                }
                itemView.Layout_View = (RelativeLayout) convertView
                        .findViewById(R.id.Layout_View);
                itemView.Text_Time = (TextView) convertView
                        .findViewById(R.id.Text_Time);
                itemView.Text_Type = (TextView) convertView
                        .findViewById(R.id.Text_Type);
                itemView.Layout_Line = (RelativeLayout) convertView
                        .findViewById(R.id.Layout_Line);
                // When the header is the only row, its body part is hidden.
                if (FileItem.size() == 1) {
                    itemView.Layout_View.setVisibility(View.INVISIBLE);
                }
            } else {


                convertView = myInflater.inflate(
                        R.layout.listview_videofilein_content, null);
                itemView = new ItemView();
                itemView.Text_Time = (TextView) convertView
                        .findViewById(R.id.Text_Time);
                itemView.Text_Type = (TextView) convertView
                        .findViewById(R.id.Text_Type);
                itemView.Img_IPCAM = (ImageView) convertView
                        .findViewById(R.id.Img_IPCAM);
                itemView.Layout_Line = (RelativeLayout) convertView
                        .findViewById(R.id.Layout_Line);


                final String finalMp4_url = mp4_url;
                final String finalTime = time;
                // Each row's image starts playback for that row's recording.
                itemView.Img_IPCAM.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("Img_RoundForward", "position" + position);
                        // Without a stored URL the row asks the server for one on a worker thread;
                        // with one, StartVideoView is opened directly with mp4_url_off "true".
                        if (finalMp4_url.equals("")) {

                            showProgressDialog();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(100);
                                        Looper.prepare();
                                        VideoUrlPost(finalTime, position);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        } else {
                            Log.d("HsuVideoFile", "Play 1 Click " + finalTime);
                            putExtra("mp4_url_off", "true");
                            putExtra("location", location);
                            putExtra("mp4_url", finalMp4_url);
                            putExtra("view", "videofile");
                            putExtra("position", position);
                            putExtra("dipsid", dipsid);
                            putExtra("BtonClick", BtonClick);
                            putExtra("time", finalTime);
                            startKbroActivity(StartVideoView.class);
                        }

                    }
                });

            }
            // The separator line is hidden on the first and last rows.
            if (position == 0 || position == (FileItem.size() - 1)) {
                itemView.Layout_Line.setVisibility(View.INVISIBLE);
            }
            if (time.equals("")) {
                if (Informations.OldDay.equals(date)) {
                    itemView.Text_Time.setText(date);
                } else {
                    itemView.Text_Time.setText(date);
                }
            } else {
                if (BtonClick.equals("ShrinkTime")) {

                    // Drops the first five characters of the part before the first space; for a
                    // yyyy-MM-dd date part this leaves MM-dd.
                    String[] dtime = time.split(" ");
                    CharSequence ch = dtime[0].subSequence(5, dtime[0].length());
                    itemView.Text_Time.setText(ch);
                    itemView.Text_Type.setText(R.string.VideoShrinkTimeType);
                } else {
                    // Shows only hours and minutes: a time whose part after the space is 13:05:42
                    // is shown as 13:05.
                    String[] dtime = time.split(" ");
                    String[] hours = dtime[1].split(":");
                    itemView.Text_Time.setText(hours[0] + ":" + hours[1]);

                }
            }

            return convertView;
        }

        /**
         * Holds the looked-up views for one row; a new holder is created with every inflated row.
         */
        private class ItemView {

            RelativeLayout Layout_View;
            RelativeLayout Layout_Line;
            RelativeLayout ShrinkTimeRelativeLayout;
            TextView Text_ShrinkTime;
            TextView Text_Non;
            TextView Text_Time;
            TextView Text_Time2;
            TextView Text_Type;
            ImageView Img_IPCAM;

        }
    }

    /**
     * ShrinkTime-mode adapter: every row is one recording, and rows whose title flag is "true"
     * also show a year-month header above them.
     */
    private class ShrinkTime_VideoFileIn_listAdapter extends BaseAdapter {
        private String[] keyString;
        private ItemView itemView;
        private LayoutInflater myInflater = (LayoutInflater) VideoFileIn2.this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public ShrinkTime_VideoFileIn_listAdapter(ArrayList<CamVideoFile> appList,
                                                  String[] from) {

            keyString = new String[from.length];
            System.arraycopy(from, 0, keyString, 0, from.length);

        }

        public int getCount() {
            return FileItem.size();
        }

        @Override
        public Object getItem(int position) {
            return FileItem.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final CamVideoFile VideoFile = FileItem.get(position);
            String all = "";
            String year = "";
            String month = "";
            String day = "";
            String title = "";
            String mp4_url = "";
            if (VideoFile != null) {
                all = VideoFile.all;
                year = VideoFile.year;
                month = VideoFile.month;
                day = VideoFile.day;
                title = VideoFile.title;
                mp4_url = VideoFile.getMp4Url();
            }


            // Rows are only built in ShrinkTime mode; in any other mode the passed convertView is
            // returned unchanged.
            if (BtonClick.equals("ShrinkTime")) {
                Informations.OldDay = year;
                convertView = myInflater.inflate(
                        R.layout.listview_shrinktime_videofilein, null);
                itemView = new ItemView();
                // The ShrinkTime caption is shown once, on the first row only.
                if (position == 0) {
                    is_Text_ShrinkTime = false;
                    itemView.Text_ShrinkTime = (TextView) convertView
                            .findViewById(R.id.ShrinkTimeText);
                    itemView.Text_ShrinkTime.setVisibility(View.VISIBLE);
                } else {
                    itemView.Text_ShrinkTime = (TextView) convertView
                            .findViewById(R.id.ShrinkTimeText);
                    itemView.Text_ShrinkTime.setVisibility(View.GONE);
                }
                itemView.ShrinkTimeRelativeLayout = (RelativeLayout) convertView
                        .findViewById(R.id.ShrinkTimeRelativeLayout);
                // title holds the string form of the month-change flag set in VideoPost, so only
                // the first row of each month shows the header block.
                if (title.equals("true")) {
                    itemView.ShrinkTimeRelativeLayout.setVisibility(View.VISIBLE);
                } else {
                    itemView.ShrinkTimeRelativeLayout.setVisibility(View.GONE);
                }
                itemView.Layout_View = (RelativeLayout) convertView
                        .findViewById(R.id.Layout_View);
                itemView.Text_Time2 = (TextView) convertView
                        .findViewById(R.id.Text_Time2);
                itemView.Text_Type = (TextView) convertView
                        .findViewById(R.id.Text_Type);
                itemView.Layout_Line = (RelativeLayout) convertView
                        .findViewById(R.id.Layout_Line);
                if (FileItem.size() == 0) {
                    itemView.Layout_View.setVisibility(View.INVISIBLE);
                }
                itemView.Text_Time = (TextView) convertView
                        .findViewById(R.id.Text_Time);
                itemView.Text_Type = (TextView) convertView
                        .findViewById(R.id.Text_Type);
                itemView.Img_IPCAM = (ImageView) convertView
                        .findViewById(R.id.Img_IPCAM);
                itemView.Layout_shrinktimeLine = (RelativeLayout) convertView
                        .findViewById(R.id.Layout_shrinktimeLine);

                final String finalMp4_url = mp4_url;
                final String finalTime = all;
                itemView.Img_IPCAM.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no stored URL the row fetches one on a worker thread through
                        // VideoUrlPost; otherwise it opens StartVideoView directly with the whole
                        // time string.
                        if (finalMp4_url.equals("")) {

                            showProgressDialog();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(100);

                                        VideoUrlPost(finalTime, position);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        } else {
                            Log.d("HsuVideoFile", "Play 2 Click");
                            Intent intent = new Intent();
                            putExtra("mp4_url_off", "true");
                            putExtra("location", location);
                            putExtra("mp4_url", finalMp4_url);
                            putExtra("view", "videofile");
                            putExtra("position", position);
                            putExtra("dipsid", dipsid);
                            putExtra("BtonClick", BtonClick);
                            putExtra("time", finalTime);
                            startKbroActivity(StartVideoView.class);

                        }
                    }
                });

                // The top line is removed on the first row and the bottom line hidden on the last,
                // so separators only appear between rows.
                if (position == 0) {
                    itemView.Layout_Line.setVisibility(View.GONE);
                }
                if (position == (FileItem.size() - 1)) {
                    itemView.Layout_shrinktimeLine.setVisibility(View.INVISIBLE);
                }
                // Header text is year-month and the row text is month-day, both taken from the
                // parts split out of the time string.
                if (title.equals("true")) {
                    itemView.Text_Time2.setText(year + "-" + month);
                }

                itemView.Text_Time.setText(month + "-" + day);
                itemView.Text_Type
                        .setText(R.string.VideoShrinkTimeType);

            }
            return convertView;
        }

        private class ItemView {
            RelativeLayout Layout_View;
            RelativeLayout Layout_Line;
            RelativeLayout ShrinkTimeRelativeLayout;
            RelativeLayout Layout_shrinktimeLine;
            TextView Text_ShrinkTime;
            TextView Text_Non;
            TextView Text_Time;
            TextView Text_Time2;
            TextView Text_Type;
            ImageView Img_IPCAM;

        }
    }

    /**
     * When scrolling stops with the last row visible and no load running, continuous mode loads
     * one more hour further back and appends it with check 1.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            if (shouldLoadData && !isLoadingData) {
                if (is_Search) {
                    // ShrinkTime lists are loaded once, so scrolling only stops the refresh
                    // indicator.
                    if (BtonClick.equals("ShrinkTime")) {  //快轉不使用滑動刷新
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    // end_Calendar is moved back before the thread starts, so each scroll load
                    // asks for the next earlier hour; e.g. with 14:00 loaded last, this requests
                    // 13:00.
                    Search_Dayhour2++;
                    final Calendar cal = (Calendar) end_Calendar.clone();
                    cal.add(Calendar.HOUR, -1);
                    end_Calendar = cal;
                    showProgressDialog();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // isLoadingData is raised on the worker thread for the duration of the
                            // request, which makes onRefresh and further scroll loads return
                            // early.
                            isLoadingData = true;
                            Looper.prepare();
                            VideoPost(cal, false, 1, "scrollChange 1");
                            isLoadingData = false;
                        }
                    }).start();

                } else {
                    if (BtonClick.equals("ShrinkTime")) {  //快轉不使用滑動刷新
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }

                    isOnfirst2 = false;
                    // 捲到底時載入前一小時
                    Dayhour++;
                    final Calendar cal = (Calendar) end_Calendar.clone();
                    cal.add(Calendar.HOUR, -1);
                    end_Calendar = cal;
                    showProgressDialog();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            isLoadingData = true;
                            VideoPost(cal, false, 1, "scrollChange 2");
                            isLoadingData = false;
                        }
                    }).start();

                }
            }

        }
    }

    /**
     * Marks the list as scrolled to the bottom when the visible range reaches the end; e.g. first
     * 10, visible 5 and total 15 sets it true.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        shouldLoadData = false;
        if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
            shouldLoadData = true;
        }
    }

    /**
     * shouldLoadData is refreshed on every scroll callback; isLoadingData is true while a
     * VideoPost started from scroll or fetchMovies is running.
     */
    boolean shouldLoadData = true;
    boolean isLoadingData = false;
    /**
     * Pull-to-refresh is ignored while a load is running; otherwise it reloads with check 0 during
     * a search or check 3, which keeps the list when the hour is empty.
     */
    @Override
    public void onRefresh() {
        //如果數據尚未加載完畢，就跳離不加載
        if (isLoadingData) {
            return;
        }
        //下拉刷新事件
        //對後台操作 加載數據

        if (is_Search) {
            fetchMovies(false, 0, "onRefresh 1");

        } else {
            fetchMovies(false, 3, "onRefresh 2");
        }
    }

    /**
     * Reloads the continuous list starting one hour after start_Calendar on a worker thread; it
     * resets the header date and hour count first so the reload gets a fresh header.
     */
    private void fetchMovies(final boolean first, final int check, final String reason) {
        Log.d("Hsu", "fetchMovies " + reason);
        if (BtonClick.equals("ShrinkTime")) {  //快轉不使用下拉刷新
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        Informations.OldDay = "";
        Dayhour = 1;

        // start_Calendar is cloned so it keeps its value; e.g. an anchor at 15:xx requests 16:xx,
        // and that hour is also stored in fetch_Calendar.
        final Calendar calendar = (Calendar) start_Calendar.clone();
        calendar.add(Calendar.HOUR, 1);
        fetch_Calendar = calendar;
        new Thread(new Runnable() {
            @Override
            public void run() {
                isLoadingData = true;
                VideoPost(calendar, first, check, reason);
                isLoadingData = false;
            }
        }).start();
    }

    /**
     * Posts a notification when a completion broadcast arrives; tapping it opens
     * Informations.str_url as video/mp4.
     */
    class CompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // 廣播回報完成
            if (!onfirst) {
                Log.d("HsuVF", "CompleteReceiver2");
                onfirst = true;
                Informations.downloading = false;
                Intent intent_noti = new Intent(Intent.ACTION_VIEW);
                intent_noti.setDataAndType(Uri.parse(Informations.str_url),
                        "video/mp4");

                // FLAG_UPDATE_CURRENT with request code 0 makes each new notification's intent
                // replace the extras of the earlier pending intent.
                PendingIntent pi = PendingIntent.getActivity(context, 0,
                        intent_noti, PendingIntent.FLAG_UPDATE_CURRENT);
                myNotification = new NotificationCompat.Builder(context)
                        .setContentTitle(Informations.str_fileid)
                        .setContentText("下載完成。").setTicker("Notification!")
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pi)
                        .setSmallIcon(R.drawable.ic_file_download_black_24dp).build();
                notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed ID 1 means a later completion replaces the previous notification
                // rather than adding another.
                notificationManager.notify(MY_NOTIFICATION_ID, myNotification);

            }

        }
    }


}

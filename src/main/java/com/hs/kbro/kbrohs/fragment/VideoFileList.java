/*
 * Shows one day's recorded camera video files in a list and starts playback of the chosen file.
 * The host activity's intent supplies the device id, care value, location and the BtonClick mode,
 * and the fragment arguments supply the page's date and its position among sibling pager pages. In
 * "ShrinkTime" mode fileApiFfw fills a day list shown by ShrinkTime_VideoFileIn_listAdapter; any
 * other mode fills hourly rows through fileApiContinu and VideoFileIn_listAdapter. The first
 * request runs on a FileLoading worker thread, swipe-to-refresh asks for the hour after
 * start_Calendar, and an idle scroll at the bottom asks for the hour before end_Calendar, with
 * searchData holding those calendars. Tapping a row plays its known mp4 URL at once or first asks
 * urlApi for one, whose handler opens a VideoPanelFragment in Layout_Player or starts
 * StartVideoView.
 */
package com.hs.kbro.kbrohs.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.Informations.Informations;
import com.hs.kbro.kbrohs.LiveCamService;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.api.ApiErrorPresent;
import com.hs.kbro.kbrohs.api.VideoFileApi;
import com.hs.kbro.kbrohs.api.VideoUrlApi;
import com.hs.kbro.kbrohs.data.CamVideoFile;
import com.hs.kbro.kbrohs.data.VideoFilePlaying;
import com.hs.kbro.kbrohs.ui.FilePlayingInterface;
import com.hs.kbro.kbrohs.ui.StartVideoView;
import com.hs.kbro.kbrohs.ui.listener.SearchData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFileList extends KbroFragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Holder whose row is currently drawn as playing; static, so it is shared across instances and
     * lets isFilePlaying redraw the previous row when another one becomes the playing file.
     */
    public static VideoFilePlaying PlayingFile;
    public boolean onfirst = false;
    boolean is_Text_ShrinkTime = true;
    String location;
    /**
     * Display mode from the launching intent; "ShrinkTime" selects the day list and turns off
     * hourly paging, and any value containing "Shrink" makes the URL handler start StartVideoView
     * instead of an inline panel.
     */
    String BtonClick;
    String dipsid;
    /**
     * Day-list adapter, rebuilt on each fileApiFfw response; listAdapter points at the same
     * instance.
     */
    ShrinkTime_VideoFileIn_listAdapter ShrinkTime_VideoFileIn_listAdapter;
    TextView Text_Non;
    /**
     * Hourly adapter, created once in onCreateView over FileItem, so rows appended to FileItem
     * show after notifyDataSetChanged.
     */
    VideoFileIn_listAdapter VideoFileIn_adapter;
    /**
     * Rows of both adapters; also handed to LiveCamService before playback so the service holds
     * the same list object.
     */
    public ArrayList<CamVideoFile> FileItem = new ArrayList<>();
    /**
     * Paging state shared with the API: start_Calendar seeds the first and refresh requests,
     * end_Calendar is the hour scroll paging steps back from, and fetch_Calendar records the last
     * refresh hour.
     */
    public SearchData searchData = new SearchData(this);
    View layout;
    View header;
    ArrayAdapter listAdapter;
    /**
     * Points at the same Calendar object as searchData.start_Calendar once FileLoading runs, so
     * setTime on it moves start_Calendar too; the hourly handler clones it into end_Calendar.
     */
    Calendar calendar;
    ListView List_VideoFileIn;
    boolean b_exit = true;
    boolean noCount = false;
    String care;
    int Search_Dayhour = 0;
    int Search_Dayhour2 = 0;
    /**
     * When true, scroll paging counts hours in Search_Dayhour2 and refresh passes check 0 instead
     * of 3.
     */
    boolean is_Search = false;
    /**
     * Position of this page among the pager's pages and their total, read from the arguments; they
     * decide which header arrows show and which neighbour page the edge cases switch to.
     */
    int pageIndex = 0, pageCount = 0;
    /**
     * Last inline player panel this fragment put into Layout_Player; the header arrows remove it
     * before switching pages.
     */
    VideoPanelFragment panel;
    boolean isOnfirst = true;
    boolean isOnfirst2 = true;
    VideoUrlApi urlApi;
    /**
     * Request objects bound to dipsid and built in onCreateView: fileApiFfw fetches the ShrinkTime
     * day list, fileApiContinu fetches hourly file lists.
     */
    VideoFileApi fileApiFfw, fileApiContinu;
    boolean dayflag = false;
    /**
     * Day this page shows, defaulting to now; onCreate may replace it from the arguments and
     * checkLoading may replace it with a pending searchDate.
     */
    Date dt = new Date();
    /**
     * Date picked through setDate, consumed once by checkLoading, which copies it into dt and
     * clears it; onCreate clears it when the arguments carried searchTime.
     */
    Date searchDate = new Date();
    /**
     * True while a FileLoading run is issuing its request; checkLoading declines to start another
     * run while it is set.
     */
    boolean runLoading = false;
    // Refresh 項目
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set by onScroll only while the last row is visible; scroll paging runs only then.
     */
    boolean shouldLoadData = true;
    /**
     * Set around each worker-thread VideoContinuPost from refresh or scroll paging so another
     * refresh or page request is not started meanwhile.
     */
    boolean isLoadingData = false;
    int firstVisibleItem0 = -1;

    @Override
    public void onStop() {
        super.onStop();
        onfirst = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static day markers in Informations and the static playing record so the next
        // instance starts with no remembered day or playing file.
        Informations.OldDay = "";
        searchData.setDayhour(1);
        Informations.OldDay_Shirink= "";
        dayflag = false;
        CamVideoFile.RealtimeRecordPlaying = null;
        FileItem.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        onfirst = false;
        Log.d("HsuVideoFileList", "onResume");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode and device values come from the host activity's intent; that intent must carry
        // BtonClick, since toString is called on the result.
        Intent intent = getActivity().getIntent();
        care = intent.getStringExtra("care");
        dipsid = intent.getStringExtra("dipsid");
        location = intent.getStringExtra("location");
        BtonClick = intent.getStringExtra("BtonClick").toString();
        Bundle bundle = getArguments();
        // Date and paging values are taken only when start_Calendar is in the arguments; a
        // searchTime entry takes priority and is removed from the bundle, and searchDate is
        // cleared so checkLoading keeps that date instead of overwriting it.
        if (bundle != null && bundle.containsKey("start_Calendar")) {
            if (bundle.containsKey("searchTime")) {
                dt = (Date) bundle.getSerializable("searchTime");
                bundle.remove("searchTime");
                searchDate = null;
            } else {
                dt = (Date) bundle.getSerializable("start_Calendar");
            }
            pageIndex = bundle.getInt("pageIndex");
            pageCount = bundle.getInt("pageCount");
        }
    }
    //刪除該頁的item
    public void cleanFile(){
        if(FileItem!=null){
            FileItem.clear();
        }
        if (VideoFileIn_adapter != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VideoFileIn_adapter.notifyDataSetChanged();
                }
            });
        }
    }
    //  選取日期
    public void setDate(Date date) {
        // Only stores the date; it takes effect the next time checkLoading starts a load.
        this.searchDate = date;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Uses the base class's view if it returns one, otherwise inflates this fragment's layout;
        // ItemLoading below needs layout already set.
        if ((layout = super.onCreateView(inflater, container, savedInstanceState)) == null) {
            layout = inflater.inflate(R.layout.fragment_video_file_list, null);
        }
        // 初始化項目
        ItemLoading();

        // Hourly mode only: attaches the hourly adapter and scroll listener, and builds the date
        // header with previous and next arrows.
        if (!BtonClick.equals("ShrinkTime")) {
            getActivity().findViewById(R.id.Layout_Main).setVisibility(View.VISIBLE);
            VideoFileIn_adapter = new VideoFileIn_listAdapter(getContext(), FileItem);
            List_VideoFileIn.setAdapter(VideoFileIn_adapter);
            List_VideoFileIn.setOnScrollListener(this);

            String timeString;
            header = LayoutInflater.from(getActivity()).inflate(R.layout.listview_videofilein_time, null);
            ((ViewGroup) layout.findViewById(R.id.header_title)).addView(header);
            View Img_Previous = header.findViewById(R.id.Img_Previous);
            View Img_Next = header.findViewById(R.id.Img_Next);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            timeString = sdf.format(dt);
            ((TextView) header.findViewById(R.id.Text_Time)).setText(timeString);
            // Arrows hide at the ends of the pager, e.g. pageIndex 0 of pageCount 3 hides Previous
            // and pageIndex 2 hides Next; click listeners are attached only to arrows that show.
            Img_Previous.setVisibility(pageIndex == 0 ? View.INVISIBLE : View.VISIBLE);
            Img_Next.setVisibility(pageIndex == pageCount - 1 ? View.INVISIBLE : View.VISIBLE);
            if (pageIndex != 0) {
                // Switches the pager without animation, then removes the inline player panel if
                // one was opened.
                Img_Previous.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((FilePlayingInterface) getActivity()).getPager().setCurrentItem(pageIndex - 1, false);
                        if (panel != null) {
                            getParentFragmentManager().beginTransaction().remove(panel).commit();
                        }
                    }
                });
            }
            if (pageIndex != pageCount - 1) {
                Img_Next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((FilePlayingInterface) getActivity()).getPager().setCurrentItem(pageIndex + 1, false);
                        if (panel != null) {
                            getParentFragmentManager().beginTransaction().remove(panel).commit();
                        }
                    }
                });
            }
        }

        // Handles the mp4 URL lookup that a tap starts when its row has no URL yet. On status "OK"
        // it either starts StartVideoView or builds a VideoPanelFragment for the tapped row and
        // swaps it into Layout_Player; a non-OK status shows msg in a dialog, and a null result
        // shows the "H101" error string.
        urlApi = new VideoUrlApi(getContext()) {

            @Override
            public void handle(final JSONObject result) {
                Log.d("HsuVideoUrlApi2", "VideoUrlPost [" + BtonClick + "] result : " + result);
                if (result != null) {
                    try {
                        final String msg = result.getString("msg");
                        if (result.getString("status").equals("OK")) {

                            final String mp4_url = result.getString("mp4_url");
                            try {
                                Thread.sleep(100);
                                // Shares this page's FileItem list object with LiveCamService
                                // before playback begins.
                                LiveCamService.Service().FileItem = FileItem;
                                // Any mode containing "Shrink" starts StartVideoView with the
                                // response's own time; other modes build an inline panel from the
                                // tapped row.
                                if (BtonClick.contains("Shrink")) {
                                    ((KbroActivity) getActivity()).putExtra("mp4_url_off", "false");
                                    ((KbroActivity) getActivity()).putExtra("location", location);
                                    ((KbroActivity) getActivity()).putExtra("mp4_url", mp4_url);
                                    ((KbroActivity) getActivity()).putExtra("view", "videofile");
                                    ((KbroActivity) getActivity()).putExtra("dipsid", dipsid);
                                    ((KbroActivity) getActivity()).putExtra("time", result.getString("time"));
                                    ((KbroActivity) getActivity()).putExtra("BtonClick", BtonClick);
                                    ((KbroActivity) getActivity()).startKbroActivity(StartVideoView.class);
                                } else {
                                    // Relies on RealClick having set RealtimeRecordPlaying and on
                                    // getView having linked the file to its row holder; the
                                    // holder's position and time go into the panel arguments.
                                    final CamVideoFile cvf = CamVideoFile.RealtimeRecordPlaying;
                                    final RealItemView itemView = (RealItemView) cvf.itemView;

                                    Bundle b = new Bundle();
                                    b.putString("mp4_url_off", "true");
                                    b.putString("location", location);
                                    b.putString("mp4_url", mp4_url);
                                    b.putString("view", "videofile");
                                    b.putInt("position", itemView.position);
                                    b.putString("dipsid", dipsid);
                                    b.putString("BtonClick", BtonClick);
                                    b.putString("time", itemView.finalTime);
                                    b.putString("care", care);
                                    panel = new VideoPanelFragment();
                                    panel.setArguments(b);
                                    ((KbroActivity) getActivity()).closeProgressDialog();
                                    // Row highlight and player resize touch views, so both are
                                    // posted to the UI thread before the fragment transaction is
                                    // committed.
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (cvf.itemView != null) {
                                                cvf.itemView.isFilePlaying("UrlApi");
                                            }
                                        }
                                    });

                                    DisplayMetrics dm = new DisplayMetrics();
                                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ViewGroup.LayoutParams vgParams = getActivity().findViewById(R.id.Layout_Player).getLayoutParams();
                                            // Player height is width × 0.5625, a 16:9 frame; e.g.
                                            // 1080 px wide gives 607.5, cast to 607 px high.
                                            vgParams.height = (int) (dm.widthPixels * 0.5625);//16:9
                                            vgParams.width = dm.widthPixels;
                                            getActivity().findViewById(R.id.Layout_Player).setLayoutParams(vgParams);
                                        }
                                    });
                                    getParentFragmentManager().beginTransaction().replace(R.id.Layout_Player, panel).commit();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            ((KbroActivity) getActivity()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Tool.OneChose(getActivity(), msg);
                                }
                            });
                            ((KbroActivity) getActivity()).closeProgressDialog();
                        }
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception e0) {
                            e0.printStackTrace();
                        }
                    }
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Tool.OneChose(getActivity(), Tool.SettingString(getActivity(), "ERROR",
                                    "H101"));
                        }
                    });
                    ((KbroActivity) getActivity()).closeProgressDialog();
                }
            }
        };
        // Builds the ShrinkTime day list from the response's "list" array; a non-OK status shows
        // msg through ApiErrorPresent, and the progress dialog is closed after either outcome.
        fileApiFfw = new VideoFileApi(getContext(), dipsid) {
            @Override
            public void handle(JSONObject result) {
                try {
                    final String msg = result.getString("msg");
                    if (result.getString("status").equals("OK")) {
                        JSONArray jsonArray = new JSONArray(result.getString("list"));
                        final ArrayList<CamVideoFile> got = new ArrayList<>();
                        Log.d("HsuVFI", "VideoFileIn request Video -- " + jsonArray.length() + "  [ " + ink + " ] first:[ " + first + "] check:[ " + check + " ]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String time = "";
                            String mp4Url = "";
                            try {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                Log.d("HsuVFI", "videiFile1 : " + jsonObject.toString());
                                time = jsonObject.getString("time");
                                mp4Url = jsonObject.getString("mp4_url");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // time is split on "/" and its three parts are passed, with the group
                            // flag as text, to the CamVideoFile constructor.
                            String dateS[] = time.split("/");
                            // The middle part is compared with the static OldDay_Shirink so only
                            // the first entry of each new value is flagged; e.g. with the marker
                            // empty, middle parts X, X, Y give true, false, true, and the marker
                            // carries over to later responses until onDestroy clears it.
                            if (Informations.OldDay_Shirink.equals(dateS[1])) {
                                dayflag = false;
                            } else {
                                dayflag = true;
                                Informations.OldDay_Shirink = dateS[1];
                            }
                            CamVideoFile cvf = new CamVideoFile(time, dateS[0], dateS[1], dateS[2], String.valueOf(dayflag));
                            cvf.setMp4Url(mp4Url);
                            cvf.setCare(care);
                            got.add(cvf);
                        }
                        // Rows are appended and a new day-list adapter is set over the same
                        // FileItem on the UI thread; the empty-text view shows only when there are
                        // no rows.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FileItem.addAll(got);
                                ShrinkTime_VideoFileIn_listAdapter = new ShrinkTime_VideoFileIn_listAdapter(getContext(), FileItem);
                                listAdapter = ShrinkTime_VideoFileIn_listAdapter;
                                List_VideoFileIn.setAdapter(listAdapter);
                                List_VideoFileIn.setOnScrollListener(VideoFileList.this);
                                if ((listAdapter.getCount() > 0)) {
                                    Text_Non.setVisibility(View.GONE);
                                } else {
                                    Text_Non.setVisibility(View.VISIBLE);
                                }
                                swipeRefreshLayout.setRefreshing(false);
                                listAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        new ApiErrorPresent(VideoFileList.this.getContext(), msg).present();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((KbroActivity) getActivity()).closeProgressDialog();
            }

            @Override
            public void fail(String errorMsg) {
                ((KbroActivity) getActivity()).closeProgressDialog();
            }
        };
        // Builds hourly rows, each from an empty first argument and the entry's time plus its mp4
        // URL; a missing "time" or "mp4_url" key throws JSONException, which skips the rest of the
        // OK branch including the list update.
        fileApiContinu = new VideoFileApi(getContext(), dipsid) {
            @Override
            public void handle(JSONObject result) {
                try {

                    String msg = result.getString("msg");
                    if (result.getString("status").equals("OK")) {
                        JSONArray jsonArray = new JSONArray(result.getString("list"));
                        final ArrayList<CamVideoFile> got = new ArrayList<>();
                        for (int i = 0, j = jsonArray.length(); i < j; i++) {
                            CamVideoFile cvf = new CamVideoFile("", jsonArray.getJSONObject(i).getString("time"));
                            cvf.setMp4Url(jsonArray.getJSONObject(i).getString("mp4_url"));
                            got.add(cvf);
                            // Stores the API object's date field in the static
                            // Informations.OldDay, once per entry.
                            Informations.OldDay = date;
                        }
                        // Each OK response resets end_Calendar to a copy of the calendar field,
                        // which FileLoading points at start_Calendar, so scroll paging steps back
                        // from there.
                        searchData.end_Calendar = (Calendar) calendar.clone();

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FileItem.addAll(got);
                                // Checked after addAll, so the count includes the new rows; with
                                // rows present the header divider is shown.
                                if (VideoFileIn_adapter.getCount() > 0) {
                                    Log.d("HsuVideoFileIn", "adapter data change in post[" + VideoFileIn_adapter.getCount() + "] > 0");
                                    Text_Non.setVisibility(View.GONE);
                                    header.findViewById(R.id.Layout_Line).setVisibility(View.VISIBLE);
                                } else {
                                    Log.d("HsuVideoFileIn", "adapter data change in post[" + VideoFileIn_adapter.getCount() + "] < 1");
                                    Text_Non.setVisibility(View.VISIBLE);
                                }
                                swipeRefreshLayout.setRefreshing(false);
                                VideoFileIn_adapter.notifyDataSetChanged();
                            }
                        });
                        // When the API object's first flag is set, asks once more for the hour
                        // before end_Calendar, passing false so it does not repeat; e.g. an end of
                        // 10:00 requests 09:00. This runs on the handler's thread, not the UI
                        // thread.
                        if (first) {
                            Calendar retryCalendar = (Calendar) searchData.end_Calendar.clone();
                            retryCalendar.add(Calendar.HOUR, -1);
                            searchData.end_Calendar = retryCalendar;
                            ((KbroActivity) getActivity()).showProgressDialog();
                            VideoContinuPost(retryCalendar, false, 1, care, "HandlePost again");
                        }
                    } else {
                        new ApiErrorPresent(VideoFileList.this.getContext(), msg).present();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((KbroActivity) getActivity()).closeProgressDialog();
            }

            @Override
            public void fail(String errorMsg) {
                ((KbroActivity) getActivity()).closeProgressDialog();
            }
        };
        // Hands the hourly API object to searchData before the first load starts.
        searchData.setFileApiContinu(fileApiContinu);
        // 非同步loading
        new Thread(new FileLoading()).start();
        return layout;
    }

    /**
     * Hourly rows over FileItem; the base ArrayAdapter inflates listview_videofile_item and fills
     * Text_Time with the item's toString, which getView then overwrites with hours and minutes.
     */
    private class VideoFileIn_listAdapter extends ArrayAdapter<CamVideoFile> {
        public VideoFileIn_listAdapter(Context context, ArrayList<CamVideoFile> appList) {
            super(context, R.layout.listview_videofile_item, R.id.Text_Time, appList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            CamVideoFile item = getItem(position);
            String itemTime = "";
            String mp4_url = "";
            if (item != null) {
                itemTime = item.time;
                mp4_url = item.getMp4Url();
            }
            final RealItemView holder;
            // Holder cached in the row's tag so a recycled row skips the view lookups.
            if (v.getTag() == null) {
                holder = new RealItemView();
                holder.main = v.findViewById(R.id.Layout_Main);
                holder.Layout_Msg = (ViewGroup) v.findViewById(R.id.Layout_Msg);
                holder.Layout_View = (RelativeLayout) v.findViewById(R.id.Layout_View);
                holder.Text_Type = (TextView) v.findViewById(R.id.Text_Type);
                holder.Layout_Line = (RelativeLayout) v.findViewById(R.id.Layout_Line);
                holder.Text_Time = (TextView) holder.main.findViewById(R.id.Text_Time);
                holder.Text_Type = (TextView) v.findViewById(R.id.Text_Type);
                holder.Img_Time = (ImageView) v.findViewById(R.id.Img_Time2);
                holder.Img_IPCAM = (ImageView) v.findViewById(R.id.Img_IPCAM);
                holder.Img_IPCAM_playing = (ImageView) v.findViewById(R.id.Img_Playing);
                holder.Layout_Line = (RelativeLayout) v.findViewById(R.id.Layout_Line);

                v.setTag(holder);
            } else {
                holder = (RealItemView) v.getTag();
            }

            // A recycled holder is first unlinked from its old file, then file and holder point at
            // each other so isFilePlaying and the URL handler can reach the row; item must be
            // non-null here since its itemView is set.
            holder.position = position;
            if (holder.file != null) {
                holder.file.itemView = null;
            }
            holder.file = item;
            item.itemView = holder;
            holder.finalTime = itemTime;
            holder.finalMp4_url = mp4_url;
            // Redraws the playing highlight for whichever file this row now holds.
            holder.isFilePlaying("in getView");
            holder.Layout_Msg.setOnClickListener(new RealClick(holder));
            holder.main.setVisibility(View.VISIBLE);
            // The divider under the last row is hidden, all others shown.
            if (position == FileItem.size() - 1) {
                holder.Layout_Line.setVisibility(View.INVISIBLE);
            } else {
                holder.Layout_Line.setVisibility(View.VISIBLE);
            }
            // time is expected as a date, a space, then colon-separated time; e.g. "<date>
            // 14:30:00" shows 14:30, and a value without a space or colon keeps the base adapter's
            // text.
            String[] dateAndTime = itemTime.split(" ");
            if (dateAndTime.length <= 1) return v;
            String[] timeParts = dateAndTime[1].split(":");
            if (timeParts.length <= 1) return v;
            holder.Text_Time.setText(timeParts[0] + ":" + timeParts[1]);
            return v;
        }
    }

    /**
     * Day-list rows over FileItem using listview_shrinktime_videofilein; getView reads the item
     * from FileItem by position.
     */
    private class ShrinkTime_VideoFileIn_listAdapter extends ArrayAdapter<CamVideoFile> {
        public ShrinkTime_VideoFileIn_listAdapter(Context context, ArrayList<CamVideoFile> appList) {
            super(context, R.layout.listview_shrinktime_videofilein, R.id.Text_Non, appList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            CamVideoFile item = FileItem.get(position);
            String time = "";
            String year = "", month = "", day = "";
            String title = "";
            String mp4_url = "";
            if (item != null) {
                time = item.all;
                year = item.year;
                month = item.month;
                day = item.day;
                title = item.title;
                mp4_url = item.getMp4Url();
            }
            final ItemView holder;
            if (v.getTag() == null) {
                holder = new ItemView();
                holder.Text_ShrinkTime = (TextView) v.findViewById(R.id.ShrinkTimeText);
                holder.ShrinkTimeRelativeLayout = (RelativeLayout) v.findViewById(R.id.ShrinkTimeRelativeLayout);

                holder.Layout_View = (RelativeLayout) v.findViewById(R.id.Layout_View);
                holder.Layout_Msg = (LinearLayout) v.findViewById(R.id.Layout_Msg);
                holder.Text_Time2 = (TextView) v.findViewById(R.id.Text_Time2);

                holder.Text_Type = (TextView) v.findViewById(R.id.Text_Type);
                holder.Layout_Line = (RelativeLayout) v.findViewById(R.id.Layout_Line);

                holder.Text_Time = (TextView) v.findViewById(R.id.Text_Time);
                holder.Text_Type = (TextView) v.findViewById(R.id.Text_Type);
                holder.Img_IPCAM = (ImageView) v.findViewById(R.id.Img_IPCAM);
                holder.Layout_shrinktimeLine = (RelativeLayout) v.findViewById(R.id.Layout_shrinktimeLine);
                v.setTag(holder);
            } else {
                holder = (ItemView) v.getTag();
            }

            // Each bound row writes its year into the static Informations.OldDay.
            Informations.OldDay = year;
            // Only row 0 shows the ShrinkTimeText banner, and only rows whose title is "true", the
            // first of a new group from fileApiFfw, show the group heading.
            if (position == 0) {
                is_Text_ShrinkTime = false;
                holder.Text_ShrinkTime.setVisibility(View.VISIBLE);
            } else {
                holder.Text_ShrinkTime.setVisibility(View.GONE);
            }
            if (title.equals("true")) {
                holder.ShrinkTimeRelativeLayout.setVisibility(View.VISIBLE);
            } else {
                holder.ShrinkTimeRelativeLayout.setVisibility(View.GONE);
            }
            if (FileItem.size() == 0) {
                holder.Layout_View.setVisibility(View.INVISIBLE);
            }

            final String finalMp4_url = mp4_url;
            final String finalTime = time;
            // A row without an mp4 URL reports its position to LiveCamService and asks urlApi for
            // one on a worker thread after a 100 ms pause; a row with a URL shares FileItem and
            // the position with the service and starts StartVideoView directly, passing the
            // details as extras.
            holder.Layout_Msg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (finalMp4_url.equals("")) {
                        ((KbroActivity) getActivity()).showProgressDialog();
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(100);
                                    LiveCamService.Service().videoPosition(position, "ShrinkTime Mp4");
                                    urlApi.VideoUrlPost(dipsid, finalTime);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else {
                        LiveCamService.Service().FileItem = FileItem;
                        LiveCamService.Service().videoPosition(position, "ShrinkTime Api");
                        ((KbroActivity) getActivity()).putExtra("mp4_url_off", "true");
                        ((KbroActivity) getActivity()).putExtra("location", location);
                        ((KbroActivity) getActivity()).putExtra("mp4_url", finalMp4_url);
                        ((KbroActivity) getActivity()).putExtra("view", "videofile");
                        ((KbroActivity) getActivity()).putExtra("position", position);
                        ((KbroActivity) getActivity()).putExtra("dipsid", dipsid);
                        ((KbroActivity) getActivity()).putExtra("BtonClick", BtonClick);
                        ((KbroActivity) getActivity()).putExtra("time", finalTime);
                        ((KbroActivity) getActivity()).startKbroActivity(StartVideoView.class);
                    }
                }
            });
            // Row 0 hides its top divider and the last row hides its bottom group divider.
            if (position == 0) {
                holder.Layout_Line.setVisibility(View.GONE);
            }
            if (position == FileItem.size() - 1) {
                holder.Layout_shrinktimeLine.setVisibility(View.INVISIBLE);
            }
            // Group heading shows year-month, while the main label below shows month-day.
            if (title.equals("true")) {
                holder.Text_Time2.setText(year + "-" + month);
            }
            holder.Text_Time.setText(month + "-" + day);
            holder.Text_Type.setVisibility(View.GONE);
            return v;
        }

        /**
         * Cached views of one day-list row, kept in the row's tag.
         */
        private class ItemView {
            TextView Text_Time, Text_Non;
            TextView Text_Time2;
            TextView Text_Type, Text_ShrinkTime;
            LinearLayout Layout_Msg;
            RelativeLayout Layout_View, Layout_Line, ShrinkTimeRelativeLayout, Layout_shrinktimeLine;
            ImageView Img_IPCAM;
        }
    }

    /**
     * Holder for an hourly row that also implements VideoFilePlaying; position, file and the final
     * time and URL are refreshed on each bind so the click and URL handlers read the row's current
     * file.
     */
    class RealItemView implements VideoFilePlaying {
        View main;
        ViewGroup Layout_Msg;
        RelativeLayout Layout_View, Layout_Line;
        TextView Text_Time, Text_Type;
        ImageView Img_Time;
        ImageView Img_IPCAM;
        ImageView Img_IPCAM_playing;
        int position;
        CamVideoFile file;
        String finalTime;
        String finalMp4_url;

        @Override
        public boolean isFilePlaying(String from) {
            if (CamVideoFile.RealtimeRecordPlaying == file) {
                if (PlayingFile != null && PlayingFile != this) {
                    PlayingFile.isFilePlaying("inFilePlaying");
                }
                PlayingFile = this;
                Log.d("HsuRealtimeView", this.file.date + "-" + this.file.time + ": isFilePlaying..." + from);
                this.Img_IPCAM_playing.setVisibility(View.VISIBLE);
                this.Img_Time.setVisibility(View.VISIBLE);
                this.Layout_Msg.setBackgroundResource(R.drawable.item_bg136_played);
                return true;
            } else {
                Log.d("HsuRealtimeView", this.file.date + "-" + this.file.time + ": notFilePlaying..." + from);
                this.Img_IPCAM_playing.setVisibility(View.INVISIBLE);
                this.Img_Time.setVisibility(View.INVISIBLE);
                this.Layout_Msg.setBackgroundResource(R.drawable.item_bg136);
                return false;
            }
        }
    }

    /**
     * Tap handler for an hourly row. Marks the row's file as the playing record and reports its
     * position to LiveCamService first, so the URL handler and isFilePlaying see it. With no URL
     * it shows progress and calls urlApi on a new thread; with a URL it builds the panel arguments
     * itself, redraws the highlight and swaps the panel into Layout_Player.
     */
    class RealClick implements View.OnClickListener {
        RealItemView itemView;

        public RealClick(RealItemView itemViewParam) {
            itemView = itemViewParam;
        }

        @Override
        public void onClick(View v) {
            CamVideoFile file = itemView.file;
            if (file != null) {
                String date = file.date;
                String time = file.time;
                file.getMp4Url();
            }
            LiveCamService.Service().FileItem = FileItem;
            CamVideoFile.RealtimeRecordPlaying = itemView.file;
            LiveCamService.Service().videoPosition(itemView.position, "RealClick");
            if (itemView.finalMp4_url.equals("")) {
                ((KbroActivity) getActivity()).showProgressDialog();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(100);
                            // The new thread gets its own Looper before the request is made.
                            Looper.prepare();
                            urlApi.VideoUrlPost(dipsid, itemView.finalTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                Log.d("HsuVideoFile", "Play 1 Click " + itemView.finalTime);
                Bundle b = new Bundle();
                b.putString("mp4_url_off", "true");
                b.putString("location", location);
                b.putString("mp4_url", itemView.finalMp4_url);
                b.putString("view", "videofile");
                b.putInt("position", itemView.position);
                b.putString("dipsid", dipsid);
                b.putString("BtonClick", BtonClick);
                b.putString("time", itemView.finalTime);
                b.putString("care", care);
                panel = new VideoPanelFragment();
                panel.setArguments(b);
                itemView.isFilePlaying("in RealClick");
                getParentFragmentManager().beginTransaction().replace(R.id.Layout_Player, panel).commit();
            }
        }
    }

    /**
     * Looks up the empty text, refresh and list views in layout, which onCreateView must set
     * first, and registers this fragment as the refresh listener; the fetchMovies post runs only
     * when isOnfirst is already false.
     */
    private void ItemLoading() {
        Text_Non = (TextView) layout.findViewById(R.id.Text_Non);
        swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_refresh_layout);
        // 這裡要注意實現SwipeRefreshLayout.OnRefreshListener 接口
        swipeRefreshLayout.setOnRefreshListener(this);
        List_VideoFileIn = (ListView) layout.findViewById(R.id.List_VideoFileIn);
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
     * Returns false without doing anything while runLoading is set; otherwise moves any pending
     * searchDate into dt, starts a new FileLoading thread and returns true.
     */
    public boolean checkLoading() {
        if (runLoading) {
            Log.d("HsuVideoFileList", "loading is running");
            return false;
        } else {
            Log.d("HsuVideoFileList", "run loading");
            if (searchDate != null) {
                dt = searchDate;
                searchDate = null;
            }
            new Thread(new FileLoading()).start();
        }

        return true;
    }

    /**
     * 當捲動狀態發生變更時，會觸發此方法
     * SCROLL_STATE_IDLE 表滾動停止，
     * SCROLL_STATE_TOUCH_SCROLL 表手指正拖動着螢幕來滾動清單，
     * SCROLL_STATE_FLING 表手指已離開螢幕，但螢幕因慣性仍在滾動清單。
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Pages one hour back when scrolling stops with the last row visible and no page request
        // is running. ShrinkTime mode only stops the spinner; an end hour of 0 switches the pager
        // to the previous page, as an earlier hour would fall on the previous day.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && shouldLoadData && !isLoadingData) {

            Calendar cloneDate = (Calendar) searchData.end_Calendar.clone();
            if (BtonClick.equals("ShrinkTime")) {
                swipeRefreshLayout.setRefreshing(false);
                return;
            }
            if (cloneDate.get(Calendar.HOUR_OF_DAY)<= 0) {
                swipeRefreshLayout.setRefreshing(false);
                ((FilePlayingInterface) getActivity()).getPager().setCurrentItem(pageIndex - 1, false);
                return;
            }
            // end_Calendar moves back one hour before the request, e.g. 05:00 becomes 04:00, and
            // that hour is fetched on a worker thread with first false and check 1.
            cloneDate.add(Calendar.HOUR, -1);
            String scrollTag = "scrollChange 2";
            // Search mode counts pages in Search_Dayhour2; otherwise searchData's day-hour counter
            // goes up by one.
            if (is_Search) {
                Search_Dayhour2 = Search_Dayhour2 + 1;
                searchData.end_Calendar = cloneDate;
                scrollTag = "scrollChange 1";
            } else {
                isOnfirst2 = false;
                searchData.setDayhour(searchData.getDayhour() + 1);
                searchData.end_Calendar = cloneDate;
            }

            ((KbroActivity) getActivity()).showProgressDialog();
            String finalF = scrollTag;
            new Thread(new Runnable() {
                public void run() {
                    isLoadingData = true;
                    fileApiContinu.VideoContinuPost(cloneDate, false, 1, care, finalF);
                    isLoadingData = false;
                }
            }).start();
        }
    }


    /**
     * 計算完成可視項目的數目。至少會呼叫一次，所以無論如何都需要在這裡實例化物件
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        //判斷是否已捲動到最底下
        shouldLoadData = false;
        // True only when the last row is visible, e.g. first 5 plus 10 visible equals 15 total; an
        // empty list gives 0 + 0 == 0, so it is true then as well.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            shouldLoadData = true;
        }
    }

    @Override
    public void onRefresh() {
        // Ignored while a request runs; search mode asks with check 0 and normal mode with check
        // 3, both with first false.
        if (isLoadingData) return;
        if (is_Search) {
            fetchMovies(false, 0, "onRefresh 1");
        } else {
            fetchMovies(false, 3, "onRefresh 2");
        }
    }

    /**
     * Requests the hour after start_Calendar on a worker thread, first resetting
     * Informations.OldDay and the day-hour counter to 1. ShrinkTime mode only stops the spinner.
     * At hour 23 or later the next hour falls on the following day, so the pager moves to the next
     * page instead; e.g. a 14:00 start requests 15:00 and stores it in fetch_Calendar.
     */
    private void fetchMovies(final boolean first, final int check, final String ink) {
        Log.d("HsuVideoFileList", "fetchMovies " + ink);
        if (BtonClick.equals("ShrinkTime")) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        Informations.OldDay = "";
        searchData.setDayhour(1);

        // Cloned so adding the hour leaves the shared start_Calendar unchanged.
        final Calendar calendar = (Calendar) searchData.start_Calendar.clone();
        Log.d("HsuVideoFileList", "fetchMovies time -- " + calendar.get(Calendar.HOUR_OF_DAY));

        if (calendar.get(Calendar.HOUR_OF_DAY) >= 23) {
            swipeRefreshLayout.setRefreshing(false);
            ((FilePlayingInterface) getActivity()).getPager().setCurrentItem(pageIndex + 1, false);
            return;
        }
        calendar.add(Calendar.HOUR, 1);
        searchData.fetch_Calendar = calendar;
        new Thread(new Runnable() {
            public void run() {
                isLoadingData = true;
                fileApiContinu.VideoContinuPost(calendar, first, check, care, ink);
                isLoadingData = false;
            }
        }).start();
    }


    /**
     * First load for the page: sets searchData.start_Calendar itself to dt through the calendar
     * field, shows progress, then asks fileApiFfw for the day list in ShrinkTime mode or
     * fileApiContinu for the hourly list with first true and check 0. runLoading brackets the
     * request.
     */
    class FileLoading implements Runnable {
        @Override
        public void run() {
            try {
                runLoading = true;
                // Looper.prepare throws if the thread already has a Looper, so each run needs a
                // fresh thread, as onCreateView and checkLoading provide.
                Looper.prepare();
                /**
                 * 抓全部
                 */
                calendar = searchData.start_Calendar;
                calendar.setTime(dt);
                calendar.add(Calendar.HOUR, 0);
                ((KbroActivity) getActivity()).showProgressDialog();
                if (BtonClick.equals("ShrinkTime")) {
                    fileApiFfw.VideoFfwPost(calendar, false, care, "onCreate 1");
                } else {
                    fileApiContinu.VideoContinuPost(calendar, true, 0, care, "onCreate 2 " + calendar.getTime().toString());
                }
                runLoading = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

package com.hs.kbro.kbrohs.menuui;

import com.hs.kbro.kbrohs.BuildConfig;
import android.app.DatePickerDialog;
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
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.CheckAutoLogin;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;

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

public class History extends KbroActivity implements AbsListView.OnScrollListener{
    //============LIST===============================
    ListView List_History;
    History_listAdapter History_adapter;
    /**
     * Backing rows for the list, each a map holding "time" and "content". It is replaced by a new
     * list whenever offset zero loads, and the adapter holds the same list by reference.
     */
    ArrayList<HashMap<String, Object>> Item;
    //==========Button===========
    Button Bt_Back;
    Button Bt_Search;
    //===========Calendar===================
    private Calendar m_Calendar=Calendar.getInstance();
    /**
     * Date range of the last request the server answered with OK. Scroll-triggered pages reuse it,
     * so a failed search leaves paging on the previous range.
     */
    String start_Time;
    String end_Time;

    /**
     * Offset of the page being fetched, stepping by 50: 0 for the first page, then 50, 100 and so
     * on as the user scrolls. A new search resets it to 0.
     */
    int IndexNum;
    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume in addition to the call in onCreate, so returning to this screen
        // repeats CheckAutoLogin.Check.
        CheckAutoLogin.Check(this, null);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CheckAutoLogin.Check(this, null);
        //去除通知顯示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_history);

        ItemLoading();

        //=========Search Date========================
        start_Time="1900-01-01";
        // Calendar months are zero-based, hence the +1. The parts are not zero-padded, so month
        // index 2 becomes "3", unlike the yyyy-MM-dd text the date pickers produce.
        end_Time=+m_Calendar.get(Calendar.YEAR)+"-"+(m_Calendar.get(Calendar.MONTH)+1)+"-"+m_Calendar.get(Calendar.DAY_OF_MONTH);
        IndexNum=0;
        // The first page is requested on a worker thread. The progress dialog shown here is closed
        // by HistoryPost once it has opened a connection.
        showProgressDialog();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(100);
                    HistoryPost(start_Time,end_Time);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        //=======Button==========================
        Bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                History.this.finish();
            }
        });

        Bt_Search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The search dialog keeps the chosen dates as the text of its two buttons, and YES
                // reads that text back as the range.
                final Dialog dialog = new Dialog(History.this, R.style.MyDialog);
                dialog.setContentView(R.layout.dialog_history_search);
                dialog.setCanceledOnTouchOutside(false);
                Window window = dialog.getWindow();
                window.setGravity(Gravity.CENTER);
                window.setWindowAnimations(R.style.DialogStyle);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dialog.show();

                final Button Start_Time=(Button) dialog.findViewById(R.id.Start_Time);
                final Button End_Time=(Button) dialog.findViewById(R.id.End_Time);
                Button Bt_YES=(Button) dialog.findViewById(R.id.Bt_YES);
                Button Bt_Cancel=(Button) dialog.findViewById(R.id.Bt_Cancel);

                Bt_Cancel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });
                Bt_YES.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                        // Resetting IndexNum to 0 makes HistoryPost start a new list and a new
                        // adapter instead of appending to the current rows.
                        IndexNum=0;
                        showProgressDialog();
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(100);
                                    HistoryPost(Start_Time.getText().toString(),End_Time.getText().toString());
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                });
                //=======日期選取==================================================
                View.OnClickListener TimeListner=new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // One listener serves both date buttons, and the clicked view's id decides
                        // which button receives the formatted date.
                        switch(v.getId())
                        {
                            case R.id.Start_Time:
                                new DatePickerDialog(History.this, new DatePickerDialog.OnDateSetListener()
                                {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                                    {
                                        // m_Calendar is shared by both pickers and keeps the last
                                        // chosen date, so each picker opens on the most recently
                                        // picked day. The result is formatted as zero-padded
                                        // yyyy-MM-dd.
                                        m_Calendar.set(Calendar.YEAR, year);
                                        m_Calendar.set(Calendar.MONTH, monthOfYear);
                                        m_Calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
                                        Start_Time.setText(sdf.format(m_Calendar.getTime()));
                                    }
                                }, m_Calendar.get(Calendar.YEAR), m_Calendar.get(Calendar.MONTH), m_Calendar.get(Calendar.DAY_OF_MONTH)).show();
                                break;
                            case R.id.End_Time:
                                new DatePickerDialog(History.this, new DatePickerDialog.OnDateSetListener()
                                {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                                    {
                                        m_Calendar.set(Calendar.YEAR, year);
                                        m_Calendar.set(Calendar.MONTH, monthOfYear);
                                        m_Calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
                                        End_Time.setText(sdf.format(m_Calendar.getTime()));
                                    }
                                }, m_Calendar.get(Calendar.YEAR), m_Calendar.get(Calendar.MONTH), m_Calendar.get(Calendar.DAY_OF_MONTH)).show();
                                break;
                            default:
                                break;
                        }
                    }
                };

                Start_Time.setOnClickListener(TimeListner);
                End_Time.setOnClickListener(TimeListner);
            }
        });

    }
    private void ItemLoading()
    {
        Bt_Back=(Button) findViewById(R.id.Bt_Back);
        Bt_Search=(Button) findViewById(R.id.Bt_Search);
        List_History=(ListView) findViewById(R.id.List_History);

    }

    boolean shouldRefresh = true;   //是否应该刷新数据
    boolean isRefreshing = false;    //当前是否正在刷新
    /**
     * Set by onScroll while the last row is visible and checked by onScrollStateChanged before it
     * starts another page.
     */
    boolean shouldLoadData = true;  //是否应该装载数据
    /**
     * Blocks a second page load while one is running. The worker thread clears it after
     * HistoryPost returns, whether or not the page loaded.
     */
    boolean isLoadingData = false;  //当前是否正在装载数据
    /**
     * Fetches up to 50 log entries for start..end at offset IndexNum and merges them into the list
     * on the UI thread. It must run off the main thread because of its blocking network calls. Any
     * failure shows an error through ToolDialogRunner and steps IndexNum back so that the same
     * page is asked for on the next scroll.
     */
    private void HistoryPost(String start,String end)
    {
        Log.d("History", "start:"+start);
        Log.d("History", "end:" + end);
        // Worked example: the first page sends index 0. After one scroll IndexNum is 50 and the
        // request sends 51, and after another scroll it is 100 and sends 101.
        int tempIndexNum = IndexNum>0?IndexNum+1:IndexNum; //第一項不要冗資料
        boolean loaded = false; //此頁是否取得
        HttpURLConnection connection=null;
        try
        {
            URL url=new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
            connection=(HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(30*1000);
            connection.setConnectTimeout(30*1000);
            connection.setDoOutput(true);
            // The dates go into the body as given, without URL encoding. amount is fixed at 50,
            // matching the step used in onScrollStateChanged and in the finally block.
            String content="func=get_oper_log&auth_key="+Tool.SettingString(this, "USER", "auth_key")+"&date1="+start+"&date2="+end+"&index="+tempIndexNum+"&amount=50";

            OutputStream out=connection.getOutputStream();
            out.write(content.getBytes());
            out.flush();
            out.close();
            if(connection.getResponseCode()==HttpURLConnection.HTTP_OK)
            {
                BufferedReader in=new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
                String result=in.readLine();
                JSONObject jsonobj=new JSONObject(result);
                if(jsonobj.getString("status").equals("OK"))
                {
                    //===成功==============
                    JSONArray jsArray=new JSONArray(jsonobj.getString("list"));
                    int len = jsArray.length();
                    // The range is remembered only after an OK reply, so later scroll pages keep
                    // using the last range that answered.
                    start_Time=start;
                    end_Time=end;
                    // For offset zero a fresh list is made. The adapter and the scroll listener
                    // are set up on the UI thread only in this branch, so paging starts only after
                    // a first successful load.
                    if(IndexNum==0)
                    {
                        Item = new ArrayList<>();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                History_adapter = new History_listAdapter(Item, new String[]{"time", "content"});
                                List_History.setAdapter(History_adapter);
                                List_History.setOnScrollListener(History.this);
                            }
                        });
                    }

                    // Rows are collected into a local list first. A JSONException on any entry
                    // leaves loaded false, so no rows from this page are appended.
                    final ArrayList<HashMap<String, Object>> got = new ArrayList<>();
                    for(int i=0;i<len;i++)
                    {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("time", jsArray.getJSONObject(i).getString("time"));
                        map.put("content", jsArray.getJSONObject(i).getString("content"));
                        got.add(map);
                    }
                    loaded = true;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Item.addAll(got); // 列表在主執行緒變更
                            History_adapter.notifyDataSetChanged();
                        }
                    });
                }
                else
                {
                    //===失敗=============
                    new ToolDialogRunner(jsonobj.getString("msg")).done();
                }
            }
            else
            {
                //====連線失敗===========
                new ToolDialogRunner(Tool.SettingString(this,"ERROR","H101")).done();
            }
        }
        catch(SocketTimeoutException e)
        {
            //連線逾時
            new ToolDialogRunner(Tool.SettingString(this,"ERROR","H111")).done();
        }
        catch(Exception e)
        {
            //====連線失敗===========
            new ToolDialogRunner(Tool.SettingString(this,"ERROR","H101")).done();
            e.printStackTrace();
        }
        finally
        {
            // Worked example: if the fetch at IndexNum 100 fails, IndexNum drops back to 50, and
            // the next idle scroll at the bottom adds 50 and retries offset 100. A failed offset
            // zero is not stepped back.
            if(!loaded && IndexNum>0) IndexNum = IndexNum-50; //未取得的頁, 下次捲到底再取
            if(connection!=null)
            {
                closeProgressDialog();
                connection.disconnect();//關閉網路連線
            }
        }

    }


    /**
     * Starts the next page when scrolling stops with the last row visible and no load is running.
     * IndexNum is advanced before the request, for example from 0 to 50, so HistoryPost sees the
     * new offset.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState==SCROLL_STATE_IDLE && shouldLoadData && !isLoadingData) {
            // ==加載數據
            IndexNum = IndexNum+50;
            Log.d("BtonClick",""+IndexNum);
            isLoadingData = true;
            showProgressDialog();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(100);
                        HistoryPost(start_Time,end_Time);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    isLoadingData = false;
                }
            }).start();
        }
    }

    /**
     * Called repeatedly while scrolling. shouldLoadData ends true only when the visible window
     * reaches the last row, for example first 40 plus 10 visible equals 50 total. An empty list, 0
     * + 0 == 0, also counts as reaching the end.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 设置是否刷新和是否加载数据的标志位
        shouldLoadData = false;
        shouldRefresh = false;
        // 判断是否可以加载数据
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            shouldLoadData = true;
        }

    }

    /**
     * Adapter over the shared Item list. keyString gives the map keys for the time text and the
     * content text, in that order.
     */
    private class History_listAdapter extends BaseAdapter
    {
        private String keyString[];
        private LayoutInflater myInflater;
        private ArrayList<HashMap<String, Object>> mAppList;
        private ItemView itemView;

        public History_listAdapter(ArrayList<HashMap<String, Object>> appList, String[] key){
            mAppList=appList;
            myInflater=(LayoutInflater) History.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            keyString=new String[key.length];
            // The keys are copied into a new array, so later changes to the caller's array do not
            // affect this adapter.
            System.arraycopy(key,0,keyString,0,key.length);
        }

        @Override
        public int getCount(){
            return mAppList.size();
        }

        @Override
        public Object getItem(int position){
            return mAppList.get(position);
        }

        @Override
        public long getItemId(int i){
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row gets its ItemView holder back from the view tag. A new row is
            // inflated and tagged only when no recycled view is passed in.
            if(convertView!=null)
            {
                itemView=(ItemView) convertView.getTag();
            }
            else
            {
                convertView=myInflater.inflate(R.layout.listview_history, null);

                itemView=new ItemView();
                itemView.Text_Time=(TextView) convertView.findViewById(R.id.Text_Time);
                itemView.Text_Content=(TextView) convertView.findViewById(R.id.Text_Content);
                convertView.setTag(itemView);
            }

            HashMap<String, Object> appInfo=mAppList.get(position);
            if(appInfo!=null)
            {
                String time=(String)appInfo.get(keyString[0]);
                String content=(String)appInfo.get(keyString[1]);
                itemView.Text_Time.setText(time);
                itemView.Text_Content.setText(content);
            }
            return convertView;
        }

        /**
         * Holds the two TextViews of a row so that getView does not repeat findViewById for
         * recycled rows.
         */
        private class ItemView{
            TextView Text_Content;
            TextView Text_Time;
        }
    }
}

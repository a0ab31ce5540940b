/*
 * Shows a news list fetched from the gateway's hs_app.php endpoint for a date range, 50 rows per
 * page. A search dialog picks start and end dates and starts a fresh load; scrolling to the bottom
 * and stopping loads the next page. NewsPost runs on a worker thread, builds the rows, then
 * appends them to the shared static ProductInformation.NewsList on the UI thread. IndexNum is the
 * paging offset that the search button, the scroll listener and NewsPost all read and change.
 */
package com.hs.kbro.kbrohs.ui;

import com.hs.kbro.kbrohs.BuildConfig;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.fragment.ProductInformation;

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

public class News extends KbroActivity implements OnScrollListener {

    Button                        Bt_Back, Bt_Search;
    ListView                      List_News;

    String                        start_Time, end_Time;
    /**
     * Paging offset in rows: 0 for the first page, raised by 50 before each scroll load, reset to
     * 0 by a new search, and lowered by 50 again when a page fails to load.
     */
    int                           IndexNum;

    ArrayList<HashMap<String, Object>>  Item      = new ArrayList<HashMap<String, Object>>();
    News_listAdapter              News_adapter;
    /**
     * Shared by both date pickers: each pick writes into it, so the next picker opens on the last
     * chosen date rather than today.
     */
    private Calendar              m_Calendar      = Calendar.getInstance();

    boolean                       shouldRefresh   = true;
    boolean                       isRefreshing    = false;
    /**
     * True only while the last list row is visible (set in onScroll); a scroll load starts only
     * when this is true.
     */
    boolean                       shouldLoadData  = true;
    /**
     * Set before a scroll load starts and cleared after NewsPost returns, so a second idle event
     * cannot start an overlapping load.
     */
    boolean                       isLoadingData   = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView so the layout is built without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_news);

        // Must run first: the listener setup below dereferences the buttons and list it assigns.
        ItemLoading();//宣告物件及載入設定
        //控制項
        {
            start_Time = "1900-01-01";
            // Built without zero padding; e.g. MONTH 0 becomes "1" and a day of 5 stays "5",
            // unlike the yyyy-MM-dd text the dialog pickers produce.
            end_Time   = "" + m_Calendar.get(Calendar.YEAR) + "-" + (m_Calendar.get(Calendar.MONTH) + 1) + "-" + m_Calendar.get(Calendar.DATE);
            IndexNum   = 0;
            Bt_Back.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            Bt_Search.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Declared final so the nested date and confirm listeners can read the chosen
                    // dates from these buttons.
                    final Button Start_Time, End_Time;

                    final Dialog dialog = new Dialog(News.this, R.style.MyDialog);
                    dialog.setContentView(R.layout.dialog_news_search);
                    dialog.setCanceledOnTouchOutside(false);//點對話盒外的畫面不會結束此對話盒

                    Window window = dialog.getWindow();
                    window.setGravity(Gravity.CENTER);
                    window.setWindowAnimations(R.style.DialogStyle);
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                    dialog.show();
                    {
                        Start_Time  = (Button) dialog.findViewById(R.id.Start_Time);
                        End_Time    = (Button) dialog.findViewById(R.id.End_Time);
                        Button YES  = (Button) dialog.findViewById(R.id.Bt_YES);
                        Button Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);

                        Start_Time.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                DatePickerDialog dateD = new DatePickerDialog(News.this, new OnDateSetListener() {
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        m_Calendar.set(Calendar.YEAR, year);
                                        m_Calendar.set(Calendar.MONTH, monthOfYear);
                                        m_Calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                        // The chosen date is stored only as the button's text; the
                                        // confirm button later reads it back from there.
                                        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
                                        Start_Time.setText(mFormat.format(m_Calendar.getTime()));
                                    }
                                }, m_Calendar.get(Calendar.YEAR), m_Calendar.get(Calendar.MONTH), m_Calendar.get(Calendar.DATE));
                                dateD.show();
                            }
                        });
                        End_Time.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                DatePickerDialog dateD = new DatePickerDialog(News.this, new OnDateSetListener() {
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        m_Calendar.set(Calendar.YEAR, year);
                                        m_Calendar.set(Calendar.MONTH, monthOfYear);
                                        m_Calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
                                        End_Time.setText(mFormat.format(m_Calendar.getTime()));
                                    }
                                }, m_Calendar.get(Calendar.YEAR), m_Calendar.get(Calendar.MONTH), m_Calendar.get(Calendar.DATE));
                                dateD.show();
                            }
                        });
                        Cancel.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        YES.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Offset 0 makes NewsPost replace the list and attach a new
                                // adapter instead of appending.
                                IndexNum = 0;
                                showProgressDialog();
                                // The request runs off the UI thread because Android throws
                                // NetworkOnMainThreadException for network calls on the main
                                // thread.
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            Thread.sleep(100);
                                            NewsPost(Start_Time.getText().toString(), End_Time.getText().toString());
                                        } catch (Exception e) { e.printStackTrace(); }
                                    }
                                }).start();
                            }
                        });
                        return;
                    }
                }
            });
            //設定列表
            News_adapter = new News_listAdapter(ProductInformation.NewsList, new String[] {"time", "subject", "content", "flag"});
            List_News.setAdapter(News_adapter);
            List_News.setOnScrollListener(this);
        }
    }

    private void ItemLoading() {
        //宣告
        {
            Bt_Back        = (Button) findViewById(R.id.Bt_Back);
            Bt_Search      = (Button) findViewById(R.id.Bt_Search);
            List_News      = (ListView) findViewById(R.id.List_News);
        }
    }

    /**
     * Must be called on a worker thread; all view changes inside are posted back with
     * runOnUiThread or go through ToolDialogRunner.
     */
    private void NewsPost(String S_Time, String E_Time) {
        HttpURLConnection Post = null;
        boolean loaded = false; //此頁是否取得
        try {
            int index;
            // Converts the offset to the server's index: 0 stays 0, 50 becomes 51, 100 becomes
            // 101.
            index       = (IndexNum > 0) ? IndexNum + 1 : IndexNum;
            URL url     = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");//用webService
            Post        = (HttpURLConnection) url.openConnection();
            Post.setRequestMethod("POST");
            Post.setReadTimeout(30000);
            Post.setConnectTimeout(30000);
            Post.setDoOutput(true);
            // Form-style body; amount=50 matches the step of 50 that onScrollStateChanged adds to
            // IndexNum.
            String data = "func=get_news_list&auth_key=" + Tool.SettingString(News.this, "USER", "auth_key") + "&date1=" + S_Time + "&date2=" + E_Time + "&index=" + index    + "&amount=50";
            OutputStream os = Post.getOutputStream();
            os.write(data.getBytes());
            os.flush();
            os.close();

            if (Post.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Only the first line of the response is read, so the whole JSON reply is expected
                // on one line.
                String Data    = new BufferedReader(new InputStreamReader(Post.getInputStream(), "UTF-8")).readLine();
                JSONObject res = new JSONObject(Data);
                if (res.getString("status").equals("OK")) {
                    // The "list" field arrives as a string and is parsed a second time into an
                    // array.
                    JSONArray list=new JSONArray(res.getString("list"));
                    int  count=list.length();
                    // The range is stored only on success, so later scroll loads reuse the last
                    // range that actually returned data.
                    start_Time      = S_Time;
                    end_Time        = E_Time;

                    if (IndexNum == 0) {
                        // The first page replaces the static list with a new one and builds an
                        // adapter over it; that adapter is attached later on the UI thread.
                        ProductInformation.NewsList = new ArrayList<HashMap<String, Object>>();
                        News_adapter = new News_listAdapter(ProductInformation.NewsList, new String[] {"time", "subject", "content", "flag"});
                    }

                    // Rows are collected in a local list so the shared list is changed only on the
                    // UI thread.
                    final ArrayList<HashMap<String, Object>> got = new ArrayList<HashMap<String, Object>>();
                    for(int i=0; i<count ; i++){
                        HashMap<String, Object> Item = new HashMap<String, Object>();
                        Item.put("time"   ,list.getJSONObject(i).getString("time"));
                        Item.put("subject",list.getJSONObject(i).getString("subject"));
                        Item.put("content",list.getJSONObject(i).getString("content"));
                        Item.put("flag",   list.getJSONObject(i).getString("flag"));
                        got.add(Item);
                    }
                    // Marks the page as fetched so the finally block keeps the advanced offset.
                    loaded = true;

                    runOnUiThread(new Runnable() {
                        public void run() {
                            ProductInformation.NewsList.addAll(got); // 列表在主執行緒變更
                            // IndexNum is read again when this runs on the UI thread, not when the
                            // runnable was created.
                            if (IndexNum == 0) {
                                List_News.setAdapter(News_adapter);
                                List_News.setOnScrollListener(News.this);
                            } else
                                News_adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // The server's own message is shown when status is not "OK"; no rows are added
                    // and loaded stays false.
                    new ToolDialogRunner(res.getString("msg")).done();
                }

            } else {
                new ToolDialogRunner(Tool.SettingString(News.this, "ERROR", "H101")).done();
            }
        } catch (SocketTimeoutException e) {
            // A connect or read timeout (30 s each) gets its own message key, separate from other
            // failures.
            new ToolDialogRunner(Tool.SettingString(News.this, "ERROR", "H111")).done();
        } catch (Exception e) {
            new ToolDialogRunner(Tool.SettingString(News.this, "ERROR", "H101")).done();
            e.printStackTrace();
        } finally {
            // E.g. a failed load at offset 100 drops it to 50; the next scroll adds 50 and
            // requests the same page again.
            if (!loaded && IndexNum > 0) IndexNum -= 50; //未取得的頁, 下次捲到底再取
            // The progress dialog is closed here, in the same step as the disconnect, once a
            // connection object exists.
            if (Post != null) {
                closeProgressDialog();
                Post.disconnect();
            }
        }
    }

    //製作新聞列表物件
    private class News_listAdapter extends BaseAdapter {

        private LayoutInflater myInflater;
        /**
         * Holder of the row currently being bound; reassigned on every getView call.
         */
        private ItemView itemView;
        /**
         * Keys are used by position: 0 time, 1 subject, 2 content, 3 flag.
         */
        private String[] keyString;
        /**
         * Holds the caller's list itself, so rows added to ProductInformation.NewsList show after
         * notifyDataSetChanged while this adapter is bound to that same list.
         */
        private ArrayList<HashMap<String, Object>> mAppList;

        public News_listAdapter(ArrayList<HashMap<String, Object>> appList  , String[] from) {
            this.mAppList = appList;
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

        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row already carries its holder in its tag, so the findViewById lookups
            // run once per inflated row.
            if (convertView != null) {
                itemView = (ItemView)convertView.getTag();
            } else {
                convertView = myInflater.inflate(R.layout.listview_news, null);
                //宣告Item裡元件
                itemView = new ItemView();
                itemView.Layout_New     = (RelativeLayout) convertView.findViewById(R.id.Layout_New);
                itemView.Text_Time      = (TextView) convertView.findViewById(R.id.Text_Time);
                itemView.Text_Title     = (TextView) convertView.findViewById(R.id.Text_Title);
                itemView.Text_Content   = (TextView) convertView.findViewById(R.id.Text_Content);

                convertView.setTag(itemView);
            }

            //如果項目有符合清單內容
            HashMap<String, Object> appInfo = mAppList.get(position);
            if (appInfo != null) {
                String time      = (String) appInfo.get(keyString[0]);
                String subject   = (String) appInfo.get(keyString[1]);
                String content   = (String) appInfo.get(keyString[2]);
                String flag      = (String) appInfo.get(keyString[3]);
                // Flag "0" hides the marker with INVISIBLE, which keeps its space in the layout;
                // any other value shows it. Both branches are needed because a recycled row keeps
                // its previous visibility.
                if(flag.equals("0"))
                    itemView.Layout_New.setVisibility(View.INVISIBLE);
                else
                    itemView.Layout_New.setVisibility(View.VISIBLE);
                itemView.Text_Time.setText(time);
                itemView.Text_Title.setText(subject);
                itemView.Text_Content.setText(content);
            }
            return convertView;
        }

        private class ItemView {
            RelativeLayout Layout_New;
            TextView Text_Time;
            TextView Text_Title;
            TextView Text_Content;
        }
    }

    /**
     * Loads the next page when scrolling stops while the last row is visible and no load is
     * running.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //載入更多
         if (scrollState == OnScrollListener.SCROLL_STATE_IDLE &&  shouldLoadData && !isLoadingData) {
            // Advanced before the request; NewsPost turns it into the server index and lowers it
            // back if the page fails.
            IndexNum += 50;
            isLoadingData = true;
            showProgressDialog();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(100);
                        NewsPost(start_Time, end_Time);
                    } catch (Exception e) { e.printStackTrace(); }
                    // Cleared whatever the outcome, so the next idle scroll at the bottom can
                    // retry.
                    isLoadingData = false;
                }
            }).start();
        }
    }

    /**
     * Recomputed on every scroll event; e.g. first visible 10, 8 visible, 18 total gives 10 + 8 =
     * 18, so loading is allowed.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        shouldLoadData  = false;
        shouldRefresh   = false;
        if (firstVisibleItem + visibleItemCount == totalItemCount )
            shouldLoadData = true;
    }
}

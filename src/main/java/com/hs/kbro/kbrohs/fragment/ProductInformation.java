/*
 * News tab. When the view is created it shows a progress dialog and fetches up to 50 news items on
 * a background thread. On the UI thread it then stores them in the static NewsList and binds them
 * to the list through a SimpleAdapter with a custom binder. Errors appear as ApiErrorPresent
 * dialogs, and the progress dialog closes whatever the result. When login state is lost, it starts
 * Login instead and onResume skips the title setup.
 */
package com.hs.kbro.kbrohs.fragment;

import com.hs.kbro.kbrohs.BuildConfig;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.api.Api;
import com.hs.kbro.kbrohs.api.ApiErrorPresent;
import com.hs.kbro.kbrohs.ui.Login;
import com.hs.kbro.kbrohs.ui.News;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// 產品資訊分頁: 最新消息, 點選開啟消息列表(News)
public class ProductInformation extends KbroFragment {
    /**
     * Static and public, so it outlives this fragment. A successful fetch replaces the reference
     * rather than editing the old list.
     */
    public static ArrayList<HashMap<String, Object>> NewsList = new ArrayList<HashMap<String, Object>>();

    View rootView;
    ListView List_News;

    @Override
    public void onResume() {
        super.onResume();
        if (finish)
            return;
        ((KbroActivity) getActivity()).getKbroTitle().setTitle(false, true, false);
        ((KbroActivity) getActivity()).getKbroTitle().setText(R.string.ProductInformationTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The view is still returned when redirecting to Login, so the
        // fragment always has a view.
        rootView = inflater.inflate(R.layout.fragment_productinformation, null);
        if (finish) {
            ((KbroActivity) getActivity()).startKbroActivity(Login.class, true);
            return rootView;
        }
        List_News = rootView.findViewById(R.id.List_News);
        List_News.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((KbroActivity) getActivity()).startKbroActivity(News.class);
            }
        });

        ((KbroActivity) getActivity()).showProgressDialog();
        // The request runs on a separate thread because Android does not allow network calls on
        // the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                NewsPost();
            }
        }).start();
        return rootView;
    }

    private void NewsPost() {
        final KbroActivity act = (KbroActivity) getActivity();
        try {
            Calendar c = Calendar.getInstance();
            // Requests items from the fixed start date up to today, from index 0, at most 50.
            // Calendar months are zero-based, hence the +1. Fields are not zero-padded, so month 3
            // and day 5 end the date as -3-5.
            String data = "func=get_news_list&auth_key=" + Tool.SettingString(act, "USER", "auth_key")
                    + "&date1=1900-01-01&date2=" + c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE)
                    + "&index=0&amount=50";
            JSONObject res = new Api(act).post(BuildConfig.GATEWAY + "/api_gw/hs_app.php", data);
            if (res != null) {
                if (res.getString("status").equals("OK")) {
                    JSONArray list = new JSONArray(res.getString("list"));
                    final ArrayList<HashMap<String, Object>> news = new ArrayList<HashMap<String, Object>>();
                    for (int i = 0; i < list.length(); i++) {
                        HashMap<String, Object> Item = new HashMap<String, Object>();
                        // Each field is read with getString, so a missing key throws and the whole
                        // fetch takes the generic H101 path.
                        Item.put("time", list.getJSONObject(i).getString("time"));
                        Item.put("subject", list.getJSONObject(i).getString("subject"));
                        Item.put("content", list.getJSONObject(i).getString("content"));
                        Item.put("flag", list.getJSONObject(i).getString("flag"));
                        news.add(Item);
                    }
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list and the new adapter are set together on the UI thread, so
                            // the ListView never sees a half-built list.
                            NewsList = news;
                            SimpleAdapter adapter = new SimpleAdapter(act, NewsList, R.layout.listview_news,
                                    new String[]{"time", "subject", "content", "flag"},
                                    new int[]{R.id.Text_Time, R.id.Text_Title, R.id.Text_Content, R.id.Layout_New});
                            // 新消息標記: flag 為 "0" 時隱藏
                            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                                @Override
                                public boolean setViewValue(View view, Object data, String text) {
                                    // Returning false lets SimpleAdapter bind the other views as
                                    // text in its default way.
                                    if (view.getId() != R.id.Layout_New)
                                        return false;
                                    // INVISIBLE keeps the badge's space, so rows with and without
                                    // it stay aligned.
                                    view.setVisibility("0".equals(text) ? View.INVISIBLE : View.VISIBLE);
                                    return true;
                                }
                            });
                            List_News.setAdapter(adapter);
                        }
                    });
                } else {
                    new ApiErrorPresent(act, res.getString("msg")).present();
                }
            } else {
                new ApiErrorPresent(act, Tool.SettingString(act, "ERROR", "H101")).present();
            }
        } catch (SocketTimeoutException e) {
            new ApiErrorPresent(act, Tool.SettingString(act, "ERROR", "H111")).present();
        } catch (Exception e) {
            new ApiErrorPresent(act, Tool.SettingString(act, "ERROR", "H101")).present();
            e.printStackTrace();
        } finally {
            act.closeProgressDialog();
        }
    }
}

/*
 * Loads a home's power outlets and other devices from a gateway API into one list, and lets the
 * user toggle an outlet or open a device's settings. Each time the activity resumes, a worker
 * thread posts get_power_list and rebuilds the shared Item list with outlet rows. It then starts a
 * second thread that posts get_cpe_list, appends the device rows, fetches an alert count per
 * device into Num_map with get_alert_count, and binds a new adapter on the UI thread. All four
 * requests use the same endpoint, the stored auth_key, 30-second timeouts and a one-line JSON
 * reply whose "status" must be "OK".
 */
package com.hs.kbro.kbrohs.menuui;

import com.hs.kbro.kbrohs.BuildConfig;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceActivity extends KbroActivity {
    Device_listAdapter Device_adapter;
    Button Bt_Back;
    ListView List_Device;
    /**
     * Rows shared by the worker threads and the adapter, each a map with the same eight String
     * keys and unused keys set to "". PowerPost replaces the list and DevicePost appends to it, so
     * outlet rows always come before device rows. The adapter holds this same list object.
     */
    ArrayList<HashMap<String, Object>> Item = new ArrayList<>();
    /**
     * Device mac to alert-count string. DevicePost replaces it before requesting counts, CountPost
     * fills it on the UI thread, and getView reads it to show the badge.
     */
    HashMap<String, Object> Num_map = new HashMap<>();
    @Override
    public void onResume() {
        super.onResume();
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    PowerPost();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ItemLoading must come after setContentView, which creates the views it looks up, and
        // before the listener, because Bt_Back stays null until ItemLoading assigns it.
        super.onCreate(savedInstanceState);
        CheckAutoLogin.Check(this, null);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_device);
        ItemLoading();
        Bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    // 物件建置
    private void ItemLoading() {
        Bt_Back     = (Button)      findViewById(R.id.Bt_Back);
        List_Device = (ListView)    findViewById(R.id.List_Device);
    }

    //取得電力供應(服務)設定內容
    private void PowerPost(){
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) (new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php")).openConnection();
            con.setRequestMethod("POST");
            con.setReadTimeout(30000);
            con.setConnectTimeout(30000);
            con.setDoOutput(true);
            // The body is form-encoded by hand. The auth_key from the "USER" settings is appended
            // as it is, without URL encoding.
            String urlParams = "func=get_power_list&auth_key=" + Tool.SettingString(DeviceActivity.this, "USER", "auth_key");
            OutputStream os = con.getOutputStream();
            os.write(urlParams.getBytes());
            os.flush();
            os.close();
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                // Only the first line of the reply is parsed, so the server must send the JSON on
                // one line. An empty body gives null, JSONObject then throws, and the generic
                // catch shows H101.
                String jsonString = in.readLine();
                JSONObject object = new JSONObject(jsonString);
                if (object.getString("status").equals("OK")) {
                    // "list" is read with getString and parsed again. Android's org.json turns a
                    // nested array into its JSON text, so this works whether the server sends an
                    // array or a string holding one.
                    JSONArray array = new JSONArray(object.getString("list"));
                    int arrayLength = array.length();
                    // A fresh list on each load keeps repeated resumes or reloads after a power
                    // toggle from piling up duplicate rows. Outlet rows fill only mac, location,
                    // sid and mode.
                    Item = new ArrayList<>();
                    for (int i = 0; i < arrayLength; i++) {
                        HashMap<String, Object> item = new HashMap<>();
                        item.put("mac", array.getJSONObject(i).getString("mac"));
                        item.put("type", "");
                        item.put("location", array.getJSONObject(i).getString("location"));
                        item.put("armed", "");
                        item.put("power", "");
                        item.put("network", "");
                        item.put("sid", array.getJSONObject(i).getString("sid"));
                        item.put("mode", array.getJSONObject(i).getString("mode"));
                        Item.add(item);
                    }
                    //其他設備(服務)設定內容
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DevicePost();
                        }
                    }).start();
                } else {
                    new ToolDialogRunner(object.getString("msg")).done();
                }
            } else {
                // A non-200 reply shows the text stored under ERROR/H101. A read or connect
                // timeout is caught separately and shows H111.
                new ToolDialogRunner(Tool.SettingString(DeviceActivity.this, "ERROR", "H101")).done();
            }
        }catch (SocketTimeoutException e) {
            new ToolDialogRunner(Tool.SettingString(DeviceActivity.this, "ERROR", "H111")).done();
        } catch (Exception e) {
            new ToolDialogRunner(Tool.SettingString(DeviceActivity.this, "ERROR", "H101")).done();
            e.printStackTrace();
        } finally {
            // The dialog is closed only if openConnection returned a connection, on success or
            // failure alike.
            if (con != null) {
                closeProgressDialog();
                con.disconnect();
            }
        }
    }
    //取得其他設備(服務)設定內容
    private void DevicePost(){
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) (new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php")).openConnection();
            con.setRequestMethod("POST");
            con.setReadTimeout(30000);
            con.setConnectTimeout(30000);
            con.setDoOutput(true);
            String urlParams = "func=get_cpe_list&auth_key=" + Tool.SettingString(DeviceActivity.this, "USER", "auth_key");
            OutputStream os = con.getOutputStream();
            os.write(urlParams.getBytes());
            os.flush();
            os.close();
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                String jsonString = in.readLine();
                JSONObject object = new JSONObject(jsonString);
                if (object.getString("status").equals("OK")) {
                    JSONArray array = new JSONArray(object.getString("list"));
                    int arrayLength = array.length();
                    //List 前面放電力供應(or)服務
                    for (int i = 0; i < arrayLength; i++) {
                        HashMap<String, Object> item = new HashMap<>();
                        item.put("mac", array.getJSONObject(i).getString("mac"));
                        item.put("type", array.getJSONObject(i).getString("type"));
                        item.put("location", array.getJSONObject(i).getString("location"));
                        item.put("armed", array.getJSONObject(i).getString("armed"));
                        item.put("power", array.getJSONObject(i).getString("power"));
                        item.put("network", array.getJSONObject(i).getString("network"));
                        // An empty sid and mode make getView draw this row as a device, not an
                        // outlet.
                        item.put("sid", "");
                        item.put("mode", "");
                        //加進List
                        Item.add(item);
                    }
                    // A new map drops the counts from the previous load, so a device that no
                    // longer reports a count shows no stale number.
                    Num_map = new HashMap<>();
                    //設備汪息留言數量
                    for (int i = 0; i < arrayLength; i++) {
                        // Counts are fetched one after another on this worker thread, so n devices
                        // cost n round trips before the list appears. Each CountPost queues its
                        // map update on the UI thread before the adapter runnable below is queued,
                        // so counts that succeed are in Num_map when the rows are first drawn.
                        CountPost(array.getJSONObject(i).getString("mac"));
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The key order fixes the indexes getView uses: 0 mac, 1 type, 2
                            // location, 3 armed, 4 power, 5 network, 6 sid, 7 mode.
                            Device_adapter = new Device_listAdapter(Item, new String[]{"mac", "type", "location", "armed", "power", "network", "sid", "mode"});
                            List_Device.setAdapter(Device_adapter);
                        }
                    });
                } else {
                    new ToolDialogRunner(object.getString("msg")).done();
                }
            } else {
                new ToolDialogRunner(Tool.SettingString(DeviceActivity.this, "ERROR", "H101")).done();
            }
        }catch (SocketTimeoutException e) {
            new ToolDialogRunner(Tool.SettingString(DeviceActivity.this, "ERROR", "H111")).done();
        } catch (Exception e) {
            new ToolDialogRunner(Tool.SettingString(DeviceActivity.this, "ERROR", "H101")).done();
            e.printStackTrace();
        } finally {
            if (con != null) {
                closeProgressDialog();
                con.disconnect();
            }
        }
    }
    //設備汪息留言數量
    private void CountPost(final String dipsid){
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) (new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php")).openConnection();
            con.setRequestMethod("POST");
            con.setReadTimeout(30000);
            con.setConnectTimeout(30000);
            con.setDoOutput(true);
            long systemTime = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // date2 is today in the device's default time zone, formatted yyyy-MM-dd. With date1
            // fixed at 1900-01-01, the range takes in every alert up to today.
            final String date2 = sdf.format(new Date(systemTime));
            String urlParams = "func=get_alert_count&auth_key=" + Tool.SettingString(DeviceActivity.this, "USER", "auth_key") + "&date1=1900-01-01+&date2=" + date2 + "&dipsid=" + dipsid;
            OutputStream os = con.getOutputStream();
            os.write(urlParams.getBytes());
            os.flush();
            os.close();
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                String jsonString = in.readLine();
                final JSONObject object = new JSONObject(jsonString);
                if (object.getString("status").equals("OK")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The count is written on the UI thread so that getView, which
                                // also runs there, reads the map from a single thread. It stays a
                                // String, which is why getView compares it with "0".
                                Num_map.put(dipsid, object.getString("count"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // A failure here does not stop the loop in DevicePost. The next device is
                    // still requested, and each failing device can raise its own dialog.
                    new ToolDialogRunner(object.getString("msg")).done();
                }
            } else {
                new ToolDialogRunner(Tool.SettingString(DeviceActivity.this, "ERROR", "H101")).done();
            }
        } catch (SocketTimeoutException e) {
            new ToolDialogRunner(Tool.SettingString(DeviceActivity.this, "ERROR", "H111")).done();
        } catch (Exception e) {
            new ToolDialogRunner(Tool.SettingString(DeviceActivity.this, "ERROR", "H101")).done();
            e.printStackTrace();
        } finally {
            if (con != null) {
                closeProgressDialog();
                con.disconnect();
            }
        }
    }
    //設備開關設定
    private void PowerEdit_Post(String mac, String mode){
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) (new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php")).openConnection();
            con.setRequestMethod("POST");
            con.setReadTimeout(30000);
            con.setConnectTimeout(30000);
            con.setDoOutput(true);
            // mode is the value the outlet should switch to, not its current state. The click
            // handler passes the opposite of the row's mode.
            String urlParams = "func=set_power&auth_key=" + Tool.SettingString(DeviceActivity.this, "USER", "auth_key") + "&mac=" + mac + "&mode=" + mode;
            OutputStream os = con.getOutputStream();
            os.write(urlParams.getBytes());
            os.flush();
            os.close();
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                String jsonString = in.readLine();
                JSONObject object = new JSONObject(jsonString);
                if (object.getString("status").equals("OK")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PowerPost();
                        }
                    }).start();
                } else {
                    new ToolDialogRunner(object.getString("msg"));
                }
            } else {
                new ToolDialogRunner(Tool.SettingString(DeviceActivity.this, "ERROR", "H101"));
            }
        } catch (SocketTimeoutException e) {
            new ToolDialogRunner(Tool.SettingString(DeviceActivity.this, "ERROR", "H111"));
        } catch (Exception e) {
            new ToolDialogRunner(Tool.SettingString(DeviceActivity.this, "ERROR", "H101"));
            e.printStackTrace();
        } finally {
            if (con != null) {
                // Closes the dialog opened by the power button's click handler.
                closeProgressDialog();
                con.disconnect();
            }
        }
    }
    //設備列表的Adapter
    private class Device_listAdapter extends BaseAdapter {
        private LayoutInflater myInflater;
        private ArrayList<HashMap<String, Object>> mAppList;
        private String[] keyString;
        private ItemView itemView;
        //列表管理初使化
        public Device_listAdapter(ArrayList<HashMap<String, Object>> appList, String[] from) {
            // The list is kept by reference, so rows appended to Item later are counted by
            // getCount. The key array is copied, so later changes to the caller's array have no
            // effect here.
            mAppList = appList;
            myInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        public long getItemId(int i) {
            // The row position doubles as its id, since the rows carry no numeric key.
            return i;
        }

        //用ViewHolder設定
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused. The itemView
            // field therefore holds only the row being built at that moment.
            convertView = myInflater.inflate(R.layout.listview_device, null);
            itemView = new ItemView();
            itemView.Img_Content        = (ImageView)       convertView.findViewById(R.id.Img_Content);
            itemView.Img_Power          = (ImageView)       convertView.findViewById(R.id.Img_Power);
            itemView.Layout_Remind      = (RelativeLayout)  convertView.findViewById(R.id.Layout_Remind);
            itemView.Text_Remind        = (TextView)        convertView.findViewById(R.id.Text_Remind);
            itemView.Text_Name          = (TextView)        convertView.findViewById(R.id.Text_Name);
            itemView.Text_Internet      = (TextView)        convertView.findViewById(R.id.Text_Internet);
            itemView.Text_Status        = (TextView)        convertView.findViewById(R.id.Text_Status);
            itemView.Text_Type          = (TextView)        convertView.findViewById(R.id.Text_Type);
            itemView.Bt_Edit            = (Button)          convertView.findViewById(R.id.Bt_Edit);
            itemView.Bt_Power           = (Button)          convertView.findViewById(R.id.Bt_Power);

            HashMap<String, Object> appInfo = mAppList.get(position);
            if (appInfo != null) {
                final String mac        = (String) appInfo.get(keyString[0]);
                final String type       = (String) appInfo.get(keyString[1]);
                final String location   = (String) appInfo.get(keyString[2]);
                final String armed      = (String) appInfo.get(keyString[3]);
                final String power      = (String) appInfo.get(keyString[4]);
                final String network    = (String) appInfo.get(keyString[5]);
                final String sid        = (String) appInfo.get(keyString[6]);
                final String mode       = (String) appInfo.get(keyString[7]);
                // The icon is chosen by type. Any type outside the five listed falls back to the
                // same icon as "power".
                if (type.equals("contact")) {
                    itemView.Img_Content.setImageResource(R.drawable.item_icon073);
                } else if (type.equals("motion")) {
                    itemView.Img_Content.setImageResource(R.drawable.item_icon074);
                } else if (type.equals("power")) {
                    itemView.Img_Content.setImageResource(R.drawable.item_icon078);
                } else if (type.equals("smoke")) {
                    itemView.Img_Content.setImageResource(R.drawable.item_icon079);
                } else if (type.equals("siren")) {
                    itemView.Img_Content.setImageResource(R.drawable.item_icon075);
                } else {
                    itemView.Img_Content.setImageResource(R.drawable.item_icon078);
                }
                itemView.Text_Name.setText(location);
                // An empty sid marks a row added by DevicePost. Rows from PowerPost carry a sid
                // and take the else branch as outlets.
                if (sid.equals("")) {
                    itemView.Bt_Power.setVisibility(View.INVISIBLE);
                    // network "1" shows the InternetError text and any other value shows
                    // InternetOK. For armed, "1" shows StatusOK and anything else StatusError.
                    if (network.equals("1")) {
                        itemView.Text_Internet.setText(getString(R.string.SecurityServiceInternet) + " " + getString(R.string.SecurityServiceInternetError));
                    } else {
                        itemView.Text_Internet.setText(getString(R.string.SecurityServiceInternet) + " " + getString(R.string.SecurityServiceInternetOK));
                    }
                    if (armed.equals("1")) {
                        itemView.Text_Status.setText(getString(R.string.SecurityServiceStatus) + " " + getString(R.string.SecurityServiceStatusOK));
                    } else {
                        itemView.Text_Status.setText(getString(R.string.SecurityServiceStatus) + " " + getString(R.string.SecurityServiceStatusError));
                    }
                    // For a type outside the five listed, Text_Type keeps whatever text the layout
                    // gives it.
                    if (type.equals("contact")) {
                        itemView.Text_Type.setText(getString(R.string.SecurityServiceType) + " " + getString(R.string.SecurityServiceContact));
                    } else if (type.equals("motion")) {
                        itemView.Text_Type.setText(getString(R.string.SecurityServiceType) + " " + getString(R.string.SecurityServiceMotion));
                    } else if (type.equals("power")) {
                        itemView.Text_Type.setText(getString(R.string.SecurityServiceType) + " " + getString(R.string.SecurityServicePower));
                    } else if (type.equals("smoke")) {
                        itemView.Text_Type.setText(getString(R.string.SecurityServiceType) + " " + getString(R.string.SecurityServiceSmoke));
                    } else if (type.equals("siren")) {
                        itemView.Text_Type.setText(getString(R.string.SecurityServiceType) + " " + getString(R.string.SecurityServiceSiren));
                    }
                    // power "1" selects one icon and any other value selects the other.
                    if (power.equals("1")) {
                        itemView.Img_Power.setImageResource(R.drawable.item_icon065);
                    } else {
                        itemView.Img_Power.setImageResource(R.drawable.item_icon064);
                    }
                    //device留言數目
                    if (Num_map.get(mac) != null) {
                        if ("0".equals(Num_map.get(mac))) {
                            itemView.Layout_Remind.setVisibility(View.INVISIBLE);
                        } else {
                            itemView.Text_Remind.setText((Num_map.get(mac)).toString());
                        }

                    }
                    // mac and location travel to Device_Set as extras. When that screen closes,
                    // onResume reloads the list.
                    itemView.Bt_Edit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            putExtra("mac", mac);
                            putExtra("location", location);
                            startKbroActivity(Device_Set.class);
                        }
                    });
                } else {
                    // An outlet row shows only its name and the toggle button. Every device field
                    // is hidden because the outlet rows carry those keys as "".
                    itemView.Text_Internet.setVisibility(View.INVISIBLE);
                    itemView.Text_Status.setVisibility(View.INVISIBLE);
                    itemView.Text_Type.setVisibility(View.INVISIBLE);
                    itemView.Img_Power.setVisibility(View.INVISIBLE);
                    itemView.Layout_Remind.setVisibility(View.INVISIBLE);
                    itemView.Bt_Edit.setVisibility(View.INVISIBLE);
                    // mode "0" picks one button background and any other value picks the other.
                    if (mode.equals("0")) {
                        itemView.Bt_Power.setBackgroundResource(R.drawable.item_btn062);
                    } else {
                        itemView.Bt_Power.setBackgroundResource(R.drawable.item_btn063);
                    }
                    itemView.Bt_Power.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is shown on the UI thread before the worker starts.
                            // PowerEdit_Post's finally block closes it.
                            showProgressDialog();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(100);
                                        // The request asks for the opposite state. Mode "0" sends
                                        // "1", and any other mode, for example "1", sends "0".
                                        if (mode.equals("0")) {
                                            PowerEdit_Post(mac,"1");
                                        } else {
                                            PowerEdit_Post(mac,"0");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    });
                }
            }
            return convertView;
        }

        /**
         * Holds the views of one inflated row so getView can look them up once and then fill them.
         */
        private class ItemView {
            ImageView       Img_Content;
            ImageView       Img_Power;
            RelativeLayout  Layout_Remind;
            TextView        Text_Remind;
            TextView        Text_Name;
            TextView        Text_Internet;
            TextView        Text_Status;
            TextView        Text_Type;
            Button          Bt_Edit;
            Button          Bt_Power;
        }
    }
}

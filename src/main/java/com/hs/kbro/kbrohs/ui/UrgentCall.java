/*
 * Lists emergency and personal contacts and lets the user dial one. onCreate binds the views,
 * builds the user_id form parameter from the intent, shows a progress dialog and starts a thread
 * that calls Post. Post sends a POST to the gateway and turns a successful JSON reply into rows of
 * name, picture and phone maps. It then installs UrgentCall_listAdapter on the main thread, and
 * failures are shown through ToolDialogRunner with a message looked up by error code. A tap on a
 * row checks the call permission and asks for confirmation before starting the phone intent.
 */
package com.hs.kbro.kbrohs.ui;

import com.hs.kbro.kbrohs.BuildConfig;
import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrgentCall extends KbroActivity {
    ListView List_UrgentCall;
    UrgentCall_listAdapter UrgentCall_adapter;
    /**
     * Row data that Post replaces on the worker thread and the adapter receives on the main
     * thread; each map holds name, picture (a drawable id) and phone.
     */
    ArrayList<HashMap<String, Object>> Item = new ArrayList<>();
    Button Bt_Back;
    int CALL_PHONEpermission = 0;
    /**
     * Appended to the request body as it stands, so it carries its own leading ampersand. onCreate
     * replaces it, and a missing extra makes it &user_id=null through string concatenation.
     */
    String user_id = "&user_id=" + "0";
    /**
     * Function : onCreate - ACTION
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_urgentcall);

        // Views must be bound before the listener below is set and before Post's UI update touches
        // List_UrgentCall.
        ItemLoading();
        user_id = "&user_id=" + getIntent().getStringExtra("user_id");

        Bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UrgentCall.this.finish();
            }
        });

        // Network work runs on a plain thread; Post closes this dialog in its finally block.
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    Post();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Function : ItemLoading - ACTION
     */
    private void ItemLoading() {
        Bt_Back = (Button) findViewById(R.id.Bt_Back);
        // ListView
        List_UrgentCall = (ListView) findViewById(R.id.List_UrgentCall);

    }
    /**
     * Function : Post - MISC
     */
    private void Post() {

        HttpURLConnection connection = null;
        try {
            // The endpoint is built from the build-time GATEWAY value plus a fixed path.
            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
            connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod("POST");
                // Read and connect timeouts are 30 s each; either one ends in a
                // SocketTimeoutException, which is handled below as error H111.
                connection.setReadTimeout(30000 /* milliseconds */);
                connection.setConnectTimeout(30000 /* milliseconds */);
                connection.setDoOutput(true);

                // Form-style body: func selects the contact list, auth_key is read from the USER
                // settings, and user_id is appended; for user 7 the body ends in &user_id=7.
                String sendData = "func=get_contact_list&auth_key=" + Tool.SettingString(UrgentCall.this, "USER", "auth_key") + user_id;
                OutputStream os = connection.getOutputStream();
                os.write(sendData.getBytes());
                os.flush();
                // The body is written and closed before getResponseCode, which completes the
                // request and waits for the reply.
                os.close();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // 取得傳回的資料
                    InputStream is = connection.getInputStream();
                    BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    // Only the first line is read, so the whole JSON reply is expected on one
                    // line.
                    String line = responseStreamReader.readLine();
                    // json
                    JSONObject contacts_json = new JSONObject(line);
                    String result, msg;
                    result = contacts_json.getString("status");
                    // Any status other than OK is shown to the user through the reply's msg field.
                    if (result.equals("OK")) {
                        // list is read as a string and parsed again, which accepts either an array
                        // value or a string holding array JSON.
                        JSONArray contact_list = new JSONArray(contacts_json.getString("list"));
                        int Listlength = contact_list.length();
                        // The rows are rebuilt from scratch: three fixed rows come first, then one
                        // row per contact, so two contacts give five rows.
                        Item = new ArrayList<>();
                        HashMap<String, Object> Temp = new HashMap<>();
                        Temp.put("name", getResources().getString(R.string.UrgentCallText0));
                        Temp.put("picture", R.drawable.item_icon068);
                        Temp.put("phone", "110");
                        Item.add(Temp);
                        Temp = new HashMap<>();
                        Temp.put("name", getResources().getString(R.string.UrgentCallText1));
                        Temp.put("picture", R.drawable.item_icon069);
                        Temp.put("phone", "119");
                        Item.add(Temp);
                        Temp = new HashMap<>();
                        Temp.put("name", getResources().getString(R.string.UrgentCallText2));
                        Temp.put("picture", R.drawable.item_icon070);
                        // The third fixed row takes its number from the reply's police field
                        // rather than from a constant.
                        Temp.put("phone", contacts_json.getString("police"));
                        Item.add(Temp);
                        // Contacts keep the server's order and all share the same icon.
                        for (int i = 0; i < Listlength; i++) {
                            Temp = new HashMap<>();
                            Temp.put("name", contact_list.getJSONObject(i).getString("user"));
                            Temp.put("picture", R.drawable.item_icon071);
                            Temp.put("phone", contact_list.getJSONObject(i).getString("phone"));
                            Item.add(Temp);
                        }
                        // The ListView may only be changed on the main thread, so the adapter is
                        // created and attached there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 設定自訂的adapter
                                UrgentCall_adapter = new UrgentCall_listAdapter(Item, new String[]{"name", "picture", "phone"});
                                List_UrgentCall.setAdapter(UrgentCall_adapter);
                            }
                        });
                    } else{
                        msg = contacts_json.getString("msg");
                        // The server's own message is shown in place of a local error text.
                        new ToolDialogRunner(msg).done();
                    }
                } else {
                    // A non-200 status gives the same H101 message as an unexpected exception.
                    new ToolDialogRunner(Tool.SettingString(UrgentCall.this, "ERROR", "H101")).done();
                }
            } catch (SocketTimeoutException e) {
                // These inner handlers cover the exchange after the connection is opened.
                new ToolDialogRunner(Tool.SettingString(UrgentCall.this, "ERROR", "H111")).done();
            } catch  (Exception e) {
                new ToolDialogRunner(Tool.SettingString(UrgentCall.this, "ERROR", "H101")).done();
                e.printStackTrace();
            }
        } catch (SocketTimeoutException e) {
            // These outer handlers cover URL creation and openConnection and map errors the same
            // way: a timeout gives H111, and anything else gives H101.
            new ToolDialogRunner(Tool.SettingString(UrgentCall.this, "ERROR", "H111")).done();
        } catch (Exception e) {
            new ToolDialogRunner(Tool.SettingString(UrgentCall.this, "ERROR", "H101")).done();
            e.printStackTrace();
        } finally {
            // The progress dialog is closed only when a connection object was created; disconnect
            // releases the connection.
            if (connection != null) {
                closeProgressDialog();
                connection.disconnect();
            }
        }

    }
    /**
     * Class-Function : UrgentCall_adapter
     */
    private class UrgentCall_listAdapter extends ArrayAdapter<HashMap<String, Object>> {
        /**
         * The adapter fills each row of Item from three map keys, given in the order name,
         * picture, phone; getView relies on that order.
         */
        private String[] keyString;
        private ItemView itemView;

        public UrgentCall_listAdapter(ArrayList<HashMap<String, Object>> appList, String[] keyString) {
            super(UrgentCall.this, R.layout.listview_urgentcall, android.R.id.text1, appList);
            // The key array is copied, so later changes to the caller's array don't alter which
            // keys the rows read.
            this.keyString = new String[keyString.length];
            System.arraycopy(keyString, 0, this.keyString, 0, keyString.length);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the holder stored in their tag. New rows are inflated by
            // ArrayAdapter from listview_urgentcall and get a fresh holder, so findViewById runs
            // only once per row view.
            if (convertView != null) {
                itemView = (ItemView) convertView.getTag();
            } else {
                convertView = super.getView(position, convertView, null);
                itemView = new ItemView();
                itemView.Img_Content = (ImageView) convertView.findViewById(R.id.Img_Content);
                itemView.Layout_Calling = (RelativeLayout) convertView.findViewById(R.id.Layout_Calling);
                itemView.Text_Content = (TextView) convertView.findViewById(R.id.Text_Content);
                convertView.setTag(itemView);
            }
            // itemView is a shared field reassigned in the branch above on every call, so here it
            // always refers to the row being bound.
            HashMap<String, Object> data = getItem(position);
            if (data != null) {
                final String name, phone;
                final int picture;
                name = (String)data.get(keyString[0]);
                // picture is stored as a boxed drawable id and unboxed here; a missing picture key
                // would throw a NullPointerException.
                picture = (int)data.get(keyString[1]);
                phone = (String)data.get(keyString[2]);
                itemView.Img_Content.setImageResource(picture);
                itemView.Text_Content.setText(name);

                // A new listener is set on every bind, so a recycled row dials the number of its
                // current position, captured in the final local phone.
                itemView.Layout_Calling.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //電話權限
                        CALL_PHONEpermission = ActivityCompat.checkSelfPermission(UrgentCall.this.getApplicationContext(), Manifest.permission.CALL_PHONE);
                        Log.d("CallDebug", "CALL_PHONEpermission:" + CALL_PHONEpermission);
                        if (CALL_PHONEpermission == PackageManager.PERMISSION_GRANTED) {
                            // final Dialog 相關
                            final Dialog dialog = new Dialog(UrgentCall.this, R.style.MyDialog);
                            // Setting For Dialog
                            dialog.setContentView(R.layout.dialog_twochose);
                            // Setting For Dialog
                            dialog.setCanceledOnTouchOutside(false);
                            // Setting For Dialog
                            Window window = dialog.getWindow();
                            // Setting For Dialog
                            window.setGravity(Gravity.CENTER);
                            // Setting For Dialog
                            window.setWindowAnimations(R.style.DialogStyle);
                            // showing Dialog
                            dialog.show();

                            // Views are looked up after show, inside the dialog's own content
                            // layout.
                            TextView Text_Content = (TextView) dialog.findViewById(R.id.Text_Content);
                            Button Bt_YES = (Button) dialog.findViewById(R.id.Bt_YES);
                            Button Bt_Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);

                            Text_Content.setGravity(Gravity.CENTER);
                            Text_Content.setText(phone);
                            Bt_YES.setText(R.string.CALL);
                            Bt_Cancel.setText(R.string.CANCEL);

                            Bt_Cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });

                            Bt_YES.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The dialog is dismissed before the phone intent starts, so
                                    // it does not stay open behind the dialer.
                                    dialog.dismiss();
                                    //電話
                                    String TEL = "tel:" + phone;
                                    Intent intent;
                                    // From Lollipop on, ACTION_DIAL only puts the number in the
                                    // dialer for the user to confirm; older versions use
                                    // ACTION_CALL, which places the call directly.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        intent = new Intent(Intent.ACTION_DIAL);
                                    } else {
                                        intent = new Intent(Intent.ACTION_CALL);
                                    }
                                    intent.setData(Uri.parse(TEL));
                                    startActivity(intent);
                                }
                            });
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    getString(R.string.CALL_PHONEpermissionText),
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP, 0, 0);
                            toast.setDuration(500);
                            toast.show();
                        }
                    }
                });

            }

            return convertView;
        }

        /**
         * View holder kept in each row's tag so the three child views are found only once.
         */
        private class ItemView {
            ImageView Img_Content;
            RelativeLayout Layout_Calling;
            TextView Text_Content;
        }

    }
}

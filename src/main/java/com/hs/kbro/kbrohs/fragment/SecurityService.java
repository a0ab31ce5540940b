/*
 * Drives a security-mode screen. Four mode buttons (values 1 to 4) are highlighted by
 * ModeChangeUI, and a list shows the devices fetched from the gateway. Every server call is a
 * blocking form POST to the same gateway endpoint, run on a background thread; it parses a
 * one-line JSON reply and posts UI work back through runOnUiThread, and failures appear as
 * one-button dialogs. onCreateView fetches the current mode, and onResume fills the shared lists
 * Item (devices with alert counts in Num_map) and Status_Item, which the two adapters read.
 * Confirming modes 1 to 3 calls SetPost; mode 4 first uploads the checkbox choices in Set_map
 * through SetUserPost and then calls SetPost(4), and a successful change reloads both lists.
 */
package com.hs.kbro.kbrohs.fragment;

import com.hs.kbro.kbrohs.BuildConfig;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.ui.SecurityService_Content;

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

public class SecurityService extends Fragment {

    /**
     * Inflated layout and its context; cxt is cast to the host activity for runOnUiThread, the
     * progress dialog, extras and navigation, so it must not be used before onCreateView runs.
     */
    View rootView;
    Context cxt;

    /**
     * Main device list; the status list field is reassigned to the list inside whichever mode
     * dialog was opened most recently.
     */
    ListView List_SecurityService;
    ListView List_SecurityServiceStatus;

    /**
     * The buttons open the confirmation dialog for mode 1 (In), 2 (Out), 3 (Night) and 4 (Set), in
     * that order.
     */
    Button Bt_In;
    Button Bt_Out;
    Button Bt_Night;
    Button Bt_Set;

    /**
     * Container whose background marks the active mode; ModeChangeUI gives it the highlight
     * drawable or clears it.
     */
    RelativeLayout Layout_In;
    RelativeLayout Layout_Out;
    RelativeLayout Layout_Night;
    RelativeLayout Layout_Set;

    /**
     * Mode icons; the active mode's icon is swapped for its alternate drawable by ModeChangeUI.
     */
    ImageView Img_In;
    ImageView Img_Out;
    ImageView Img_Night;
    ImageView Img_Set;


    /**
     * Device rows from get_cpe_list with keys mac, type, location, armed, power and network;
     * DevicePost replaces the whole list on a background thread, and the device adapter and the
     * row click handler read it.
     */
    ArrayList<HashMap<String, Object>> Item = new ArrayList<HashMap<String, Object>>();
    /**
     * Rows from get_security_usermode with keys mac, type, location and armed; each mode dialog
     * binds its adapter to whatever list this field holds at the moment it opens.
     */
    ArrayList<HashMap<String, Object>> Status_Item = new ArrayList<HashMap<String, Object>>();
    /**
     * Maps mac to "1" or "0" for the custom mode. Status adapter rows seed it from their armed
     * value, checkbox listeners edit it, and SetUserPost uploads it as JSON; opening the Set
     * dialog starts it empty again.
     */
    HashMap<String,Object> Set_map = new HashMap<>();
    /**
     * Maps mac to the alert count string returned by CountPost; the device adapter hides the row's
     * badge when the entry is missing or "0".
     */
    HashMap<String,Object> Num_map = new HashMap<>();

    SecurityService_listAdapter SecurityService_adapter;
    SecurityServiceStatus_listAdapter SecurityServiceStatus_adapter;

    /**
     * Last mode reported by get_security_mode; SetPost's parameter of the same name shadows it, so
     * a mode change does not update this field.
     */
    int mode;

    /**
     * Each time the screen resumes, sets the title, shows the progress dialog and starts two
     * independent loads. Each load closes the progress dialog in its own finally block.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((KbroActivity) getActivity()).getKbroTitle().setTitle(false, true, false);
        ((KbroActivity) getActivity()).getKbroTitle().setText(R.string.SecurityServiceTitle);
        ((KbroActivity) getActivity()).showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 100 ms before sending the device request; DevicePost then also fetches
                    // the alert count of every device before the list appears.
                    Thread.sleep(100);
                    DevicePost();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // Runs in parallel with the device load and fills Status_Item, which the mode dialogs
        // opened later will show.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    Status_Post();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds the screen, starts the current-mode query and wires the four mode dialogs and the
     * device row click.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the fragment's root view comes only from this layout file.
        rootView = inflater.inflate(R.layout.fragment_securityservice, null);
        cxt = rootView.getContext();

        // Must run before any listener below is attached, because it assigns the button, layout,
        // image and list fields used here.
        ItemLoading();

        ((KbroActivity) getActivity()).showProgressDialog();
        // Fetches the current mode off the UI thread; SearchModePost highlights it and closes the
        // progress dialog shown just above.
        new Thread(new Runnable() {//啟動執行緒
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    SearchModePost();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // Opens the mode-1 dialog: the device list in read-only form, with the checkboxes fixed by
        // the adapter's Status 1 rules, and a YES button that requests mode 1.
        Bt_In.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(cxt, R.style.MyDialog);
                dialog.setContentView(R.layout.dialog_securityservice_status);
                dialog.setCanceledOnTouchOutside(false);
                Window dialogWindow = dialog.getWindow();
                // Centres the dialog; the same window setup is repeated for each of the four
                // dialogs.
                dialogWindow.setGravity(Gravity.CENTER | Gravity.CENTER);
                dialogWindow.setWindowAnimations(R.style.DialogStyle); // 添加动画
                dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dialog.show();

                ImageView Img_Title = (ImageView) dialog.findViewById(R.id.Img_Title);
                TextView Text_Title = (TextView) dialog.findViewById(R.id.Text_Title);
                final Button Bt_YES = (Button) dialog.findViewById(R.id.Bt_YES);
                Button Bt_Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);
                // Rebinds the shared field to this dialog's list, replacing any list from a dialog
                // opened before.
                List_SecurityServiceStatus = (ListView) dialog.findViewById(R.id.List_SecurityServiceStatus);


                Img_Title.setImageResource(R.drawable.item_icon096);
                Text_Title.setText(R.string.SecurityServiceInTitle);

                // The key order is fixed, because the adapter reads the keys by index as mac,
                // type, location and armed.
                SecurityServiceStatus_adapter = new SecurityServiceStatus_listAdapter(Status_Item, new String[]{"mac","type","location","armed"},1);
                List_SecurityServiceStatus.setAdapter(SecurityServiceStatus_adapter);

                Bt_YES.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((KbroActivity) getActivity()).showProgressDialog();
                        // Sends the mode change off the UI thread; the dialog is dismissed
                        // straight away, and the result is reported later by SetPost's own dialog.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(100);
                                    SetPost(1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                        dialog.dismiss();
                    }
                });
                // Cancel only closes the dialog; no request is made and the mode highlight stays
                // as it was.
                Bt_Cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
        // Mode-2 dialog, built the same way as the mode-1 dialog; the adapter gets Status 2 and
        // YES requests mode 2.
        Bt_Out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(cxt, R.style.MyDialog);
                dialog.setContentView(R.layout.dialog_securityservice_status);
                dialog.setCanceledOnTouchOutside(false);
                Window dialogWindow = dialog.getWindow();
                dialogWindow.setGravity(Gravity.CENTER | Gravity.CENTER);
                dialogWindow.setWindowAnimations(R.style.DialogStyle); // 添加动画
                dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dialog.show();

                ImageView Img_Title = (ImageView) dialog.findViewById(R.id.Img_Title);
                TextView Text_Title = (TextView) dialog.findViewById(R.id.Text_Title);
                final Button Bt_YES = (Button) dialog.findViewById(R.id.Bt_YES);
                Button Bt_Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);
                List_SecurityServiceStatus = (ListView) dialog.findViewById(R.id.List_SecurityServiceStatus);




                Img_Title.setImageResource(R.drawable.item_icon098);
                Text_Title.setText(R.string.SecurityServiceOutTitle);

                // Status 2 makes the adapter pre-check contact, motion and smoke devices and lock
                // every checkbox.
                SecurityServiceStatus_adapter = new SecurityServiceStatus_listAdapter(Status_Item, new String[]{"mac","type","location","armed"},2);
                List_SecurityServiceStatus.setAdapter(SecurityServiceStatus_adapter);

                Bt_YES.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((KbroActivity) getActivity()).showProgressDialog();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(100);
                                    // Sends mode 2; on success SetPost highlights it and reloads
                                    // both lists.
                                    SetPost(2);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                        dialog.dismiss();
                    }
                });
                Bt_Cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
        // Mode-3 dialog; the adapter gets Status 3 and YES requests mode 3.
        Bt_Night.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(cxt, R.style.MyDialog);
                dialog.setContentView(R.layout.dialog_securityservice_status);
                dialog.setCanceledOnTouchOutside(false);
                Window dialogWindow = dialog.getWindow();
                dialogWindow.setGravity(Gravity.CENTER | Gravity.CENTER);
                dialogWindow.setWindowAnimations(R.style.DialogStyle); // 添加动画
                dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dialog.show();

                ImageView Img_Title = (ImageView) dialog.findViewById(R.id.Img_Title);
                TextView Text_Title = (TextView) dialog.findViewById(R.id.Text_Title);
                final Button Bt_YES = (Button) dialog.findViewById(R.id.Bt_YES);
                Button Bt_Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);
                List_SecurityServiceStatus = (ListView) dialog.findViewById(R.id.List_SecurityServiceStatus);


                Img_Title.setImageResource(R.drawable.item_icon100);
                Text_Title.setText(R.string.SecurityServiceNightTitle);

                // Status 3 pre-checks contact and smoke devices and locks every checkbox.
                SecurityServiceStatus_adapter = new SecurityServiceStatus_listAdapter(Status_Item, new String[]{"mac","type","location","armed"},3);
                List_SecurityServiceStatus.setAdapter(SecurityServiceStatus_adapter);

                Bt_YES.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ((KbroActivity) getActivity()).showProgressDialog();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(100);
                                    // Sends mode 3 on a worker thread after the same 100 ms delay.
                                    SetPost(3);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                        dialog.dismiss();
                    }
                });
                Bt_Cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
        // Mode-4 dialog. This is the only one whose checkboxes the user can change, and its YES
        // button uploads those choices before switching the mode.
        Bt_Set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(cxt, R.style.MyDialog);
                dialog.setContentView(R.layout.dialog_securityservice_status);
                dialog.setCanceledOnTouchOutside(false);
                Window dialogWindow = dialog.getWindow();
                dialogWindow.setGravity(Gravity.CENTER | Gravity.CENTER);
                dialogWindow.setWindowAnimations(R.style.DialogStyle); // 添加动画
                dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dialog.show();

                ImageView Img_Title = (ImageView) dialog.findViewById(R.id.Img_Title);
                TextView Text_Title = (TextView) dialog.findViewById(R.id.Text_Title);
                final Button Bt_YES = (Button) dialog.findViewById(R.id.Bt_YES);
                Button Bt_Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);
                List_SecurityServiceStatus = (ListView) dialog.findViewById(R.id.List_SecurityServiceStatus);

                // Starts the map empty so each row's checkbox begins from the server's armed
                // value; getView only seeds keys that are missing, so an old map would keep
                // earlier edits.
                Set_map = new HashMap<>();



                Img_Title.setImageResource(R.drawable.item_icon102);
                Text_Title.setText(R.string.SecurityServiceSetTitle);

                // Status 4 leaves the checkboxes clickable and sets each one from Set_map, which
                // the checkbox listeners then update.
                SecurityServiceStatus_adapter = new SecurityServiceStatus_listAdapter(Status_Item, new String[]{"mac","type","location","armed"},4);
                List_SecurityServiceStatus.setAdapter(SecurityServiceStatus_adapter);

                Bt_YES.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ((KbroActivity) getActivity()).showProgressDialog();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(100);
                                    // Uploads Set_map first; SetPost(4) runs on this same thread
                                    // only after the server accepts it.
                                    SetUserPost();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                        dialog.dismiss();
                    }
                });
                Bt_Cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        // Opens the detail screen for the tapped device. Position indexes Item, the list the
        // current device adapter was built from; the mac goes under "dipsid" and the location
        // under "TITLE".
        List_SecurityService.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ((KbroActivity)cxt).putExtra("dipsid",Item.get(position).get("mac").toString());
                ((KbroActivity)cxt).putExtra("TITLE",Item.get(position).get("location").toString());
                ((KbroActivity)cxt).startKbroActivity(SecurityService_Content.class);

            }
        });

        // Returned before any of the started requests has finished; the lists and the highlight
        // fill in later from the background threads.
        return rootView;
    }

    /**
     * Looks up the static views in rootView, so it may run only after inflation; every later view
     * access relies on these fields being set.
     */
    private void ItemLoading() {

        Layout_In = (RelativeLayout) rootView.findViewById(R.id.Layout_In);
        Layout_Out = (RelativeLayout) rootView.findViewById(R.id.Layout_Out);
        Layout_Night = (RelativeLayout) rootView.findViewById(R.id.Layout_Night);
        Layout_Set = (RelativeLayout) rootView.findViewById(R.id.Layout_Set);
        Bt_In = (Button) rootView.findViewById(R.id.Bt_In);
        Bt_Out = (Button) rootView.findViewById(R.id.Bt_Out);
        Bt_Night = (Button) rootView.findViewById(R.id.Bt_Night);
        Bt_Set = (Button) rootView.findViewById(R.id.Bt_Set);
        Img_In = (ImageView) rootView.findViewById(R.id.Img_In);
        Img_Out = (ImageView) rootView.findViewById(R.id.Img_Out);
        Img_Night = (ImageView) rootView.findViewById(R.id.Img_Night);
        Img_Set = (ImageView) rootView.findViewById(R.id.Img_Set);
        List_SecurityService = (ListView) rootView.findViewById(R.id.List_SecurityService);
    }

    /**
     * Highlights one mode: it gives that layout the highlight background, clears the other three
     * and shows the alternate icon for the chosen mode only. For example, mode 2 highlights
     * Layout_Out and sets Img_Out to icon099, while the other images get 096, 100 and 102. A value
     * outside 1 to 4 leaves the views untouched. It must run on the UI thread.
     */
    private void ModeChangeUI(int int_mode){
        switch (int_mode){
            case 1:
                Layout_In.setBackgroundResource(R.drawable.item_bg114);
                Layout_Out.setBackground(null);
                Layout_Night.setBackground(null);
                Layout_Set.setBackground(null);

                Img_In.setImageResource(R.drawable.item_icon097);
                Img_Out.setImageResource(R.drawable.item_icon098);
                Img_Night.setImageResource(R.drawable.item_icon100);
                Img_Set.setImageResource(R.drawable.item_icon102);
                break;
            case 2:
                Layout_In.setBackground(null);
                Layout_Out.setBackgroundResource(R.drawable.item_bg114);
                Layout_Night.setBackground(null);
                Layout_Set.setBackground(null);

                Img_In.setImageResource(R.drawable.item_icon096);
                Img_Out.setImageResource(R.drawable.item_icon099);
                Img_Night.setImageResource(R.drawable.item_icon100);
                Img_Set.setImageResource(R.drawable.item_icon102);
                break;
            case 3:
                Layout_In.setBackground(null);
                Layout_Out.setBackground(null);
                Layout_Night.setBackgroundResource(R.drawable.item_bg114);
                Layout_Set.setBackground(null);

                Img_In.setImageResource(R.drawable.item_icon096);
                Img_Out.setImageResource(R.drawable.item_icon098);
                Img_Night.setImageResource(R.drawable.item_icon101);
                Img_Set.setImageResource(R.drawable.item_icon102);
                break;
            case 4:
                Layout_In.setBackground(null);
                Layout_Out.setBackground(null);
                Layout_Night.setBackground(null);
                Layout_Set.setBackgroundResource(R.drawable.item_bg114);

                Img_In.setImageResource(R.drawable.item_icon096);
                Img_Out.setImageResource(R.drawable.item_icon098);
                Img_Night.setImageResource(R.drawable.item_icon100);
                Img_Set.setImageResource(R.drawable.item_icon103);
                break;
        }
    }

    /**
     * Shows a one-button message through Tool.OneChose on the UI thread, so the background request
     * methods can call it directly.
     */
    void oneChoseDialog(final String msg) {
        ((KbroActivity) cxt).runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Tool.OneChose(cxt, msg);
                    }
                }
        );
    }

    /**
     * Asks the gateway for the current mode. This method sets the pattern the other requests copy:
     * a POST with func and auth_key, 30-second timeouts, only the first reply line parsed as JSON,
     * and a "status" of "OK" or a "msg" to display.
     */
    private void SearchModePost() {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setDoOutput(true);

            // The auth key comes from Tool's settings store under USER, and the values are joined
            // into the body as they are.
            String urlParameters = "func=get_security_mode" + "&auth_key=" + Tool.SettingString(cxt, "USER", "auth_key");

            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(urlParameters.getBytes());
            outputStream.flush();
            outputStream.close();

            // getResponseCode sends the request and waits; only HTTP 200 is parsed, and any other
            // code shows the text stored under ERROR/H101.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { //連線OK後得到內容

                String readLine = null;
                BufferedReader responseOutput = null;
                responseOutput = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));//網頁回傳的內容
                // Only one line is read, so the whole JSON reply must arrive on a single line or
                // JSONObject will fail and the H101 text is shown.
                readLine = responseOutput.readLine();
                JSONObject json = new JSONObject(readLine);
                if (json.getString("status").equals("OK")){
                    // The field is written here on the worker thread and read by the posted
                    // Runnable, which highlights the reported mode.
                    mode = json.getInt("mode");
                    ((KbroActivity) cxt).runOnUiThread(new Runnable() {//執行緒
                        @Override
                        public void run() {
                            ModeChangeUI(mode);
                        }
                    });
                }
                else {
                    oneChoseDialog(json.getString("msg"));
                }
            } else
                oneChoseDialog(Tool.SettingString(cxt, "ERROR", "H101"));
        } catch (SocketTimeoutException e) {
            oneChoseDialog(Tool.SettingString(cxt, "ERROR", "H111"));
        } catch (Exception e) {
            oneChoseDialog(Tool.SettingString(cxt, "ERROR", "H101"));
            e.printStackTrace();
        } finally { //關閉連接
            if (urlConnection != null) {
                ((KbroActivity) cxt).closeProgressDialog();
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Loads the device list into Item, then fetches each device's alert count one by one on this
     * same thread, and only then posts a new adapter. With three devices that makes four
     * sequential round trips before the list appears.
     */
    private void DevicePost() {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setDoOutput(true);

            String urlParameters = "func=get_cpe_list" + "&auth_key=" + Tool.SettingString(cxt, "USER", "auth_key");
            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(urlParameters.getBytes());
            outputStream.flush();
            outputStream.close();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { //連線OK後得到內容
                String readLine = null;
                BufferedReader responseOutput = null;
                responseOutput = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));//網頁回傳的內容
                readLine = responseOutput.readLine();
                JSONObject json = new JSONObject(readLine);
                if (json.getString("status").equals("OK")){
                    // Reads "list" through getString and parses the text, so a reply works whether
                    // the server sends the list as a JSON array or as a string holding one.
                    JSONArray List_Array = new JSONArray(json.getString("list"));
                    int listcount = List_Array.length();
                    // Assigns a new list instead of clearing the old one, so the current adapter
                    // keeps its old rows until the new adapter is set below.
                    Item = new ArrayList<>();
                    for (int i = 0; i < listcount; i++) {
                        HashMap<String, Object> item = new HashMap<String, Object>();
                        // getString throws if any key is missing, which abandons the whole list
                        // and shows the H101 text through the generic catch.
                        item.put("mac", List_Array.getJSONObject(i).getString("mac"));
                        item.put("type", List_Array.getJSONObject(i).getString("type"));
                        item.put("location", List_Array.getJSONObject(i).getString("location"));
                        item.put("armed", List_Array.getJSONObject(i).getString("armed"));
                        item.put("power", List_Array.getJSONObject(i).getString("power"));
                        item.put("network", List_Array.getJSONObject(i).getString("network"));
                        Item.add(item);
                    }
                    // Counts start fresh on each reload, so a device that leaves the list also
                    // loses its stale count.
                    Num_map = new HashMap<>();
                    for (int n = 0; n < listcount; n++){
                        // CountPost catches its own errors, so one failed count shows a dialog but
                        // the loop still continues to the next device.
                        CountPost(List_Array.getJSONObject(n).getString("mac"));
                    }

                    ((KbroActivity) cxt).runOnUiThread(new Runnable() {//執行緒
                        @Override
                        public void run() {
                            // Built on the UI thread after every count has been stored, so each
                            // row's badge reads a complete Num_map.
                            SecurityService_adapter = new SecurityService_listAdapter(Item, new String[]{"mac","type","location","armed","power","network"});
                            List_SecurityService.setAdapter(SecurityService_adapter);
                        }
                    });
                }
                else {
                    oneChoseDialog(json.getString("msg"));
                }
            } else
                oneChoseDialog(Tool.SettingString(cxt, "ERROR", "H101"));
        } catch (SocketTimeoutException e) {
            oneChoseDialog(Tool.SettingString(cxt, "ERROR", "H111"));
        } catch (Exception e) {
            oneChoseDialog(Tool.SettingString(cxt, "ERROR", "H101"));
            e.printStackTrace();
        } finally { //關閉連接
            if (urlConnection != null) {
                ((KbroActivity) cxt).closeProgressDialog();
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Loads the per-device armed list used by the mode dialogs into Status_Item. It makes no UI
     * change, so a dialog only sees the new data if it is opened after this finishes.
     */
    private void Status_Post() {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setDoOutput(true);

            String urlParameters = "func=get_security_usermode" + "&auth_key=" + Tool.SettingString(cxt, "USER", "auth_key");
            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(urlParameters.getBytes());
            outputStream.flush();
            outputStream.close();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { //連線OK後得到內容
                String readLine = null;
                BufferedReader responseOutput = null;
                responseOutput = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));//網頁回傳的內容
                readLine = responseOutput.readLine();
                JSONObject json = new JSONObject(readLine);
                if (json.getString("status").equals("OK")) {
                    JSONArray List_Array = new JSONArray(json.getString("list"));
                    int listcount = List_Array.length();
                    // Replaced rather than cleared, so a dialog that is already open keeps the
                    // list it was given.
                    Status_Item = new ArrayList<>();
                    for (int i = 0; i < listcount; i++) {
                        HashMap<String, Object> item = new HashMap<String, Object>();

                        item.put("mac", List_Array.getJSONObject(i).getString("mac"));
                        item.put("type", List_Array.getJSONObject(i).getString("type"));
                        item.put("location", List_Array.getJSONObject(i).getString("location"));
                        item.put("armed", List_Array.getJSONObject(i).getString("armed"));
                        Status_Item.add(item);
                    }

                }
                else {
                    oneChoseDialog(json.getString("msg"));
                }
            } else
                oneChoseDialog(Tool.SettingString(cxt, "ERROR", "H101"));
        } catch (SocketTimeoutException e) {
            oneChoseDialog(Tool.SettingString(cxt, "ERROR", "H111"));
        } catch (Exception e) {
            oneChoseDialog(Tool.SettingString(cxt, "ERROR", "H101"));
            e.printStackTrace();
        } finally { //關閉連接
            if (urlConnection != null) {
                ((KbroActivity) cxt).closeProgressDialog();
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Uploads the custom-mode checkbox states and, if the server accepts them, switches to mode 4
     * through SetPost on this same thread.
     */
    private void SetUserPost() {
        HttpURLConnection urlConnection = null;
        try {
            // Snapshots the map at this moment; for example, entries m1 to "1" and m2 to "0"
            // become {"m1":"1","m2":"0"}, and checkbox changes made after this point are not sent.
            JSONObject Set_json = new JSONObject(Set_map);

            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setDoOutput(true);

            // The JSON text is appended as the armed parameter as it stands.
            String urlParameters = "func=set_security_usermode" + "&auth_key=" + Tool.SettingString(cxt, "USER", "auth_key")
                                    + "&armed=" + Set_json;
            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(urlParameters.getBytes());
            outputStream.flush();
            outputStream.close();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { //連線OK後得到內容
                String readLine = null;
                BufferedReader responseOutput = null;
                responseOutput = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));//網頁回傳的內容
                readLine = responseOutput.readLine();
                JSONObject json = new JSONObject(readLine);
                if (json.getString("status").equals("OK")){
                    // Mode 4 is requested only after the user-mode save succeeds; if the save
                    // fails, the mode and the highlight stay unchanged.
                    SetPost(4);
                }
                else {
                    oneChoseDialog(json.getString("msg"));
                }
            } else
                oneChoseDialog(Tool.SettingString(cxt, "ERROR", "H101"));
        } catch (SocketTimeoutException e) {
            oneChoseDialog(Tool.SettingString(cxt, "ERROR", "H111"));
        } catch (Exception e) {
            oneChoseDialog(Tool.SettingString(cxt, "ERROR", "H101"));
            e.printStackTrace();
        } finally { //關閉連接
            if (urlConnection != null) {
                ((KbroActivity) cxt).closeProgressDialog();
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Asks the gateway to switch to the given mode (1 to 4). On success it shows the success
     * message, highlights the mode and reloads both lists on two new threads.
     */
    private void SetPost(final int mode) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setDoOutput(true);

            String urlParameters = "func=set_security_mode" + "&auth_key=" + Tool.SettingString(cxt, "USER", "auth_key")
                                    + "&mode=" + mode;
            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(urlParameters.getBytes());
            outputStream.flush();
            outputStream.close();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { //連線OK後得到內容
                String readLine = null;
                BufferedReader responseOutput = null;
                responseOutput = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));//網頁回傳的內容
                readLine = responseOutput.readLine();
                JSONObject json = new JSONObject(readLine);
                if (json.getString("status").equals("OK")){
                    // The success message is shown before the highlight changes; both are posted
                    // to the UI thread.
                    oneChoseDialog(cxt.getString(R.string.SecurityServiceChangeOK));
                    ((KbroActivity) cxt).runOnUiThread(new Runnable() {//執行緒
                        @Override
                        public void run() {
                            // Reads the final parameter captured by the Runnable, so the highlight
                            // always matches the mode that was just sent.
                            ModeChangeUI(mode);
                        }
                    });
                    // These reloads start without a delay and without showing the progress dialog
                    // again, although each one still calls closeProgressDialog in its finally
                    // block.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DevicePost();
                        }
                    }).start();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Status_Post();
                        }
                    }).start();
                }
                else {
                    oneChoseDialog(json.getString("msg"));
                }
            } else
                oneChoseDialog(Tool.SettingString(cxt, "ERROR", "H101"));
        } catch (SocketTimeoutException e) {
            oneChoseDialog(Tool.SettingString(cxt, "ERROR", "H111"));
        } catch (Exception e) {
            oneChoseDialog(Tool.SettingString(cxt, "ERROR", "H101"));
            e.printStackTrace();
        } finally { //關閉連接
            if (urlConnection != null) {
                ((KbroActivity) cxt).closeProgressDialog();
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Fetches the alert count for one device, passed as dipsid (the device's mac), and stores it
     * in Num_map. It is called once per device from DevicePost's worker thread.
     */
    private void CountPost( String dipsid) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setDoOutput(true);

            // date2 is today's date in the device's default time zone as yyyy-MM-dd; date1 is a
            // fixed early date, so the count covers everything up to today.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date curDate = new Date(System.currentTimeMillis());//獲取當前時間
            String today = simpleDateFormat.format(curDate);

            String urlParameters = "func=get_alert_count" + "&auth_key=" + Tool.SettingString(cxt, "USER", "auth_key")
                                    + "&date1=1900-01-01+" + "&date2=" + today + "&dipsid=" + dipsid;
            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(urlParameters.getBytes());
            outputStream.flush();
            outputStream.close();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String readLine = null;
                BufferedReader responseOutput = null;
                responseOutput = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                readLine = responseOutput.readLine();
                JSONObject json = new JSONObject(readLine);
                if (json.getString("status").equals("OK")){
                    // Stored as the returned string keyed by the mac; the adapter compares it with
                    // "0" and shows it as it is.
                    Num_map.put(dipsid, json.getString("count"));
                }
                else {
                    // Unlike the other requests, a non-OK status here shows the ERROR/H101 text
                    // instead of the server's msg.
                    oneChoseDialog(Tool.SettingString(cxt, "ERROR", "H101"));
                }
            } else
                oneChoseDialog(Tool.SettingString(cxt, "ERROR", "H101"));
        } catch (SocketTimeoutException e) {
            oneChoseDialog(Tool.SettingString(cxt, "ERROR", "H111"));
        } catch (Exception e) {
            oneChoseDialog(Tool.SettingString(cxt, "ERROR", "H101"));
            e.printStackTrace();
        } finally { //關閉連接
            if (urlConnection != null) {
                ((KbroActivity) cxt).closeProgressDialog();
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Builds one row per device from Item: a type icon and text, location, network and armed text,
     * a power icon and an alert-count badge from Num_map.
     */
    private class SecurityService_listAdapter extends BaseAdapter {

        private ArrayList<HashMap<String, Object>> mAppList;
        private LayoutInflater myInflater;
        private SecurityService_listAdapter.ItemView itemView;
        private String[] keyString;

        public SecurityService_listAdapter(ArrayList<HashMap<String, Object>> appList, String[] key) {
            this.mAppList = appList;
            myInflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.keyString = new String[key.length];
            // Copies the key array, so later changes to the caller's array do not affect this
            // adapter.
            System.arraycopy(key, 0, this.keyString, 0, key.length);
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
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call and ignores convertView, so a row never carries a
            // previous row's visibility or text.
            convertView = myInflater.inflate(R.layout.listview_securityservice, null);
            this.itemView = new SecurityService_listAdapter.ItemView();
            this.itemView.Img_Content = (ImageView) convertView.findViewById(R.id.Img_Content);
            this.itemView.Img_Power = (ImageView) convertView.findViewById(R.id.Img_Power);
            this.itemView.Layout_Remind = (RelativeLayout) convertView.findViewById(R.id.Layout_Remind);
            this.itemView.Text_Remind = (TextView) convertView.findViewById(R.id.Text_Remind);
            this.itemView.Text_Name = (TextView) convertView.findViewById(R.id.Text_Name);
            this.itemView.Text_Internet = (TextView) convertView.findViewById(R.id.Text_Internet);
            this.itemView.Text_Status = (TextView) convertView.findViewById(R.id.Text_Status);
            this.itemView.Text_Type = (TextView) convertView.findViewById(R.id.Text_Type);


            HashMap<String, Object> item = mAppList.get(position);
            if (item != null) {
                // Keys are read by index, so the array must list mac, type, location, armed, power
                // and network in that order; any other order breaks the row.
                final String mac_s = (String) item.get(keyString[0]);
                final String type_s = (String) item.get(keyString[1]);
                String location_s = (String) item.get(keyString[2]);
                String armed_s = (String) item.get(keyString[3]);
                String power_s = (String) item.get(keyString[4]);
                String network_s = (String) item.get(keyString[5]);


                // A type outside these five leaves the layout's default icon, and the type text
                // below is also left unset.
                if (type_s.equals("contact"))
                    itemView.Img_Content.setImageResource(R.drawable.item_icon073);
                else if (type_s.equals("motion"))
                    itemView.Img_Content.setImageResource(R.drawable.item_icon074);
                else if (type_s.equals("power"))
                    itemView.Img_Content.setImageResource(R.drawable.item_icon078);
                else if (type_s.equals("smoke"))
                    itemView.Img_Content.setImageResource(R.drawable.item_icon079);
                else if (type_s.equals("siren"))
                    itemView.Img_Content.setImageResource(R.drawable.item_icon075);

                itemView.Text_Name.setText(location_s);

                // Here "1" selects the error text and any other value selects OK, the opposite of
                // the armed check below, where "1" means OK.
                if (network_s.equals("1")){
                    itemView.Text_Internet.setText(getString(R.string.SecurityServiceInternet) + " " + getString(R.string.SecurityServiceInternetError));
                }
                else {
                    itemView.Text_Internet.setText(getString(R.string.SecurityServiceInternet) + " " + getString(R.string.SecurityServiceInternetOK));
                }

                if (armed_s.equals("1")){
                    itemView.Text_Status.setText(getString(R.string.SecurityServiceStatus) + " " + getString(R.string.SecurityServiceStatusOK));
                }
                else {
                    itemView.Text_Status.setText(getString(R.string.SecurityServiceStatus) + " " + getString(R.string.SecurityServiceStatusError));
                }
                if (type_s.equals("contact"))
                    itemView.Text_Type.setText(getString(R.string.SecurityServiceType) + " " + getString(R.string.SecurityServiceContact));
                else if (type_s.equals("motion"))
                    itemView.Text_Type.setText(getString(R.string.SecurityServiceType) + " " + getString(R.string.SecurityServiceMotion));
                else if (type_s.equals("power"))
                    itemView.Text_Type.setText(getString(R.string.SecurityServiceType) + " " + getString(R.string.SecurityServicePower));
                else if (type_s.equals("smoke"))
                    itemView.Text_Type.setText(getString(R.string.SecurityServiceType) + " " + getString(R.string.SecurityServiceSmoke));
                else if (type_s.equals("siren"))
                    itemView.Text_Type.setText(getString(R.string.SecurityServiceType) + " " + getString(R.string.SecurityServiceSiren));

                // A power value of "1" shows icon065; anything else, including "0", shows icon064.
                if (power_s.equals("1"))
                    itemView.Img_Power.setImageResource(R.drawable.item_icon065);
                else
                    itemView.Img_Power.setImageResource(R.drawable.item_icon064);

                // Hides the badge when the device has no count or a count of "0"; a count of "3"
                // stays visible with the text "3".
                if (Num_map.get(mac_s) == null || Num_map.get(mac_s).equals("0")){
                    itemView.Layout_Remind.setVisibility(View.INVISIBLE);
                }
                else {
                    itemView.Text_Remind.setText(Num_map.get(mac_s).toString());
                }
            }
            return convertView;
        }

        /**
         * Holds the row's views during one getView call; it is rebuilt for every row.
         */
        private class ItemView {

            ImageView Img_Content;
            ImageView Img_Power;
            RelativeLayout Layout_Remind;
            TextView Text_Remind;
            TextView Text_Name;
            TextView Text_Internet;
            TextView Text_Status;
            TextView Text_Type;
        }

    }

    /**
     * Lists devices inside a mode dialog with one checkbox each. For Status 1 to 3 the checkboxes
     * are pre-set by device type and locked; for Status 4 they mirror Set_map and are editable.
     * Every row also seeds Set_map with its armed value.
     */
    private class SecurityServiceStatus_listAdapter extends BaseAdapter {

        private ArrayList<HashMap<String, Object>> mAppList;
        private LayoutInflater myInflater;
        private SecurityServiceStatus_listAdapter.ItemView itemView;
        private String[] keyString;
        /**
         * Mode whose dialog this adapter serves; it picks the checkbox rules in getView.
         */
        int Status;

        public SecurityServiceStatus_listAdapter(ArrayList<HashMap<String, Object>> appList, String[] key,int Status) {
            this.mAppList = appList;
            this.Status = Status;
            myInflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.keyString = new String[key.length];
            System.arraycopy(key, 0, this.keyString, 0, key.length);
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
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = myInflater.inflate(R.layout.listview_securityservice_status, null);
            this.itemView = new SecurityServiceStatus_listAdapter.ItemView();
            this.itemView.Text_Type = (TextView) convertView.findViewById(R.id.Text_Type);
            this.itemView.Text_address = (TextView) convertView.findViewById(R.id.Text_address);
            this.itemView.Img_Content = (ImageView) convertView.findViewById(R.id.Img_Content);
            this.itemView.Cb_Status = (CheckBox) convertView.findViewById(R.id.Cb_Status);
            // The holder is stored as the tag but never read back, because a new row is inflated
            // on every call.
            convertView.setTag(this.itemView);


            HashMap<String, Object> item = mAppList.get(position);
            if (item != null) {
                // Keys are read by index as mac, type, location and armed, matching the arrays the
                // dialogs pass in.
                final String mac_s = (String) item.get(keyString[0]);
                String type_s = (String) item.get(keyString[1]);
                String location_s = (String) item.get(keyString[2]);
                String armed_s = (String) item.get(keyString[3]);

                // Seeds only missing keys, so a user's change survives when the row scrolls away
                // and is rebuilt, while the first render uses the server's armed value.
                if (!Set_map.containsKey(mac_s))
                    Set_map.put(mac_s,armed_s);
                itemView.Text_address.setText(location_s);
                // Sets the type label and icon; a type outside these five leaves both at the
                // layout defaults.
                if (type_s.equals("contact")){
                    itemView.Text_Type.setText(R.string.SecurityServiceContact);
                    itemView.Img_Content.setImageResource(R.drawable.item_icon073);
                }
                else if (type_s.equals("motion")){
                    itemView.Text_Type.setText(R.string.SecurityServiceMotion);
                    itemView.Img_Content.setImageResource(R.drawable.item_icon074);
                }
                else if (type_s.equals("power")){
                    itemView.Text_Type.setText(R.string.SecurityServicePower);
                    itemView.Img_Content.setImageResource(R.drawable.item_icon078);
                }
                else if (type_s.equals("smoke")){
                    itemView.Text_Type.setText(R.string.SecurityServiceSmoke);
                    itemView.Img_Content.setImageResource(R.drawable.item_icon079);
                }
                else if (type_s.equals("siren")){
                    itemView.Text_Type.setText(R.string.SecurityServiceSiren);
                    itemView.Img_Content.setImageResource(R.drawable.item_icon075);
                }
                // Mode 1 pre-checks only smoke devices; setClickable(false) keeps the user from
                // toggling any of them.
                if (Status == 1) {
                    if (type_s.equals("smoke"))
                        itemView.Cb_Status.setChecked(true);
                    itemView.Cb_Status.setClickable(false);
                }
                else if (Status == 2){
                    if (type_s.equals("contact"))
                        itemView.Cb_Status.setChecked(true);
                    else if (type_s.equals("motion"))
                        itemView.Cb_Status.setChecked(true);
                    else if (type_s.equals("smoke"))
                        itemView.Cb_Status.setChecked(true);

                    itemView.Cb_Status.setClickable(false);
                }
                else if (Status == 3){
                    if (type_s.equals("contact"))
                        itemView.Cb_Status.setChecked(true);
                    else if (type_s.equals("smoke"))
                        itemView.Cb_Status.setChecked(true);
                    itemView.Cb_Status.setClickable(false);
                }
                else {
                    // Mode 4 only: shows the state stored for this mac, which is never null here
                    // because it was seeded a few lines above.
                    if (Set_map.get(mac_s).equals("1"))
                        itemView.Cb_Status.setChecked(true);
                }
                // Attached after the initial setChecked, so the initial state is not written back
                // into Set_map; from then on every toggle stores "1" or "0" under this row's mac.
                itemView.Cb_Status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            Set_map.put(mac_s,"1");
                        }
                        else {
                            Set_map.put(mac_s,"0");
                        }
                    }
                });


            }
            return convertView;
        }

        /**
         * Holds one status row's views; it is rebuilt on every getView call.
         */
        private class ItemView {

            ImageView Img_Content;
            CheckBox Cb_Status;
            TextView Text_Type;
            TextView Text_address;
        }

    }
}

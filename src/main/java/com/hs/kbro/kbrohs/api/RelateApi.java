/*
 * Loads the signed-in account and its relative-group members from the gateway's hs_app.php
 * endpoint into a caller-owned list behind an ArrayAdapter, and removes a group member.
 * AccountPost replaces the list with the account row and then starts a thread running
 * RelitavePost, which appends the care=1 group members. RelitavePost2021 instead replaces the
 * whole list for whatever care value it is given. The list and adapter are shared with the UI, so
 * every change to them is posted through runOnUiThread. The Context must therefore be an Activity,
 * and also a KbroActivity, because each request closes its progress dialog in finally. Failures
 * show an ApiErrorPresent built from the server's msg or from a stored ERROR setting.
 */
package com.hs.kbro.kbrohs.api;

import com.hs.kbro.kbrohs.BuildConfig;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.menuui.Relative;
import com.hs.kbro.kbrohs.ui.Login;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelateApi extends Api {
    /**
     * Shared with the caller, which owns the adapter; AccountPost, RelitavePost, RelitavePost2021
     * and DeletePost's refresh all reach it through runOnUiThread.
     */
    ArrayAdapter adapter;
    /**
     * Holds two row shapes: the account row uses role, user_id, user, email and phone keys, while
     * group rows use acc, acc_id and alias, so the adapter must render both.
     */
    ArrayList<HashMap<String, Object>> Item;
    String url = BuildConfig.GATEWAY + "/api_gw/hs_app.php";

    /**
     * Leaves adapter and Item null, so only DeletePost-free calls that never touch the list are
     * usable with this constructor; the list methods dereference both.
     */
    public RelateApi(Context context) {
        super(context);
    }

    /**
     * Keeps the caller's list by reference, so rows added here appear in the list the adapter
     * already displays.
     */
    public RelateApi(Context context, ArrayAdapter adapter, ArrayList Item) {
        super(context);
        this.adapter = adapter;
        this.Item = Item;
    }

    /**
     * Sends get_account_list with the stored USER auth_key and uses only the first entry of the
     * returned list; an empty list makes getJSONObject(0) throw, which the generic catch turns
     * into the H101 error message.
     */
    public void AccountPost() {
        try {
            String request = "func=get_account_list"
                    + "&auth_key=" + Tool.SettingString(context, "USER", "auth_key");
            JSONObject obj = post(url, request);
            Log.d("HsuRelativeApi", "account_list post return : " + obj.toString());
            if (obj != null) {
                String status = obj.getString("status");
                if (status.equals("OK")) {
                    final HashMap<String, Object> support = new HashMap<>();
                    JSONArray acc = new JSONArray(obj.getString("list"));

                    support.put("role", acc.getJSONObject(0).getString("role"));
                    support.put("user_id", acc.getJSONObject(0).getString("user_id"));
                    support.put("user", acc.getJSONObject(0).getString("user"));
                    support.put("email", acc.getJSONObject(0).getString("email"));
                    support.put("phone", acc.getJSONObject(0).getString("phone"));

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Item.clear();
                            Item.add(support);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    // Started only after the account runnable has been queued on the UI thread, so
                    // RelitavePost's later addAll lands after it and the account row stays first.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RelitavePost();
                        }
                    }).start();
                } else {
                    new ApiErrorPresent(context, obj.getString("msg")).present();
                }
            } else {
                new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H101")).present();
            }
        } catch (SocketTimeoutException e) {

            // A socket timeout shows the message stored under ERROR H111; every other exception,
            // including a malformed or short list, falls to the next catch and shows H101.
            new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H111")).present();
        } catch (Exception e) {
            new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H101")).present();
            e.printStackTrace();
        } finally {
            ((KbroActivity) context).closeProgressDialog();

        }
    }


    /**
     * Always asks for care=1 and appends without clearing, relying on AccountPost having just
     * reset the list to the single account row.
     */
    private void RelitavePost() {
        try {

            String request = "func=get_group_list_2021"
                    + "&care=1"
                    + "&auth_key=" + Tool.SettingString(context, "USER", "auth_key");
            JSONObject obj = post(url, request);

            Log.d("HsuRelativeApi", "group_list post return : " + obj.toString());
            if (obj != null) {
                String status = obj.getString("status");
                if (status.equals("OK")) {
                    JSONArray list = new JSONArray(obj.getString("list"));
                    int len = list.length();
                    final ArrayList<HashMap<String, Object>> got = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        HashMap<String, Object> support = new HashMap<>();
                        // Maps server fields user, user_id and alias to acc, acc_id and alias;
                        // getString throws on any missing field, which drops the whole batch and
                        // shows the H101 message.
                        support.put("acc", list.getJSONObject(i).getString("user"));
                        support.put("acc_id", list.getJSONObject(i).getString("user_id"));
                        support.put("alias", list.getJSONObject(i).getString("alias"));
                        got.add(support);
                    }
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Item.addAll(got);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    new ApiErrorPresent(context, obj.getString("msg")).present();
                }
            } else {
                new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H101")).present();
            }
        } catch (SocketTimeoutException e) {
            new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H111")).present();
        } catch (Exception e) {
            new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H101")).present();
            e.printStackTrace();
        } finally {

            ((KbroActivity) context).closeProgressDialog();

        }
    }

    /**
     * Replaces the list for the given care value, passed through unchanged, and also updates
     * R.id.textView_name, so the current Activity's layout must contain that view.
     */
    public void RelitavePost2021(String care) {
        try {

            String request = "func=get_group_list_2021"
                    + "&auth_key=" + Tool.SettingString(context, "USER", "auth_key")
                    + "&care=" + care;
            JSONObject obj = post(url, request);

            Log.d("HsuRelativeApi", "group_list_2021 post return : " + obj.toString());
            if (obj != null) {
                String status = obj.getString("status");
                if (status.equals("OK")) {
                    JSONArray list = new JSONArray(obj.getString("list"));
                    int len = list.length();
                    final ArrayList<HashMap<String, Object>> got = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        HashMap<String, Object> support = new HashMap<>();
                        support.put("acc", list.getJSONObject(i).getString("user"));
                        support.put("acc_id", list.getJSONObject(i).getString("user_id"));
                        support.put("alias", list.getJSONObject(i).getString("alias"));
                        got.add(support);
                    }
                    // A zero-length list takes the else branch, which empties the rows and shows a
                    // fixed notice in the name view; one or more rows blank that view instead.
                    if (got.size() != 0) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Item.clear();
                                Item.addAll(got);
                                Log.d("HsuRelative", "get_group_2021 Success " + Item.size());
                                adapter.notifyDataSetChanged();
                                ((TextView) ((Activity) context).findViewById(R.id.textView_name)).setText("");
                            }
                        });
                    } else {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Item.clear();
                                adapter.notifyDataSetChanged();
                                Log.d("HsuRelative", "get_group_2021 ... " + Item.size());
                                ((TextView) ((Activity) context).findViewById(R.id.textView_name)).setText("尚未被親友關懷");
                            }
                        });

                    }
                } else {
                    new ApiErrorPresent(context, obj.getString("msg")).present();
                }

            } else {
                new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H101")).present();
            }
        } catch (SocketTimeoutException e) {
            new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H111")).present();
        } catch (Exception e) {
            new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H101")).present();
            e.printStackTrace();
        } finally {

            ((KbroActivity) context).closeProgressDialog();

        }
    }


    /**
     * Deletes a group member, choosing care=1 when Relative.Title equals ExListManagementRelative
     * and care=0 otherwise. On success it refreshes the list on a new thread and shows a toast. A
     * JSONException is caught silently, while timeouts and other exceptions show the stored ERROR
     * messages. The dialog closes in every case.
     */
    public void DeletePost(String acc_id) {

        try {

            String request = "func=del_group_user_2021"
                    + "&auth_key=" + Tool.SettingString(context, "USER", "auth_key")
                    + "&user_id=" + acc_id
                    + "&care=" + ((Relative.Title == R.string.ExListManagementRelative) ? "1" : "0");
            // The regex replaces everything after auth_key= up to the next &, so the key never
            // reaches the log.
            Log.d("HsuRelativeApi", "del_group_user [" + request.replaceAll("auth_key=[^&]*", "auth_key=***") + "]");
            JSONObject obj = post(url, request);

            if (obj != null) {
                String status = obj.getString("status");
                if (status.equals("OK")) {
                    // Only a stored USER group of "0" or "1" refreshes the list; any other value
                    // sends the user to the Login activity instead.
                    if (Tool.SettingString(context, "USER", "group").toString().equals("0") || Tool.SettingString(context, "USER", "group").toString().equals("1")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Gives this worker thread a Looper, which Android requires
                                    // before a Handler can be created on that thread; the 100 ms
                                    // sleep then delays the refresh.
                                    Looper.prepare();
                                    Thread.sleep(100);
                                    // The refresh matches the list being shown: AccountPost
                                    // reloads the account plus its care=1 group, and otherwise
                                    // RelitavePost2021("0") reloads the care=0 group.
                                    if (Relative.Title == R.string.ExListManagementRelative) {

                                        AccountPost();
                                    } else {

                                        RelitavePost2021("0");
                                    }
                                    // Runs on the same worker thread only after the list request
                                    // above has returned.
                                    new CamApi(context, "Delete").IpcamListPost(1, null);


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                        ((KbroActivity) context).showToast(context.getString(R.string.RelativeAttachDeleteOK));
                    } else {
                        ((KbroActivity) context).startKbroActivity(Login.class, true);
                    }
                } else {
                    new ApiErrorPresent(context, obj.getString("msg")).present();
                }
            } else {
                new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H101")).present();
            }
        } catch (JSONException e) {

        } catch (SocketTimeoutException e) {

            new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H111")).present();
        } catch (Exception e) {

            new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H101")).present();
            e.printStackTrace();

        } finally {

            ((KbroActivity) context).closeProgressDialog();
        }

    }
}

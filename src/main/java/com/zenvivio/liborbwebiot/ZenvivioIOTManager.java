/*
 * Client-side gateway to a cloud account backend, an MQTT messaging link and a device's local CGI
 * port, reached through one lazily created shared instance. Each REST method builds a JSON body
 * with jsonEscape and starts an HTTP task on AsyncTask's thread pool against BackEndDomain plus a
 * versioned path. Most task callbacks AND the transport result with APIResponse.isSuccess, parse
 * fields with the jsonget helpers and then call the caller's listener. The MQTT methods pass
 * around an opaque Object that is cast to MqttClientHolder; its listeners map of topic to message
 * listener is what lets subscriptions be restored after an automatic reconnect. init should run
 * before any request, because BackEndDomain, CTK and DEBUG are read each time a request is
 * started.
 */
package com.zenvivio.liborbwebiot;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import com.squareup.okhttp.Headers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttTraceHandler;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZenvivioIOTManager {

    final private String TAG = "ZenvivioIOTManager";


    /**
     * Static and public, so init's value applies process-wide and can also be changed directly.
     * Most verbose logging is gated on it, but JSON error logs and the MQTT trace handler logs
     * print regardless.
     */
    public static boolean DEBUG = false;
    /**
     * Base URL that every REST path is appended to. init replaces it only when given a non-null
     * value, so passing null keeps this default.
     */
    private String BackEndDomain = "https://auth.backend.example";
    /**
     * Handed as an argument to every HTTP task. It stays null until init runs, and init assigns it
     * even when the argument is null.
     */
    private String CTK;



    /**
     * Generic completion callback. messages carries the raw response text, or a status-code string
     * for CGI_SendParingReq, not a parsed message.
     */
    public interface CommonListener {
        void onDone(boolean bSucceed, String messages);
    }

    public interface UserCreateListener {
        void onUserCreateDone(boolean bSucceed, String messages);
    }

    public interface UserSigninStatusListener {
        void onUserSigninStatusDone(boolean bSucceed, SignInStatus info);
    }

    public interface UserSigninListener {
        void onUserSigninDone(boolean bSucceed, UserInfo info);
    }

    public interface PhoneGetInfoListener {
        void onPhoneGetInfoDone(boolean bSucceed, List<PhoneInfo> phoneList);
    }

    /**
     * pdata is never null, even on failure. Its error field always holds the raw response text.
     */
    public interface DeviceGetPairingTokenListener {
        void onDeviceGetPairingTokenDone(boolean bSucceed, DeviceParingInfo pdata, String messages);
    }

    /**
     * devices is never null. It is empty on failure and whenever the server reports zero devices.
     */
    public interface DeviceGetListListener {
        void onDeviceGetListDone(boolean bSucceed, List<DeviceInfo> devices, String messages);
    }

    /**
     * onMessageArrived can fire many times after one subscribe, once per message on that topic,
     * with the payload already converted to a String.
     */
    public interface MessangerSubscribeListener {
        void onSubscribeDone(boolean bSucceed, String messages);
        void onMessageArrived(String topic, String message);
    }

    /**
     * On success, the client passed to onConnectDone is the handle that every Messenger and
     * Messanger method expects; on failure it is null. onReConnectDone receives the text of the
     * reconnect trace event.
     */
    public interface MessangerClientListener {
        void onConnectDone(boolean bSucceed, Object client, String messages);
        void onReConnectDone(String messages);
        void connectionLost(String cause);
    }

    public interface CGI_GetRtspInfoListener {
        void onRtspInfoReady(boolean bSucceed, CGIRtspInfo info, String messages);
    }

    /**
     * Registers a device for the user named by params.token, which fills the user segment of the
     * URL, while session_token goes to the task separately. params.deviceName is sent under the
     * mac_address key and params.account under the sid key.
     */
    private void DeviceRegister(String session_token, RequestParams params, final CommonListener listener) {
        HttpPostTask registerTask = new HttpPostTask (new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean success, String error, Headers header, int status) {
                if (DEBUG) Log.v(TAG, "DeviceRegister: " + success + " " + error);
                APIResponse ares = new APIResponse(error);
                // Transport success alone is not enough: a completed request whose body
                // APIResponse judges unsuccessful still reports false. The raw text is passed on
                // unchanged either way.
                success = success && ares.isSuccess();
                if (listener != null) {
                    listener.onDone(success,  error);
                }
            }
        });

        String contents = String.format("{\"orbweb_pairing_key\":\"%s\",\"orbweb_sid\":\"%s\",\"mac_address\":\"%s\",\"password\":\"%s\"}",
                jsonEscape(params.pairKey), jsonEscape(params.account), jsonEscape(params.deviceName), jsonEscape(params.password));
        // Example: with params.token "u1" the URL is BackEndDomain + "/v1.1/users/u1/devices". The
        // task arguments are url, body, CTK and session token, the same order every POST call here
        // uses.
        registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEndDomain + String.format("/v1.1/users/%s/devices", params.token), contents, CTK, session_token);
    }

    /**
     * Identifies the device only through the URL, as /v1.1/users/{email}/devices/{sid}, and sends
     * no body. The session token comes from uinfo.
     */
    public void DeviceRemove(final UserInfo uinfo, final DeviceInfo device, final CommonListener listener) {
        ApiDeleteTask deleteTask = new ApiDeleteTask(new ApiDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean success, String error, Headers headers, int status) {
                if (DEBUG) Log.v(TAG, "RemoveDevice: " + success + " " + error);
                APIResponse ares = new APIResponse(error);
                success = success && ares.isSuccess();
                if (listener != null) {
                    listener.onDone(success, error);
                }
            }
        });
        // ApiDeleteTask takes url, CTK and session token here. PhoneDelete passes a fourth
        // argument carrying a JSON body.
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                BackEndDomain + String.format("/v1.1/users/%s/devices/%s", uinfo.email, device.sid), CTK,
                uinfo.session_token);
    }

    /**
     * Renames a device by PATCH, sending device.name and device.sid in the body. Unlike most calls
     * here, success is the task's own flag and APIResponse is not consulted.
     */
    public void DeviceSetName(final UserInfo uinfo, final DeviceInfo device, final CommonListener listener) {
        HttpPatchTask registerTask = new HttpPatchTask(new HttpPatchTask.PatchCallback() {
            @Override
            public void onPostComplete(boolean success, String error, Headers header, int status) {
                if (DEBUG) Log.v(TAG, "SetDeviceName: " + success + " " + error);
                if (listener != null) {
                    listener.onDone(success,  error);
                }
            }
        });

        String contents = String.format("{\"device_name\": \"%s\", \"zenvivio_sid\": \"%s\"}",
                jsonEscape(device.name), jsonEscape(device.sid));
        registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                BackEndDomain + String.format("/v1.1/users/%s/devices/name", uinfo.email),
                contents, CTK, uinfo.session_token);
    }


    public void DeviceGetList(final UserInfo uinfo, final DeviceGetListListener listener) {
        HttpPostTask registerTask = new HttpPostTask (new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean success, String error, Headers headers, int status) {
                if (DEBUG) Log.v(TAG, "GetDeviceList: " + success + " " + error);
                List<DeviceInfo> devlist  = new ArrayList<DeviceInfo>();
                APIResponse ares = new APIResponse(error);
                success = success && ares.isSuccess();

                if (success) {
                    try {
                        JSONObject jobj = new JSONObject(ares.messages);
                        int device_numbers = jsongetInt("Device Numbers",jobj);
                        // The count is read first. Only when "Device Numbers" is above zero is
                        // "Devices list" read, so a missing or zero count gives an empty list even
                        // if the array is present.
                        if (device_numbers > 0) {
                            JSONArray  devs = jsongetJSONArray("Devices list", jobj);
                            // build list java class
                            if (devs != null && devs.length() > 0) {
                                for (int i = 0; i < devs.length(); ++i) {
                                    // Each entry contributes only its name and sid. Keys absent
                                    // from an entry leave those fields null through jsongetString.
                                    JSONObject jdev = (JSONObject) devs.get(i);
                                    DeviceInfo dinfo = new DeviceInfo();
                                    dinfo.name = jsongetString("name", jdev);
                                    dinfo.sid  = jsongetString("sid", jdev);
                                    devlist.add(dinfo);
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        Log.v(TAG, "JSONException " + ex.toString());
                        // success turns false, but devlist still holds the entries added before
                        // the exception, and the listener receives them.
                        success = false;
                    }
                }

                if (listener != null) {
                    listener.onDeviceGetListDone(success, devlist, error);
                }
            }
        });

        String urlstr = BackEndDomain + String.format("/v1.1/users/%s/devices", uinfo.email);
        // Passes null as the body; the same POST task class is used as for calls that send a
        // payload.
        registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlstr, null, CTK, uinfo.session_token);
    }

    public void DeviceGetPairingToken(final UserInfo uinfo, final DeviceGetPairingTokenListener listener) {
        HttpPostTask registerTask = new HttpPostTask (new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean success, String error, Headers headers, int status) {
                if (DEBUG) Log.v(TAG, "DeviceGetPairingToken: " + success + " " + error);

                DeviceParingInfo pdata = new DeviceParingInfo();
                APIResponse mesg = new APIResponse(error);

                success = success && mesg.isSuccess();
                // Set before parsing, so the raw response reaches the listener on both the success
                // and failure paths.
                pdata.error = error;

                if (success) {
                    try {
                        JSONObject jobj = new JSONObject(mesg.messages);
                        pdata.pairing_key = jsongetString("pairing_key",jobj);
                        pdata.created_at  = jsongetString("created_at", jobj);
                        pdata.expired_at  = jsongetString("expired_at", jobj);
                    } catch (Exception ex) {
                        Log.v(TAG, "Exception " + ex.toString());
                        success = false;
                    }
                }

                if (DEBUG) Log.v(TAG, "zenvivio_pairing_key: " + pdata.pairing_key);

                if (listener != null) {
                    listener.onDeviceGetPairingTokenDone(success, pdata, error);
                }
            }
        });

        String urlstr = BackEndDomain + String.format("/v1.1/users/%s/devices/pairing_key", uinfo.email);
        // Sends an empty string as the body, where DeviceGetList passes null.
        registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlstr, "", CTK, uinfo.session_token);
    }

    public void PhoneDelete(final UserInfo uinfo, final PhoneInfo phone, final CommonListener listener) {
        // mixing http delete + body
        ApiDeleteTask deleteTask = new ApiDeleteTask(new ApiDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean success, String error, Headers headers, int status) {
                if (DEBUG) Log.v(TAG, "PhoneDelete: " + success + " " + error);
                APIResponse ares = new APIResponse(error);
                success = success && ares.isSuccess();
                if (listener != null) listener.onDone(success, error);
            }
        });

        // The URL holds the fixed platform segment "android" and the phone's email. password and
        // uuid travel as a JSON body in the fourth task argument, alongside the caller's session
        // token.
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                BackEndDomain + String.format("/v1.1/mobile/app/info/%s/%s","android", phone.email), CTK,
                uinfo.session_token,
                String.format("{\"password\":\"%s\", \"uuid\":\"%s\"}", jsonEscape(phone.password), jsonEscape(phone.uuid)));
    }

    /**
     * Expects the response body to be a JSON array of phone records, fetched from
     * /v1.1/mobile/app/info/android/{email}/{uuid}. Fields absent from a record come back null.
     */
    public void PhoneGetInfo(final UserInfo uinfo, final PhoneInfo phone, final PhoneGetInfoListener listener) {
        HttpPostTask registerTask = new HttpPostTask(new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean success, String error, Headers header, int status) {
                if (DEBUG) Log.v(TAG, "PhoneGetList: " + success + " " + error);
                List<PhoneInfo> plist = new ArrayList<PhoneInfo>();
                APIResponse mesg = new APIResponse(error);
                success = success && mesg.isSuccess();

                if (success) {
                    try {
                        JSONArray aobj = new JSONArray(mesg.messages);
                        if (aobj.length() > 0) {
                            for (int i = 0; i < aobj.length(); ++i) {
                                PhoneInfo pdata = new PhoneInfo();
                                // Each element has its own try, so one malformed record is logged
                                // and skipped while the rest still reach the list. Only a body
                                // that is not an array fails the whole call.
                                try {
                                    JSONObject jobj = (JSONObject) aobj.get(i);
                                    pdata.uuid = jsongetString("uuid", jobj);
                                    pdata.platform = jsongetString("platform", jobj);
                                    pdata.phone_name = jsongetString("phone_name", jobj);
                                    pdata.pushtoken = jsongetString("pushtoken", jobj);
                                    pdata.created_date = jsongetString("created_date", jobj);
                                    pdata.updated_date = jsongetString("updated_date", jobj);
                                    plist.add(pdata);
                                } catch (JSONException jex) {
                                    Log.v(TAG, "JSONException " + jex.toString());
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        Log.v(TAG, "JSONException " + ex.toString());
                        success = false;
                    }
                }

                if (listener != null) {
                    listener.onPhoneGetInfoDone(success, plist);
                }
            }
        });

        String urlstr = BackEndDomain + String.format("/v1.1/mobile/app/info/%s/%s/%s","android", phone.email, phone.uuid);
        registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,  urlstr, null, CTK, uinfo.session_token);
    }

    /**
     * Passes null where other calls pass a session token. It relies only on the phone's email,
     * password, uuid and name.
     */
    public void PhoneAddInfo(final PhoneInfo phone, final CommonListener listener) {
        HttpPostTask registerTask = new HttpPostTask(new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean success, String error, Headers header, int status) {
                if (DEBUG) Log.v(TAG, "PhoneAddInfo: " + success + " " + error);
                if (listener != null) {
                    // APIResponse is built only when a listener exists, because its result is used
                    // only for that callback.
                    APIResponse mesg = new APIResponse(error);
                    success = success && mesg.isSuccess();
                    listener.onDone(success, error);
                }
            }
        });

        String contents = String.format("{\"password\":\"%s\", \"uuid\":\"%s\",\"phone_name\":\"%s\"}",
                jsonEscape(phone.password), jsonEscape(phone.uuid), jsonEscape(phone.phone_name));
        registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                BackEndDomain + String.format("/v1.1/mobile/app/info/%s/%s","android", phone.email),
                contents, CTK, null);
    }

    public void PhoneUpdateInfo(final UserInfo uinfo, final PhoneInfo phone, final CommonListener listener) {
        HttpPatchTask registerTask = new HttpPatchTask(new HttpPatchTask.PatchCallback() {
            @Override
            public void onPostComplete(boolean success, String error, Headers header, int status) {
                if (DEBUG) Log.v(TAG, "PhoneUpdateInfo: " + success + " " + error);

                APIResponse mesg = new APIResponse(error);
                success = success && mesg.isSuccess();


                if (listener != null) {
                    listener.onDone(success, error);
                }
           }
        });

        // jsonEscape returns null for a null field, and String.format then writes the text null
        // between the quotes. For example, a null pushtoken is sent as "pushtoken":"null".
        String contents = String.format("{\"password\":\"%s\",\"pushtoken\":\"%s\",\"uuid\":\"%s\",\"phone_name\":\"%s\"}",
                jsonEscape(phone.password), jsonEscape(phone.pushtoken), jsonEscape(phone.uuid), jsonEscape(phone.phone_name));
        registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                BackEndDomain + String.format("/v1.1/mobile/app/info/%s/%s","android", phone.email),
                contents, CTK, uinfo.session_token);
    }

    /**
     * Singleton state. The HandlerThread and its Handler are static and created once with the
     * instance, so the reconnect work of every MQTT client is queued, one job at a time, on the
     * same background thread.
     */
    private static ZenvivioIOTManager instance = null;
    private static HandlerThread mThread;
    private static Handler mThreadHandler;

    /**
     * The first call starts the thread before binding the Handler to it, because getLooper returns
     * null for a thread that has not started. Later calls return the same object. init is separate
     * and must still be called.
     */
    static public ZenvivioIOTManager getInstance() {
        if (instance == null) {
            mThread = new HandlerThread("mqtt_threadhandler");
            mThread.start();
            mThreadHandler = new Handler(mThread.getLooper());
            instance = new ZenvivioIOTManager();
        }
        return instance;
    }


//-->>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> user
    public void ResendActivation(final UserInfo uinfo, final CommonListener listener) {
        HttpPostTask registerTask = new HttpPostTask(new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean success, String error, Headers header, int status) {
                if (DEBUG) Log.v(TAG, "ResendActivation: " + success + " " + error);
                if (listener != null) listener.onDone(success, error);
            }
        });

        // Sends email and password without a session token. The listener gets the task's own
        // success flag, with no APIResponse check.
        String contents = String.format("{ \"email\": \"%s\", \"password\": \"%s\"}", jsonEscape(uinfo.email), jsonEscape(uinfo.password));
        registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEndDomain + "/v1.1/users/activation/resendemail", contents, CTK);
    }

    public void UserChangePassword(final UserInfo uinfo, final CommonListener listener) {
        HttpPostTask registerTask = new HttpPostTask(new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean success, String error, Headers headers, int status) {
                if (DEBUG) Log.v(TAG, "ChangePassword: " + success + " " + error);
                if (listener != null) {
                    APIResponse ares = new APIResponse(error);
                    success = success && ares.isSuccess();
                    listener.onDone(success, error);
                }
            }
        });

        // new_password is sent twice, as new_password and confirmed_new_password, so the
        // confirmation always matches. The URL targets /v1.1/users/session/{email}/password.
        String contents = String.format("{ \"password\": \"%s\", \"new_password\": \"%s\", \"confirmed_new_password\": \"%s\"}",
                jsonEscape(uinfo.password), jsonEscape(uinfo.new_password), jsonEscape(uinfo.new_password));
        registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                BackEndDomain + String.format("/v1.1/users/session/%s/password", uinfo.email), contents, CTK, uinfo.session_token);
    }

    public void UserCreate(final UserInfo uinfo, final UserCreateListener listener) {
        HttpPostTask registerTask = new HttpPostTask(new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean success, String error, Headers header, int status) {
                if (listener != null) {
                    APIResponse ares = new APIResponse(error);
                    success = success && ares.isSuccess();
                    listener.onUserCreateDone(success, error);
                }
            }
        });

                // password fills both password and confirm_password, so they always match. No
                // session token is sent, and this method logs nothing even in debug mode.
                String contents = String.format("{\"email\": \"%s\", \"password\": \"%s\", \"confirm_password\": \"%s\"}",
                                                jsonEscape(uinfo.email), jsonEscape(uinfo.password), jsonEscape(uinfo.password));
                registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEndDomain + "/v1.1/users", contents, CTK);
    }


    public void UserDelete(final UserInfo usr, final CommonListener listener) {
        HttpPatchTask deleteTask = new HttpPatchTask(new HttpPatchTask.PatchCallback() {
            @Override
            public void onPostComplete(boolean success, String error, Headers headers, int status) {
                if (DEBUG) Log.v(TAG, "UserDelete: " + success + " " + error);
                APIResponse apres = new APIResponse(error);
                success = success && apres.isSuccess();
                if (listener != null) listener.onDone(success, error);
            }
        });

        // Deactivates the account by PATCH to /v1.1/users/session/{email}/deactivation, with an
        // empty body and the user's session token.
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEndDomain + String.format("/v1.1/users/session/%s/deactivation", usr.email), "", CTK, usr.session_token);
    }

    public void UserGetSignInStatus(final UserInfo uinfo, final UserSigninStatusListener listener) {
        HttpPostTask registerTask = new HttpPostTask (new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean success, String error, Headers headers, int status) {
                if (DEBUG) Log.v(TAG, "UserGetSignInStatus: " + success + " " + error);
                APIResponse ares = new APIResponse(error);
                SignInStatus status_info = new SignInStatus();

                success = success && ares.isSuccess();

                if (success) {
                    try {
                        JSONObject jobj = new JSONObject(ares.messages);
                        status_info.company = jsongetString("company",jobj);
                        status_info.email   = jsongetString("email", jobj);
                        status_info.session_token   = jsongetString("session_token", jobj);
                        status_info.session_issued_at   = jsongetString("session_issued_at", jobj);
                        // Example: "Yes" lowercases to "yes" and gives true, while "no" gives
                        // false. A missing key makes jsongetString return null, toLowerCase then
                        // throws, and the generic catch turns the whole call into a failure.
                        status_info.is_verified = jsongetString("is_verified",jobj).toLowerCase().equals("yes");
                        status_info.is_deleted  = jsongetString("is_deleted",jobj).toLowerCase().equals("yes");
                    } catch (Exception ex) {
                        Log.v(TAG, "Exception " + ex.toString());
                        success = false;
                    }
                }

                if (listener != null) {
                    // On failure the listener gets null rather than the partly filled status
                    // object.
                    listener.onUserSigninStatusDone(success, success? status_info: null);
                }
            }
        });

        String urlstr = BackEndDomain + String.format("/v1.1/users/session/%s", uinfo.email);
        registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlstr, null, CTK, uinfo.session_token);
    }

    public void UserResetPassword(final UserInfo uinfo, final CommonListener listener) {
        HttpPostTask registerTask = new HttpPostTask(new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean success, String error, Headers header, int status) {
                if (DEBUG) Log.v(TAG, "UserResetPassword: " + success + " " + error);
                if (listener != null) {
                    APIResponse ares = new APIResponse(error);
                    success = success && ares.isSuccess();
                    listener.onDone(success, error);
                }
            }
        });

        // Only the email goes in the body, with no session token.
        String contents = String.format("{\"email\": \"%s\"}", jsonEscape(uinfo.email));
        registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEndDomain + "/v1.1/users/password", contents, CTK);
    }

    public void UserSignIn(UserInfo user, final UserSigninListener listener) {
        // Works on a copy, so the callback's writes to error and session_token never touch the
        // caller's UserInfo. The copy is what the listener receives.
        final UserInfo resinfo = user.clone();
        HttpPostTask signinTask = new HttpPostTask (new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean success, String error, Headers headers, int status) {
                resinfo.error = error;
                APIResponse mesg = new APIResponse(error);

                success = success && mesg.isSuccess();
                if (success) {
                    try {
                        JSONObject jobj = new JSONObject(mesg.messages);

                        String content = jsongetString("session_token", jobj);
                        // A response without session_token gives null here, which turns the call
                        // into a failure even though the request itself succeeded.
                        if (content != null) {
                            // Stores the token Base64-encoded with NO_WRAP, so "abc" becomes
                            // "YWJj". Later calls pass uinfo.session_token as is, so they send
                            // this encoded form when given the returned UserInfo.
                            byte[] data = Base64.encode(content.getBytes(), Base64.NO_WRAP);
                            resinfo.session_token = new String(data);
                        }
                        else {
                            success = false;
                        }
                    } catch (JSONException ex) {
                        Log.v(TAG, "JSONException " + ex.toString());
                    }
                }
                if (DEBUG) {
                    Log.v(TAG, "SignIn: " + success + " \n" + error);
                    resinfo.dump();
                }
                if (listener != null) listener.onUserSigninDone(success, resinfo);
            }
        });

        String contents = String.format("{\"email\": \"%s\", \"password\": \"%s\"}", jsonEscape(user.email), jsonEscape(user.password));
        signinTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEndDomain + "/v1.1/users/session", contents, CTK);
    }

    /**
     * Ends the session by PATCH to /v1.1/users/session/{email} with a null body. The result is the
     * task's flag alone, without APIResponse.
     */
    public void UserSignOut(final UserInfo user, final CommonListener listener) {

        HttpPatchTask logoutTask = new HttpPatchTask(new HttpPatchTask.PatchCallback() {
            @Override
            public void onPostComplete(boolean success, String error, Headers headers, int status) {
                if (DEBUG) Log.v(TAG, "UserSignOut: " + success + " " + error);
                if (listener != null) {
                    listener.onDone(success, error);
                }
            }
        });

        logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                BackEndDomain + String.format("/v1.1/users/session/%s", user.email),
                null, CTK, user.session_token);
    }
//--<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< user

    public void MessangerFree(Object client) {
        if (client == null) return;

        if (DEBUG) Log.v(TAG, "MessangerFree");

        // The cast assumes the Object came from onConnectDone; any other type throws
        // ClassCastException.
        MqttClientHolder myMqtt = (MqttClientHolder)client;

        // Zeroing messageCount first also ends a running reconnect wait loop: its next decrement
        // reaches -1 and it returns. Clearing the callbacks stops this class's connectionLost and
        // trace handlers from reacting while teardown proceeds.
        myMqtt.messageCount = 0;
        myMqtt.client.setCallback(null);
        myMqtt.client.setTraceCallback(null);

        if (!myMqtt.listeners.isEmpty()) {
            for (Map.Entry<String,IMqttMessageListener> map : myMqtt.listeners.entrySet()) {
                try {
                    if (DEBUG) Log.v(TAG, "MessengerUnSubscribe:  " + map.getKey());
                    myMqtt.client.unsubscribe(map.getKey());
                } catch (MqttException ex) {
                    if (DEBUG) Log.v(TAG, "MessengerUnSubscribe:  " + ex.toString());
                }
            }
        }
        // The reconnect resubscribe path reads this map, so clearing it means nothing is restored
        // afterwards. The client is disconnected last, with any failure only logged.
        myMqtt.listeners.clear();
        try {
            myMqtt.client.disconnect();
        }catch (Exception ex) {
            Log.v(TAG, "MessangerFree Exception: " + ex.toString());
        }
    }

    public boolean MessengerUnSubscribe(Object client, String topic) {
        if (client == null) return false;
        if (DEBUG) Log.v(TAG, "MessengerUnSubscribe:  " + topic);

        MqttClientHolder myMqtt = (MqttClientHolder)client;

        boolean bResult = false;

        try {
            // The topic is removed from the map before the network call, so even if unsubscribe
            // throws, a later reconnect will not resubscribe it. The method returns true only when
            // unsubscribe did not throw.
            myMqtt.listeners.remove(topic);
            myMqtt.client.unsubscribe(topic);
            bResult = true;
        } catch (MqttException ex) {
            if (DEBUG) Log.v(TAG, "MessengerUnSubscribe:  " + ex.toString());
        }
        return bResult;
    }

    public boolean MessengerPublish(Object client, String topic, String payload) {
        MqttClientHolder myMqtt = (MqttClientHolder)client;

        if (client == null) return false;

        // Returns false without trying to publish when the client is not currently connected.
        if (!myMqtt.client.isConnected()) return false;

        boolean bResult = false;

        try {
            // The payload is encoded with the platform default charset. QoS 0 with retained false
            // means at-most-once delivery, and the broker keeps no copy for later subscribers.
            // true means only that publish did not throw.
            byte[] encodedPayload = payload.getBytes();
            myMqtt.client.publish(topic, encodedPayload, 0, false);
            bResult = true;
        } catch (MqttException e) {
            if (DEBUG) Log.v(TAG, "MessengerPublish:  " + e.toString());
        }

        return bResult;
    }

    public void MessengerSubscribe(Object client, final String topic, final MessangerSubscribeListener listener) {
        if (client == null) {
            if (listener != null) {
                listener.onSubscribeDone(false, "Invalid parameter.");
            }
            return;
        }

        MqttClientHolder myMqtt = (MqttClientHolder)client;

        if (DEBUG) Log.v(TAG, "MessengerSubscribe: isConnected " + myMqtt.client.isConnected());

        // Refuses early when disconnected, reporting "Not connected." rather than queueing the
        // subscription.
        if (!myMqtt.client.isConnected()) {
            if (listener != null) {
                listener.onSubscribeDone(false, "Not connected.");
            }
            return;
        }

        try {
            IMqttMessageListener msgListener = new IMqttMessageListener() {
                @Override
                public void messageArrived(String topic, MqttMessage msg) {
                    // A null payload becomes an empty string. Bytes are decoded with the platform
                    // default charset, matching MessengerPublish's encoding.
                    String payload = msg.getPayload() != null ? new String(msg.getPayload()) : "";

                    if (DEBUG) Log.v(TAG, "MessengerSubscribe: " + "messageArrived " + payload);

                    if (listener != null) {
                        listener.onMessageArrived(topic, payload);
                    }
                }
            };
            // Saving the listener before subscribing is what lets the reconnect handler and
            // MessangerFree find this topic later. Subscribing again to the same topic replaces
            // the stored listener.
            myMqtt.listeners.put(topic, msgListener);
            myMqtt.client.subscribe(topic, 0, msgListener);

            if (listener != null) {
                // Success is reported as soon as subscribe returns, without waiting on the token
                // it returns, so the broker may not have acknowledged the subscription yet.
                listener.onSubscribeDone(true, null);
            }
        } catch (MqttException ex) {
            if (listener != null) {
                listener.onSubscribeDone(false, ex.toString());
            }
        }
    }


    /**
     * Builds a holder around an MqttAndroidClient, wires a connection callback and a trace
     * handler, sets the connect options and starts an asynchronous connect. The outcome arrives
     * only through ClientListener.onConnectDone, which on success hands back the holder as the
     * client object.
     */
    public void MessangerCreate(Context context, String serverURI, String clientId, String username, String password,
                                String certPath, String certPassword, final MessangerClientListener ClientListener) {
        final MqttClientHolder myMqtt = new MqttClientHolder();

        // Uses the application context rather than the caller's context, so the client does not
        // hold on to a shorter-lived component such as an Activity.
        myMqtt.client = new MqttAndroidClient(context.getApplicationContext(), serverURI, clientId);
        myMqtt.client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                String causeMessage = cause != null? cause.toString(): null;

                if (DEBUG) Log.v(TAG, "CreateMessangerClient connectionLost: " + causeMessage);

                // Unsubscribes the saved topics but keeps the listeners map intact, so the
                // reconnect path can resubscribe from it. Unsubscribe failures are logged per
                // topic, so one failure does not stop the rest.
                myMqtt.messageCount = 0;
                if (!myMqtt.listeners.isEmpty()) {
                    for (Map.Entry<String,IMqttMessageListener> map : myMqtt.listeners.entrySet()) {
                        try {
                            if (DEBUG) Log.v(TAG, "MessengerUnSubscribe:  " + map.getKey());
                            myMqtt.client.unsubscribe(map.getKey());
                        } catch (MqttException ex) {
                            if (DEBUG) Log.v(TAG, "MessengerUnSubscribe:  " + ex.toString());
                        }
                    }
                }
                if (ClientListener != null) {
                    ClientListener.connectionLost(causeMessage);
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                if (DEBUG) Log.v(TAG, "CreateMessangerClient messageArrived: " + topic + ":" + new String(message.getPayload()));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                try {
                    if (DEBUG) Log.v(TAG, "CreateMessangerClient deliveryComplete: " + token.getMessage());
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        });

        if (DEBUG) {
            Log.v(TAG, "CreateMessangerClient serverUri: " + serverURI);
            Log.v(TAG, "CreateMessangerClient ClientID: " + clientId);
            Log.v(TAG, "CreateMessangerClient username: " + username);
        }

        myMqtt.client.setTraceCallback(new MqttTraceHandler() {
            @Override
            public void traceDebug(String tag, String message) {
                Log.v(TAG, "traceDebug: " + tag + "[" + message + "]");

                // after an automatic reconnect, wait for the connection and subscribe the saved topics again
                if (tag != null && tag.startsWith("Reconnect")) {
                    // Resubscription is posted only when topics are saved. onReConnectDone below
                    // is called either way.
                    if (!myMqtt.listeners.isEmpty()) {
                        mThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // messageCount doubles as a countdown: 300 checks with a
                                // one-second sleep each give about five minutes before giving up.
                                // The blocking wait runs on the shared handler thread rather than
                                // on the thread that delivered the trace event.
                                myMqtt.messageCount = 300;
                                while (!myMqtt.client.isConnected()) {
                                    if (DEBUG) Log.v(TAG, "waiting connected...  ");
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    myMqtt.messageCount--;
                                    // Example: with no connection, the 300th decrement reaches 0
                                    // and the job returns without resubscribing. If MessangerFree
                                    // or connectionLost has set the count to 0, the next decrement
                                    // gives -1 and the wait ends at once.
                                    if (myMqtt.messageCount <= 0) {
                                        if (DEBUG) Log.v(TAG, "no connection? ");
                                        return;
                                    }
                                }
                                myMqtt.messageCount = 0;
                                for (Map.Entry<String,IMqttMessageListener> map : myMqtt.listeners.entrySet()) {
                                    try {
                                        String topic = map.getKey();
                                        // The listener is looked up again by topic. If the lookup
                                        // gives null, the topic is skipped.
                                        IMqttMessageListener listener = myMqtt.listeners.get(topic);
                                        if (listener != null) {
                                            if (DEBUG) Log.v(TAG, "Reconnect subscribe:  " + topic);
                                            // QoS 0 again, matching the original subscription.
                                            // Each topic has its own try, so one failing subscribe
                                            // does not block the others.
                                            myMqtt.client.subscribe(map.getKey(), 0, listener);
                                        }
                                    } catch (Exception ex) {
                                        if (DEBUG) Log.v(TAG, "Reconnect Exception:  " + ex.toString());
                                    }
                                }
                            }
                        });
                    }
                    // Called right after posting, on the tracing thread, so it normally runs
                    // before resubscription has finished.
                    if (ClientListener != null) {
                        ClientListener.onReConnectDone(message);
                    }
                }
            }

            @Override
            public void traceError(String tag, String message) {
                Log.v(TAG, "traceError: " + tag + ":" + message);
            }

            @Override
            public void traceException(String tag, String message, Exception e) {
                Log.v(TAG, "traceException: " + tag + ":" + message);
            }
        });

        // enable tracing so reconnect events reach the trace callback
        myMqtt.client.setTraceEnabled(true);

        // A clean session means the broker drops subscriptions whenever the client reconnects,
        // which is why the trace handler resubscribes saved topics itself after an automatic
        // reconnect.
        MqttConnectOptions options = new MqttConnectOptions();

        // option for clean session
        options.setCleanSession(true);

        // option for connect timeout in seconds
        options.setConnectionTimeout(60);

        // option for keep-alive interval in seconds
        options.setKeepAliveInterval(30);

        // option for automatic reconnecting
        options.setAutomaticReconnect(true);

        try {
            // Only URIs starting with "ssl" load a keystore from the app assets at certPath using
            // certPassword. An IO or security failure reports false and returns before any connect
            // is attempted.
            if (serverURI.startsWith("ssl")) {
                InputStream is = context.getApplicationContext().getAssets().open(certPath);
                options.setSocketFactory(myMqtt.client.getSSLSocketFactory(is, certPassword));
            }
        } catch (IOException e1) {
            if (ClientListener != null) {
                ClientListener.onConnectDone(false, null, e1.toString());
            }
            return;
        } catch (MqttSecurityException e) {
            if (ClientListener != null) {
                ClientListener.onConnectDone(false, null, e.toString());
            }
            return;
        }

        // Credentials are set after the SSL setup, so they are never reached when the certificate
        // fails to load.
        options.setUserName(username);
        options.setPassword(password.toCharArray());

        try {
            // The connect is asynchronous with a null user context. onSuccess returns the holder
            // itself, which callers then pass back as the client object.
            myMqtt.client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if (DEBUG) Log.v(TAG, "CreateMessangerClient onSuccess: ");
                    if (ClientListener != null) {
                        ClientListener.onConnectDone(true, myMqtt, null);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if (DEBUG) Log.v(TAG, "CreateMessangerClient onFailure: " + exception.toString());
                    if (ClientListener != null) {
                        ClientListener.onConnectDone(false, null, exception.toString());
                    }
                }
            });
        } catch (MqttException e) {
            // A synchronous failure from connect is reported, and the client is then closed so the
            // holder is not reused.
            if (ClientListener != null) {
                ClientListener.onConnectDone(false, null, e.toString());
            }
            myMqtt.client.close();
        }
    }

    public interface CGI_GetDeviceInfoListener {
        void onDeviceInfoReady(boolean bSucceed, CGIDeviceInfo device_info, String messages);
    }

    /**
     * Queries the device's local CGI on the given port with command 1000 and no extra task
     * arguments, then maps the JSON reply into a CGIDeviceInfo. On transport failure the empty
     * object and the raw messages are passed through.
     */
    public void CGI_GetDeviceInfo(final int port, final CGI_GetDeviceInfoListener listener) {
        if (DEBUG) Log.v(TAG, "CGI_GetDeviceInfo ");

        RequestConfig config = new RequestConfig();
        config.command = 1000;
        config.listener = new DeviceRequestTask.RequestListener2() {
            @Override
            public void onReqComplete(boolean success, String messages) {
                if (DEBUG) Log.v(TAG, "onReqComplete " + messages);
                CGIDeviceInfo device_info = new CGIDeviceInfo();
                if (success) {
                    try {
                        JSONObject jobj = new JSONObject(messages);
                        device_info.DeviceType      = jsongetString("DeviceType", jobj);
                        device_info.DeviceName      = jsongetString("DeviceName", jobj);
                        device_info.SerialNum       = jsongetString("SerialNum", jobj);
                        device_info.HardwareVersion = jsongetString("HardwareVersion", jobj);
                        device_info.SoftwareVersion = jsongetString("SoftwareVersion", jobj);

                        // Capabilities are read by position: 0 is the PTZ list, 1 VIDEO_QUALITY, 2
                        // PICTURE_ADJUSTMENT, and 3 to 5 are the yes-flags. An array shorter than
                        // six makes get throw JSONException, which reports false with the
                        // exception text.
                        JSONArray caps = jsongetJSONArray("Capability", jobj);

                        // jsoninsertJSONArray appends into the lists already held by device_info,
                        // and a missing key leaves a list as it was.
                        jsoninsertJSONArray("PTZ",  (JSONObject) caps.get(0), device_info.PTZ);
                        jsoninsertJSONArray("VIDEO_QUALITY", (JSONObject) caps.get(1), device_info.VIDEO_QUALITY);
                        jsoninsertJSONArray("PICTURE_ADJUSTMENT", (JSONObject) caps.get(2), device_info.PICTURE_ADJUSTMENT);
                        // Example: "YES" or "yes" gives true; "no", any other value or a missing
                        // key gives false.
                        device_info.SUPPORT_NOTIFY = jsongetBoolByString("SUPPORT_NOTIFY", (JSONObject) caps.get(3), "yes");
                        device_info.SUPPORT_PUSHTOTALK = jsongetBoolByString("SUPPORT_PUSHTOTALK", (JSONObject) caps.get(4), "yes");
                        device_info.SUPPORT_FISHEYE    = jsongetBoolByString("SUPPORT_FISHEYE", (JSONObject) caps.get(5), "yes");
                    } catch (JSONException e) {
                        if (listener != null) {
                            listener.onDeviceInfoReady(false, device_info, e.toString());
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onDeviceInfoReady(success, device_info, messages);
                }
            }
        };
        config.port = port;
        DeviceRequestTask task = new DeviceRequestTask(config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends command 1001 with zenvivioSID and devPairKey as task arguments. The reply's STATUS
     * decides the outcome, and the CommonListener's message is the status code as a string.
     */
    public void CGI_SendParingReq(String zenvivioSID, String devPairKey, final int port, final CommonListener listener) {
        final RequestConfig config = new RequestConfig();
        config.command = 1001;
        config.listener = new DeviceRequestTask.RequestListener2() {
            @Override
            public void onReqComplete(boolean success, String messages) {
                if (success) {
                    // Stays -1 when the body is not valid JSON, so that case reports false with
                    // "-1".
                    int status = -1;
                    try {
                        JSONObject jobj = new JSONObject(messages);
                        // A body without STATUS gives 0 from jsongetInt and so counts as success.
                        status = jsongetInt("STATUS", jobj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Example: STATUS 0 gives onDone(true, "0"), STATUS 5 gives onDone(false,
                    // "5"), and a failed transport gives onDone(false, "-1").
                    if (status != 0) {
                        if (listener != null) {
                            listener.onDone(false,  String.valueOf(status));
                        }
                    }
                    else {
                        if (listener != null) {
                            listener.onDone(true,  "0");
                        }
                    }
                }
                else {
                    if (listener != null) {
                        listener.onDone(false,"-1");
                    }
                }
            }
        };
        config.port = port;
        DeviceRequestTask task = new DeviceRequestTask(config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zenvivioSID, devPairKey);
    }


    /**
     * Sends command 1004 with account and password as task arguments. The reply gives a channel
     * count, a status and a list of live URLs keyed by channel.
     */
    public void CGI_GetRTSPInfo(final int port, final String account, final String password, final CGI_GetRtspInfoListener listener) {
        RequestConfig config = new RequestConfig();

        config.command = 1004;
        config.port = port;
        config.listener = new DeviceRequestTask.RequestListener2() {
            @Override
            public void onReqComplete(boolean success, String messages) {
                CGIRtspInfo rtspinfo = new CGIRtspInfo();

                if (DEBUG) Log.v(TAG, "CGI_GetRTSPInfo " + success +" " +  messages);
                if (success) {
                    try {
                        JSONObject jobj = new JSONObject(messages);
                        rtspinfo.MAX_Channels = jsongetInt("MAX_Channels", jobj);
                        rtspinfo.STATUS       = jsongetInt("STATUS", jobj);
                        JSONArray aliveUrls = jsongetJSONArray("AliveUrl", jobj);
                        if (aliveUrls != null && aliveUrls.length() > 0) {
                            for (int i=0; i < aliveUrls.length(); ++i) {
                                JSONObject jdata = (JSONObject) aliveUrls.get(i);
                                // A missing CHANNEL_ID reads as 0. Each URL is stored under its
                                // channel id in AliveUrls.
                                int idx = jsongetInt("CHANNEL_ID", jdata);
                                String alive_url = jsongetString("URL", jdata);
                                rtspinfo.AliveUrls.put(idx, alive_url);
                            }
                        }
                    } catch (JSONException e) {
                        // On a parse failure the partly filled rtspinfo is still passed to the
                        // listener, together with the exception text.
                        if (listener != null) {
                            listener.onRtspInfoReady(false, rtspinfo, e.toString());
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onRtspInfoReady(success, rtspinfo, messages);
                }
            }
        };

        DeviceRequestTask task = new DeviceRequestTask(config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account, password);
    }

    // Escapes a value for use inside a quoted JSON string
    private static String jsonEscape(String value) {
        // A null value passes through as null, and String.format then prints it as the text null.
        if (value == null) return null;
        String quoted = JSONObject.quote(value);
        // Example: a"b is quoted to "a\"b", and dropping the first and last characters leaves
        // a\"b, ready to sit between quotes in the hand-built JSON.
        return quoted.substring(1, quoted.length() - 1);
    }

    public static String jsongetString(String key, JSONObject jobj) {
        try {
            String local_string = jobj.getString(key);
            // Re-decodes the text: each char is taken as a Latin-1 byte and the bytes are read as
            // UTF-8, so the two chars Ã© become é. Chars above U+00FF turn into ? before decoding.
            // A missing key returns null.
            return new String(local_string.getBytes("ISO-8859-1"), "UTF-8");
        }catch (JSONException | UnsupportedEncodingException ex) {

        }
        return null;
    }

    /**
     * Compares the lowercased value with param exactly, so param must itself be lowercase to ever
     * match. A missing key returns false.
     */
    public boolean jsongetBoolByString(String key, JSONObject jobj, String param) {
        boolean bResult = false;
        try {
            String str = jobj.getString(key);
            if (str != null && str.toLowerCase().equals(param) ) {
                bResult = true;
            }
        }catch (JSONException ex) {
            bResult = false;
        }

        if (DEBUG) Log.v(TAG, "jsongetBoolByString: " + key + " " + bResult);
        return bResult;
    }


    /**
     * A missing key and a value that is not an array, where the cast fails, are both caught and
     * return null, so callers check for null.
     */
    public JSONArray jsongetJSONArray(String key, JSONObject jobj) {
        if (DEBUG) Log.d(TAG, "jsongetJSONArray " +key);
        JSONArray temp = null;
        try {
            temp =(JSONArray) jobj.get(key);
        } catch (Exception ex) {
            Log.d(TAG, "jsongetJSONArray Error = " +ex.toString() );
        }
        return temp;
    }
     /**
      * A missing key returns 0. org.json's getLong also accepts numeric strings and truncates
      * doubles.
      */
     public long jsongetLong(String key, JSONObject jobj) {
         long local_long = 0;
         try {
             local_long = jobj.getLong(key);
         } catch (JSONException ex) {
         }
         return local_long;
     }
    /**
     * Reads the value as a string and parses it, so numbers stored as strings also work. A missing
     * key returns 0.
     */
    public double jsongetDouble(String key, JSONObject jobj) {
        double local_double  = 0;
        try {
            String str = jobj.getString(key);
            local_double = Double.parseDouble(str);
        } catch (JSONException ex) {

        }
        return local_double;
    }
    /**
     * A missing or non-numeric key returns 0, so callers cannot tell 0 from absent.
     * CGI_SendParingReq's STATUS check is subject to this.
     */
    public int jsongetInt(String key, JSONObject jobj) {
        int local_int = 0;
        try {
            local_int = jobj.getInt(key);
        } catch (JSONException ex) {

        }
        return local_int;
    }

    /**
     * Appends to the caller's list without clearing it first. A missing key or a non-array value
     * is logged, and the list is left unchanged.
     */
    public void jsoninsertJSONArray(String key, JSONObject jobj, ArrayList<String> list)
    {
        if (DEBUG) Log.d(TAG, "jsoninsertJSONArray " + key);

        try {
            JSONArray tmpJSONarray = jobj.getJSONArray(key);
            if (tmpJSONarray != null && tmpJSONarray.length() > 0) {
                for (int j = 0; j < tmpJSONarray.length(); j++) {
                    String item = tmpJSONarray.getString(j);
                    if (DEBUG) Log.d(TAG, "Support " + key + ":" + item);
                    if (item != null) {
                        list.add(item);
                    }
                }
            }
        }catch (JSONException ex) {
            Log.d(TAG, "jsoninsertJSONArray Error = " + ex.toString());
        }
    }


    /**
     * bDebug sets the static flag for all users of the class. A null localDns keeps the current
     * BackEndDomain, while local_Ctk is assigned as given, even when it is null.
     */
    public void init(boolean bDebug, String localDns, String local_Ctk) {
        DEBUG = bDebug;
        if (localDns != null) BackEndDomain = localDns;
        CTK = local_Ctk;
    }
}

/*
 * Base class for gateway calls. open builds an HttpURLConnection, adds the optional headers set
 * through the chained setters, and writes any body. read parses the first response line as a JSON
 * object. post and get disconnect the connection themselves and return the parsed reply or null.
 * getInputStream instead gives the open stream and its connection to the caller. Subclasses post
 * to the url field and report problems through the dialog helpers.
 */
package com.hs.kbro.kbrohs.api;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import com.hs.kbro.kbrohs.BuildConfig;
import com.hs.kbro.kbrohs.Tool;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeoutException;

// 與 api_gw 溝通的基底: POST 表單, 回應第一行為 JSON
public class Api {
    protected Context context;
    /**
     * Default endpoint for subclasses; BuildConfig.GATEWAY supplies the host for the build.
     */
    protected String url = BuildConfig.GATEWAY + "/api_gw/hs_app.php";
    protected boolean save;
    // 連線與讀取逾時 (ms)
    private static final int timeout = 30000;
    /**
     * Method used only by post; get and getInputStream choose their own.
     */
    protected String requestMethod = "POST";
    private String content_type, accept, authorization;
    private boolean useragent;

    public Api(Context context) {
        this.context = context;
    }

    /**
     * Holds the open stream together with its connection, so the caller can disconnect after
     * reading.
     */
    public static class Stream {
        public InputStream inputStream;
        public HttpURLConnection conn;
    }

    /**
     * Each setter returns this, so headers can be chained. A null value, or false for the user
     * agent, leaves that header unset.
     */
    public Api setContent_type(String content_type) {
        this.content_type = content_type;
        return this;
    }

    public Api setAccept(String accept) {
        this.accept = accept;
        return this;
    }

    public Api setUserAgent(boolean useragent) {
        this.useragent = useragent;
        return this;
    }

    public Api setAuthorization(String authorization) {
        this.authorization = authorization;
        return this;
    }

    /**
     * A null method falls back to GET. Non-null data is written as the raw body in the platform
     * default charset, before any response is read.
     */
    private HttpURLConnection open(String url, String data, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method == null ? "GET" : method);
        conn.setReadTimeout(timeout);
        conn.setConnectTimeout(timeout);
        if (content_type != null) conn.setRequestProperty("Content-Type", content_type);
        if (accept != null) conn.setRequestProperty("Accept", accept);
        if (authorization != null) conn.setRequestProperty("Authorization", authorization);
        if (useragent) conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
        if (data != null) {
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(data.getBytes());
            os.flush();
            os.close();
        }
        return conn;
    }

    /**
     * Only the first line is parsed. Any failure returns null instead of throwing, including an
     * empty body (where readLine gives null) or text that is not JSON.
     */
    private static JSONObject read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            return new JSONObject(reader.readLine());
        } catch (Exception e) {
            return null;
        }
    }

    // 非 200 回傳 null; 逾時丟出 SocketTimeoutException
    public JSONObject post(String url, String data) throws IOException, TimeoutException {
        HttpURLConnection conn = open(url, data, requestMethod);
        try {
            // The body is read only on status 200. The finally block disconnects on every path,
            // including exceptions.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            return read(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    // 錯誤回應的內容也一併回傳
    protected JSONObject get(String url, String data) throws IOException, TimeoutException {
        HttpURLConnection conn = open(url, data, "GET");
        try {
            // Status codes below 400 read the normal stream and all others read the error stream,
            // which can be null when the server sent no body.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            return in == null ? null : read(in);
        } finally {
            conn.disconnect();
        }
    }

    protected Stream getInputStream(String url, String data, String method) throws IOException, TimeoutException {
        HttpURLConnection conn = open(url, data, method);
        // On a non-200 status the connection is closed here. On success the caller owns it and
        // must close the stream and disconnect.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            return null;
        }
        Stream stream = new Stream();
        stream.conn = conn;
        stream.inputStream = conn.getInputStream();
        return stream;
    }

    /**
     * Both dialog helpers cast context to Activity and post the dialog to the UI thread, so they
     * can be called from worker threads.
     */
    public void toolOneChoose(final String msg) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Tool.OneChose(context, msg);
            }
        });
    }

    public void toolTwoChoose(final String msg, final View.OnClickListener ok) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Tool.TwoChose(context, msg, ok);
            }
        });
    }

    /**
     * Groups TelephonyManager network types into 2G, 3G, 4G or 5G; any other type returns
     * "UNKNOWN".
     */
    protected String getNetworkClass(TelephonyManager tm) {
        switch (tm.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "UNKNOWN";
        }
    }
}

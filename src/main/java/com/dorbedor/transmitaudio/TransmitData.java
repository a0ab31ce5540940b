package com.dorbedor.transmitaudio;

import android.util.Base64;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Holds the same URL, Basic credentials and mode that the transmitters build. It opens no
 * connection and starts no thread.
 */
public class TransmitData {
    public int sequence;
    public boolean isRecording = false;
    public String url;
    public String authorization;
    public Thread connectionThread;
    public int mode;

    private Thread recordThread = null;
    private HttpURLConnection httpConnection = null;
    public ArrayList<byte[]> dataList = new ArrayList<byte[]>();

    public TransmitData(String inIP, int inPORT, String id, String pw, int mode) {
        Log.d("HsuDemo", "transmit2 : " + inIP + "/" + inPORT + "/" + id + "/"  + "****" + "/" + mode);
        url = "http://" + inIP + ":" + inPORT + "/audio/toserver.cgi";
        authorization = id + ":" + pw;
        authorization = "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP);
        this.connectionThread = null;
        this.mode = mode;
        this.sequence = 0;
        this.isRecording = false;
    }
}

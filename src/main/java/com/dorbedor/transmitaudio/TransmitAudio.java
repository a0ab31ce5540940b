package com.dorbedor.transmitaudio;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records 16-bit mono PCM from the microphone at 44100 Hz and streams it as the body of one POST
 * to /audio/toserver.cgi. AudioThread queues byte chunks in dataList and ConnectThread writes them
 * out in order.
 */
public class TransmitAudio {
    /**
     * Always holds the most recently constructed instance.
     */
    static TransmitAudio TA = null;
    private int sequence;
    private boolean isRecording = false;
    private String url;
    private String authorization;
    private Thread connectionThread;
    private int mode;

    /**
     * Bitmask checked against the logoutN bits; by default only logout1 is set, which enables the
     * general startTransmit log line.
     */
    byte                  logOutput  = 0x02;
    final byte logout1 = 0x02; // General log
    final byte logout2 = 0x04;
    final byte logout3 = 0x08;
    final byte logout4 = 0x10;
    ConnectThread conn;
    Activity act;

    private AudioRecord recorder;
    int dataBufferLength = 0;
    private Thread recordThread = null;
    private HttpURLConnection httpConnection = null;
    List<byte[]> dataList = Collections.synchronizedList(new ArrayList<byte[]>());
    String ip;

    private short audioFormat = (short)AudioFormat.ENCODING_PCM_16BIT;
    private short channelConfig = (short)AudioFormat.CHANNEL_IN_MONO;



    public TransmitAudio(Activity a, String inIP, int inPORT, String id, String pw, int mode) {
        Log.d("HsuKbroAudio", "transmit : " + inIP + "/" + inPORT + "/" + id + "/"  + "****" + "/" + mode);

        this.act = a;
        this.ip = inIP;

        url = "http://" + inIP + ":" + inPORT + "/audio/toserver.cgi";
        authorization = id + ":" + pw;
        // The "id:pw" pair is Base64-encoded with NO_WRAP so the header value carries no line
        // break; id "a" and pw "b" give "Basic YTpi".
        authorization = "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP);
        this.connectionThread = null;
        this.mode = mode;
        this.sequence = 0;
        this.isRecording = false;
        TA = this;
    }

    public void stopTransmit() {
        Log.d("HsuKbroAudio", "stop Recording");
        this.isRecording = false;
    }

    /**
     * Returns the first rate whose recorder reaches STATE_INITIALIZED, otherwise -1.
     * dataBufferLength keeps the last getMinBufferSize result even on failure, and startTransmit
     * checks that value. Only ERROR_BAD_VALUE is filtered here, so ERROR (-1) reaches that check.
     */
    private int findAudioRecord() {
        int[] mSampleRates = new int[] { 44100 };
        for (int rate : mSampleRates)
            try {
                Log.v("Attempting rate", rate + "Hz, bits: " + audioFormat + ", channel: " + channelConfig);
                // byte 단위
                dataBufferLength = AudioRecord.getMinBufferSize(rate,
                        channelConfig,
                        audioFormat);

                if (dataBufferLength != AudioRecord.ERROR_BAD_VALUE) {
                    // check if we can instantiate and have a success
                    Log.d("HsuKbroAudio", "rate : " + rate + " ;dataBufferLength : " + dataBufferLength );
                    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, dataBufferLength);

                    if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                        Log.v("===========final rate ", rate + "Hz, bits: " + audioFormat + ", channel: " + channelConfig);
                        return rate;
                    }
                }
            } catch (Exception e) {
                Log.v("error", "" + rate);
            }
        return -1;
    }

    /**
     * True only while a connection exists and nothing is queued, that is, while every recorded
     * chunk has been handed to the stream.
     */
    public boolean isConnecting() {
        return (httpConnection != null && dataList.size() == 0);
    }

    HttpURLConnection createConnection(int length) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(this.url);
            con = (HttpURLConnection) url.openConnection();
            con.setDoInput(false);
            con.setDoOutput(true);
            con.setUseCaches(false);

            con.setRequestMethod("POST");

            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Cache-Control", "no-cache");

            if(!this.authorization.equals("")) {
                con.setRequestProperty("Authorization", this.authorization);
            }
            // Fixed-length mode sends a Content-Length of 240000000 up front and streams the body
            // without buffering it; writing past that many bytes fails. Any other mode sets
            // neither a content type nor a length.
            if (this.mode == 1) {
                con.setRequestProperty("Content-Type", "audio/basic");
                con.setFixedLengthStreamingMode(240000000);
            } else if (this.mode == 2) {
                con.setRequestProperty("Content-Type", "audio/32KADPCM");
                con.setFixedLengthStreamingMode(240000000);
            }
        } catch (Exception e) {
        }
        return con;
    }

    public boolean startTransmit(int bufferSize) {
        if((this.logOutput & logout1)== logout1) Log.d("HsuKbroAudio", "startTransmit");

        // The returned rate is ignored; success is judged from dataBufferLength and recorder
        // instead.
        findAudioRecord();

        if (dataBufferLength <= 0) {
            Log.d("HsuKbroAudio", "MinBufferSize <= 0 " + dataBufferLength);
            return false;
        }

        // An existing connection is reused, so repeated calls do not open a second request.
        if (httpConnection == null) {
            try {
                this.httpConnection = this.createConnection(-1);
            }
            catch (Exception e) {
            }
        }

        // start thread.
        if (connectionThread == null) {
            conn = new ConnectThread();
            connectionThread = new Thread(conn);

            connectionThread.start();
        }
        // Must be set before recordThread starts or AudioThread's loop exits at once.
        // ConnectThread's 100 ms sleep gives this line time to run before that thread tests the
        // flag.
        this.isRecording = true;

        if (recorder == null){
            return false;
        };

        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            Log.d("HsuKbroAudio", "Get AudioEchoCanceler");
            // create returns null where the device has no echo canceller, so the null check below
            // is required.
            AcousticEchoCanceler aec = AcousticEchoCanceler.create(recorder.getAudioSessionId());

            if (aec != null) aec.setEnabled(true);

            if (this.recordThread == null) {
                this.recordThread = new Thread(new AudioThread(recorder, aec));
                this.recordThread.start();
            }
        }
        return true;
    }

    class AudioThread implements Runnable {
        AudioRecord audio;
        AcousticEchoCanceler aec;

        public AudioThread(AudioRecord audio, AcousticEchoCanceler aec) {
            this.audio = audio;
            this.aec = aec;
        }

        @Override
        public void run() {
            Log.d("HsuKbroAudio", "AudioThread Start");
            // Each chunk gets its own array because the previous one now sits in dataList; reusing
            // it would overwrite queued audio.
            byte[] data = new byte[dataBufferLength];

            audio.startRecording();

            while (isRecording) {
                if (data == null) data = new byte[dataBufferLength];

                // Results of zero or below (errors) are dropped and the read is retried.
                int result = audio.read(data, 0, dataBufferLength);
                if (result > 0) {
                    Log.d("HsuKbroAudio", "AudioThread 1 " + result);
                    dataList.add(data);
                    data = null;
                }
            }
            audio.stop();
            Log.d("HsuKbroAudio", "AudioThread End");
        }
    }

    class ConnectThread implements Runnable {
        public ConnectThread() {
            super();
        }

        @Override
        public void run() {
            // make connection
            Log.d("HsuKbroAudio", "ConnectiomThreadStart");
            OutputStream stream = null;
            try {
                stream = httpConnection.getOutputStream();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (stream != null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Keeps draining after recording stops, so the tail of the audio is sent before
                // disconnecting.
                while (isRecording || dataList.size() > 0) {
                    if (dataList.size() > 0) {
                        byte[] tmp = dataList.get(0);
                        if (tmp == null) {
                            dataList.remove(0);
                            continue;
                        }
                        // Removes by reference; every chunk is a distinct array, so this is the
                        // head taken just above.
                        dataList.remove(tmp);
                        try {
                            stream.write(tmp);
                            stream.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            Log.d("HsuKbroAudio", "ConnectionThreadStop " + (dataList.size() > 0) + " / " + isRecording);
            // close connection
            if (httpConnection != null) {
                httpConnection.disconnect();
                httpConnection = null;
            }
            // Clearing these lets the next startTransmit open a new connection and thread.
            connectionThread = null;
            Log.d("HsuKbroAudio", "ConnectionThreadEnd");
        }
    }

}

/*
 * Captures 8 kHz mono 16-bit microphone audio and streams it over an HTTP POST. start records the
 * connection settings and a Basic credential, then launches a capture thread that appends
 * 160-sample chunks to the synchronized list recordingData. Unless isSending is already true, it
 * also launches an upload thread. That thread opens the connection through createConnection, which
 * also sets bw, drains the list with sendData into bw, and closes everything once isSending is
 * false and the list is empty. stop clears isRecording at once and leaves a helper thread to clear
 * isSending and then the list, five seconds apart.
 */
package com.selvetix.common;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MicrophonePlayer {
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_SAMPLERATE = 8000;
    private BufferedInputStream br;
    private OutputStream bw;
    private HttpURLConnection clientConnection;
    private Socket clientSocket;
    String mAccount;
    AcousticEchoCanceler mGlobalAEC;
    NoiseSuppressor mGlobalNoiseSuppressor;
    String mIP;
    String mPassword;
    int mPort;
    short m_usAudioSeq;
    String url;
    String authorization;
    /**
     * Non-null while a capture thread owns an AudioRecord. start's thread exits early when it is
     * set, and the upload loop sends live data only while it is set.
     */
    private volatile AudioRecord recorder = null;
    private AcousticEchoCanceler echo = null;
    private Thread recordingThread = null;
    /**
     * Read and written by the capture, upload and stop helper threads without locks; volatile
     * makes each write visible to the others.
     */
    private volatile boolean isRecording = false;
    private volatile boolean isSending = false;
    String apiName = "/audio/toserver.cgi";
    /**
     * 1 sends audio/basic and 2 sends audio/32KADPCM. Any other value leaves Content-Type unset
     * and fixes the body at 240 bytes.
     */
    int mode = 1;
    /**
     * 160 samples is 20 ms at 8000 Hz; that is 320 bytes after short2byte and 160 bytes after
     * sendData encodes it.
     */
    int BufferElements2Rec = 160;
    int ipcamChannelMask = 1;
    boolean mNoiseSuppressor = true;
    boolean mEchoCancel = true;
    /**
     * Queue between the capture thread, which appends, and the upload thread, which removes from
     * the front; stop's helper clears it.
     */
    List<byte[]> recordingData = Collections.synchronizedList(new ArrayList<byte[]>());
    Context context = null;

    public MicrophonePlayer(Context context) {
        this.m_usAudioSeq = 0;
        this.context = context;
        this.m_usAudioSeq = 0;
    }

    /**
     * Opens the POST to url and points bw at its body stream. authorization must already be set by
     * start, since equals is called on it.
     */
    HttpURLConnection createConnection(int next_position) throws IOException {
        HttpURLConnection urlConnection = null;
        try {
            Log.d("DevDemo", "Url: " + this.url);
            urlConnection = (HttpURLConnection) new URL(this.url).openConnection();
            urlConnection.setDoInput(false);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            if (!this.authorization.equals("")) {
                urlConnection.setRequestProperty("Authorization", this.authorization);
            }
            if (this.mode == 1) {
                urlConnection.setRequestProperty("Content-Type", "audio/basic");
                // At one encoded byte per 16-bit sample, or 8000 bytes a second, 240,000,000 bytes
                // covers 30,000 seconds, about 8.3 hours, of audio.
                urlConnection.setFixedLengthStreamingMode(240000000);
            } else if (this.mode == 2) {
                urlConnection.setRequestProperty("Content-Type", "audio/32KADPCM");
                urlConnection.setFixedLengthStreamingMode(240000000);
            } else {
                urlConnection.setFixedLengthStreamingMode(240);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getOutputStream connects; an IOException here propagates to uploadAudioToServer, which
        // then returns without sending.
        this.bw = new BufferedOutputStream(urlConnection.getOutputStream());
        return urlConnection;
    }

    /**
     * Writes a hand-built POST header on a raw socket to mIP and mPort and points bw at that
     * socket, so later sendData writes follow the header.
     */
    Socket createSocket(int next_position) throws IOException {
        InetAddress ipAddr = InetAddress.getByName(this.mIP);
        Socket tempclientSocket = new Socket(ipAddr, this.mPort);
        tempclientSocket.setKeepAlive(true);
        tempclientSocket.setReuseAddress(true);
        Log.d("DevMicrophonePlayer", "Socket(keepAlive: " + tempclientSocket.getKeepAlive() + ") open Stream");
        this.bw = new BufferedOutputStream(tempclientSocket.getOutputStream());
        Log.d("DevMicrophonePlayer", "Socket get Stream");
        String request = "POST " + this.apiName + "\r\nHTTP/1.1\r\nTransfer-Encoding : chunked\r\nContent-Type : audio/basic\r\nAuthorization: " + this.authorization + "\r\nConnection: Keep-Alive\r\n\r\n";
        // the request carries the credentials, so only the target is logged
        Log.d("DevDemo", "Url ANd Property : POST " + this.apiName);
        this.bw.write(request.getBytes());
        this.bw.flush();
        Log.d("DevMicrophonePlayer", "Socket(isClosed:" + tempclientSocket.isClosed() + ") write Header into Stream");
        return tempclientSocket;
    }

    public void start(String ip, int port, String account, String pwd, String threadInfo) {
        Log.e("MicrophonePlayer", "*start....");
        this.mIP = ip;
        this.mPort = port;
        this.mAccount = account;
        this.mPassword = pwd;
        this.url = "http://" + ip + ":" + port + this.apiName;
        // NO_WRAP keeps the Base64 text on one line, since a line break inside a header value
        // would end the header.
        this.authorization = "Basic " + Base64.encodeToString((account + ":" + pwd).getBytes(), Base64.NO_WRAP);
        // Set before either thread starts, so the capture loop runs and a pending stop helper sees
        // the restart and returns.
        this.isRecording = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioRecord audioRecord;
                Log.d("DevMicrophonePlayer", "Start Recording Thread");
                if (MicrophonePlayer.this.recorder == null) {
                    Log.d("DevMicrophonePlayer", "Recording Thread get new Recorder");
                    // The buffer size is the platform minimum for these settings; each read below
                    // asks for 160 samples.
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, MicrophonePlayer.RECORDER_SAMPLERATE, MicrophonePlayer.RECORDER_CHANNELS, MicrophonePlayer.RECORDER_AUDIO_ENCODING, AudioRecord.getMinBufferSize(MicrophonePlayer.RECORDER_SAMPLERATE, MicrophonePlayer.RECORDER_CHANNELS, MicrophonePlayer.RECORDER_AUDIO_ENCODING));
                    MicrophonePlayer.this.recorder = audioRecord;
                    // echo is the effect this thread releases when recording ends. mGlobalAEC and
                    // mGlobalNoiseSuppressor are created only when their flag is set and the
                    // effect is available, and create may return null, hence the null checks.
                    MicrophonePlayer.this.echo = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                    if (MicrophonePlayer.this.echo != null) {
                        MicrophonePlayer.this.echo.setEnabled(true);
                    }
                    if (MicrophonePlayer.this.mNoiseSuppressor && NoiseSuppressor.isAvailable()) {
                        MicrophonePlayer.this.mGlobalNoiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                        if (MicrophonePlayer.this.mGlobalNoiseSuppressor != null) {
                            MicrophonePlayer.this.mGlobalNoiseSuppressor.setEnabled(true);
                        }
                    }
                    if (MicrophonePlayer.this.mEchoCancel && AcousticEchoCanceler.isAvailable()) {
                        MicrophonePlayer.this.mGlobalAEC = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                        if (MicrophonePlayer.this.mGlobalAEC != null) {
                            MicrophonePlayer.this.mGlobalAEC.setEnabled(true);
                        }
                    }
                } else {
                    return; // the thread of the recorder still open goes on recording
                }
                audioRecord.startRecording();
                while (MicrophonePlayer.this.isRecording) {
                    // A fresh array is used each loop; read blocks until samples arrive, and the
                    // bytes are queued for the upload thread.
                    short[] sData = new short[MicrophonePlayer.this.BufferElements2Rec];
                    audioRecord.read(sData, 0, MicrophonePlayer.this.BufferElements2Rec);
                    byte[] bData = MicrophonePlayer.this.short2byte(sData);
                    MicrophonePlayer.this.recordingData.add(bData);
                }
                Log.d("DevMicrophonePlayer", "Ending Recording Thread. Release Recorder. Remaining data : " + MicrophonePlayer.this.recordingData.size());
                // Cleared before stop and release, so a start made from now on builds a new
                // recorder instead of returning early.
                MicrophonePlayer.this.recorder = null;
                audioRecord.stop();
                audioRecord.release();
                if (MicrophonePlayer.this.echo != null) {
                    MicrophonePlayer.this.echo.release();
                }
            }
        }).start();
        // isSending stays true for five seconds after stop, so a start within that window keeps
        // the running upload thread rather than opening a second connection.
        if (!this.isSending) {
            this.isSending = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MicrophonePlayer.this.uploadAudioToServer();
                    MicrophonePlayer.this.recordingThread = null;
                }
            }, "AudioRecorder Thread");
            this.recordingThread = thread;
            thread.start();
        }
    }

    public void stop(boolean keepm_usAudioSeq) {
        this.isRecording = false;
        // Passing true keeps m_usAudioSeq as it is; false resets it to 0.
        if (!keepm_usAudioSeq) {
            this.m_usAudioSeq = 0;
        }
        try {
            // Example: stop at 0 s and start again at 3 s, and the helper finds isRecording true
            // at 5 s and returns, leaving the upload thread and queued data alone. With no
            // restart, isSending drops at 5 s, letting the upload loop close once drained, and
            // leftover chunks are cleared at 10 s.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (MicrophonePlayer.this.isRecording) {
                        return;
                    }
                    Log.d("DevMicrophonePlayer", "isSending false");
                    MicrophonePlayer.this.isSending = false;
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (MicrophonePlayer.this.isRecording) {
                        return;
                    }
                    Log.d("DevMicrophonePlayer", "clear Data.");
                    MicrophonePlayer.this.recordingData.clear();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes each sample low byte first, so 0x1234 gives 0x34, 0x12, and -2 gives 0xFE, 0xFF
     * because >> keeps the sign. It also zeroes the input array.
     */
    private byte[] short2byte(short[] sData) {
        int shortArraySize = sData.length;
        byte[] bytes = new byte[shortArraySize * 2];
        for (int i = 0; i < shortArraySize; i++) {
            int index = i * 2;
            bytes[index] = (byte) (sData[i] & 255);
            bytes[index + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bytes;
    }

    /**
     * Callers must check that the list is non-empty, as remove(0) on an empty list throws
     * IndexOutOfBoundsException; the null check covers only a null element.
     */
    byte[] sendData() throws IOException {
        byte[] tempdata = this.recordingData.remove(0);
        if (tempdata == null) {
            return null;
        }
        // The output has one byte per 16-bit sample, so a 320-byte chunk becomes 160 bytes; it is
        // written to bw without a flush.
        int bytesPerSample = tempdata.length / 2;
        byte[] bytesReadNUlaw = new byte[bytesPerSample];
        UlawEncoderInputStream.encode(tempdata, 0, bytesReadNUlaw, 0, bytesPerSample, -1);
        this.bw.write(bytesReadNUlaw);
        return bytesReadNUlaw;
    }

    private void uploadAudioToServer() {
        try {
            Log.d("DevMicrophonePlayer", "To Server : " + this.mIP + ":" + this.mPort);
            // If the connection fails, the thread returns, and isSending keeps its value until
            // stop's helper resets it.
            this.clientConnection = createConnection(0);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Log.d("DevMicrophonePlayer", "Waiting for data.");
        // Polls every millisecond until the first chunk arrives or sending is turned off.
        while (this.isSending && this.recordingData.size() == 0) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            // The first chunk is flushed at once rather than waiting for the 200-chunk batch
            // below.
            if (this.recordingData.size() > 0) sendData();
            if (this.clientConnection != null) {
                Log.d("DevMicrophonePlayer", "URL flush.");
                this.bw.flush();
            }
        } catch (IOException e) {
            // A write error after recording has stopped ends the thread; while recording, it is
            // only printed.
            if (!this.isRecording) {
                return;
            }
            e.printStackTrace();
        }
        int count = 0;
        while (true) {
            // Exits only once sending is off and every queued chunk is written; only the streams
            // and connections that are non-null are closed.
            if (!this.isSending && this.recordingData.size() == 0) {
                try {
                    if (this.bw != null) {
                        this.bw.close();
                    }
                    if (this.br != null) {
                        this.br.close();
                    }
                    if (this.clientConnection != null) {
                        this.clientConnection.disconnect();
                    }
                    if (this.clientSocket != null) {
                        this.clientSocket.close();
                    }
                    Log.d("DevMicrophonePlayer", "Close to Server : " + this.mIP + ":" + this.mPort);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
            // Sends while a recorder exists and data waits, or whenever recording has stopped so
            // the queue drains; otherwise it sleeps 10 ms.
            if ((this.recorder != null && this.recordingData.size() != 0) || !this.isRecording) {
                try {
                    if (this.recordingData.size() > 0) {
                        count++;
                        sendData();
                        // flush every 200 packets, or right away once recording has stopped
                        if (count == 200 || !this.isRecording) {
                            // 200 chunks of 20 ms make 4 seconds, or 32,000 encoded bytes, per
                            // flush while recording.
                            this.bw.flush();
                            count = 0;
                        }
                    }
                } catch (IOException e) {
                    if (!this.isRecording) {
                        return;
                    }
                    e.printStackTrace();
                }
                continue;
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}

package com.dorbedor.transmitaudio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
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
 * Records 16-bit mono PCM, G.711-encodes it and streams it in one POST. AudioThread reads samples
 * and ReadRun encodes them into dataList. ConnectThread writes batches, and ConnectClosing tears
 * the connection down 5 s after recording stops.
 */
public class TransmitAudio3 {
    /**
     * Last constructed instance; Stop() acts on it.
     */
    static TransmitAudio3 TA = null;
    AudioThread aud;
    long audioTime;
    long connectionTime;
    private int sequence;
    private boolean isRecording = false;
    private boolean isConnecting = false;
    private String url;
    private String authorization;
    private Thread connection;
    private int mode;

    G711Codec g711Encoder;
    ConnectThread conn;
    Activity act;

    private AudioRecord audio = null;
    AcousticEchoCanceler echo = null;
    NoiseSuppressor suppressor = null;
    int dataBufferLength = 0;
    private Thread recordThread = null;
    private HttpURLConnection httpConnection = null;
    OutputStream stream = null;
    List<byte[]> dataList = Collections.synchronizedList(new ArrayList<byte[]>());
    AudioDeviceInfo deviceInfo;

    private short audioFormat = (short)AudioFormat.ENCODING_PCM_16BIT;
    private short channelConfig = (short)AudioFormat.CHANNEL_IN_MONO;
    /**
     * Clears both flags so all loops end, releases the effects and the recorder, and drops queued
     * chunks instead of sending them.
     */
    public static void Stop()
    {
        if (TA != null) {
            Log.d("HsuKbroAudio", "Stop!!");

            TA.isRecording = false;
            TA.isConnecting = false;

            if (TA.echo != null) {
                TA.echo.release();
            }
            if (TA.audio != null) {
                TA.audio.release();
            }
            if(TA.suppressor != null){
                TA.suppressor.release();
            }
            TA.dataList.clear();
        }
    }

    public TransmitAudio3(Activity a, String inIP, int inPORT, String id, String pw, int mode) {
        Log.d("HsuKbroAudio", "transmit3 : " + inIP + "/" + inPORT + "/" + id + "/"  + "****" + "/" + mode);

        this.act = a;
        url = "http://" + inIP + ":" + inPORT + "/audio/toserver.cgi";
        authorization = id + ":" + pw;
        authorization = "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP);
        this.connection = null;
        this.mode = mode;
        this.sequence = 0;
        this.isRecording = false;

        // G711Codec
        this.g711Encoder = new G711Codec();
        this.g711Encoder.prepared();

        // default minimal
        dataBufferLength = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, //최소 버퍼 크기 결정
            AudioFormat.ENCODING_PCM_16BIT);

        conn = new ConnectThread();
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);

        // Input audio devices.
        AudioDeviceInfo[] liDeviceInfos = am.getDevices(AudioManager.GET_DEVICES_INPUTS);
        // Logs every input device. deviceInfo ends up as the last device whose type name is
        // BUILTIN_MIC, or stays null if there is none.
        for (AudioDeviceInfo info : liDeviceInfos) {
            StringBuffer buf = new StringBuffer();

            // Defines the audio encoding formats that interact with audio.
            int[] iEncodings = info.getEncodings();
            buf.append(" Encodings:");
            for (int iEncoding : iEncodings) {
                buf.append(getAudioTypeName(1, iEncoding)+ ",");
            }
            buf.append(" ;ChannelIndexMask:");
            // Defines the multi-channel channel indexes.
            int[] channelIndexMask = info.getChannelIndexMasks();

            for (int i : channelIndexMask) {
                buf.append(i+ ",");
            }

            buf.append(" ;ChannelMask:");
            // Defines the channel position and how the individual channels map to the input and output streams.
            int[] channelMask = info.getChannelMasks();
            for (int i : channelMask) {
                buf.append(i+ ",");
            }

            // Defines the audio sample rates that interact with this device.
            int[] sampleRates = info.getSampleRates();
            buf.append(" ;SampleRates:");
            for (int i : sampleRates) {
                buf.append(i+ ",");
            }
            if(getAudioTypeName(0, info.getType()).equals("BUILTIN_MIC"))
            {
                deviceInfo = info;
            }
            Log.d("HsuDemo", "DeviceInput (" + info.getId() + ") " + info.getProductName() + " " + getAudioTypeName(0, info.getType()) + " " + info.isSource() + buf.toString());
        }
        TA = this;
    }

    /**
     * type 0 looks up a device type and type 1 an encoding. Array index must equal the constant's
     * value: code 15 gives "BUILTIN_MIC", and ENCODING_PCM_16BIT (2) gives "PCM_16BIT". New names
     * go at the end; an out-of-range code or other type returns "??".
     */
    String getAudioTypeName(int type, int code){
        final String[] device_type = new String[] {
                "UNKNOWN",            // AudioDeviceInfo.TYPE_UNKNOWN
                "BUILTIN_EARPIECE",   // AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                "BUILTIN_SPEAKER",    // AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                "WIRED_HEADSET",      // AudioDeviceInfo.TYPE_WIRED_HEADSET
                "WIRED_HEAPHONES",    // AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                "LINE_ANALOG",        // AudioDeviceInfo.TYPE_LINE_ANALOG
                "LINE_DIGITAL",       // AudioDeviceInfo.TYPE_LINE_DIGITAL
                "BLUETOOTH_SCO",      // AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                "BLUETOOTH_A2DP",     // AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                "HDMI",               // AudioDeviceInfo.TYPE_HDMI
                "HDMI_ARC",           // AudioDeviceInfo.TYPE_HDMI_ARC
                "USB_DEVICE",         // AudioDeviceInfo.TYPE_USB_DEVICE
                "USB_ACCESSORY",      // AudioDeviceInfo.TYPE_USB_ACCESSORY
                "DOCK",               // AudioDeviceInfo.TYPE_DOCK
                "FM",                 // AudioDeviceInfo.TYPE_FM
                "BUILTIN_MIC",        // AudioDeviceInfo.TYPE_BUILTIN_MIC
                "FM_TUNER",           // AudioDeviceInfo.TYPE_FM_TUNER
                "TV_TUNER",           // AudioDeviceInfo.TYPE_TV_TUNER
                "TELEPHONY",          // AudioDeviceInfo.TYPE_TELEPHONY
                "AUX_LINE",           // AudioDeviceInfo.TYPE_AUX_LINE
                "IP",                 // AudioDeviceInfo.TYPE_IP
                "BUS",                // AudioDeviceInfo.TYPE_BUS
                "USB_HEADSET",        // AudioDeviceInfo.TYPE_USB_HEADSET
                "HEARING_AID",        // AudioDeviceInfo.TYPE_HEARING_AID
                "BUILTIN_SPEAKER_SAFE",// AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE
                "REMOTE_SUBMIX"       // AudioDeviceInfo.TYPE_REMOTE_SUBMIX
        };

        final String[] encoding_type = new String[] {
                "INVALID",    // AudioFormat.ENCODING_INVALID
                "DEFAULT",    // AudioFormat.ENCODING_DEFAULT
                "PCM_16BIT",  // AudioFormat.ENCODING_PCM_16BIT
                "PCM_8BIT",   // AudioFormat.ENCODING_PCM_8BIT
                "PCM_FLOAT",  // AudioFormat.ENCODING_PCM_FLOAT
                "AC3",        // AudioFormat.ENCODING_AC3
                "E_AC3",      // AudioFormat.ENCODING_E_AC3
                "DTS",        // AudioFormat.ENCODING_DTS
                "DTS_HD",     // AudioFormat.ENCODING_DTS_HD
                "MP3",        // AudioFormat.ENCODING_MP3
                "AAC_LC",     // AudioFormat.ENCODING_AAC_LC
                "AAC_HE_V1",  // AudioFormat.ENCODING_AAC_HE_V1
                "AAC_HE_V2",  // AudioFormat.ENCODING_AAC_HE_V2
                "IEC61937",   // AudioFormat.ENCODING_IEC61937
                "DOLBY_TRUEHD",// AudioFormat.ENCODING_DOLBY_TRUEHD
                "AAC_ELD",    // AudioFormat.ENCODING_AAC_ELD
                "AAC_XHE",    // AudioFormat.ENCODING_AAC_XHE
                "AC4",        // AudioFormat.ENCODING_AC4
                "E_AC3_JOC",  // AudioFormat.ENCODING_E_AC3_JOC
                "DOLBY_MAT",  // AudioFormat.ENCODING_DOLBY_MAT
                "OPUS",       // AudioFormat.ENCODING_OPUS
                "PCM_24BIT_PACKED",// AudioFormat.ENCODING_PCM_24BIT_PACKED
                "PCM_32BIT",  // AudioFormat.ENCODING_PCM_32BIT
                "MPEGH_BL_L3",// AudioFormat.ENCODING_MPEGH_BL_L3
                "MPEGH_BL_L4",// AudioFormat.ENCODING_MPEGH_BL_L4
                "MPEGH_LC_L3",// AudioFormat.ENCODING_MPEGH_LC_L3
                "MPEGH_LC_L4",// AudioFormat.ENCODING_MPEGH_LC_L4
                "DTS_UHD",    // AudioFormat.ENCODING_DTS_UHD
                "DRA",        // AudioFormat.ENCODING_DRA
        };

        if(type == 0)
        {
            if (code < 0 || code >= device_type.length) return "??";
            return device_type[code];
        }
        else if(type == 1)
        {
            if (code < 0 || code >= encoding_type.length) return "??";
            return encoding_type[code];
        }
        else {
            return "??";
        }
    }

    /**
     * Only ends recording; AudioThread then stops and starts ConnectClosing, which closes the
     * connection later.
     */
    public void stopTransmit() {
        this.isRecording = false;
    }

    private int findAudioRecord() {
        Log.d("HsuKbroAudio", "demo");
        int[] mSampleRates = new int[] { 44100 };
        // an empty list means the device accepts any rate
        if(deviceInfo != null && deviceInfo.getSampleRates().length > 0)
        {
            // The built-in mic's first listed rate replaces 44100 as the only candidate.
            mSampleRates[0] = deviceInfo.getSampleRates()[0];
        }
        for (int rate : mSampleRates)
            try {
                Log.d("HsuKbroAudio", "Attempting rate:" + rate + "Hz, bits: " + audioFormat + ", channel: " + channelConfig);
                // byte 단위
                dataBufferLength = AudioRecord.getMinBufferSize(rate,
                        channelConfig,
                        audioFormat);

                if (dataBufferLength != AudioRecord.ERROR_BAD_VALUE) {
                    // check if we can instantiate and have a success
                    Log.d("HsuKbroAudio", "rate : " + rate + " ;dataBufferLength : " + dataBufferLength );
                    // The buffer is twice the minimum in bytes, while reads ask for
                    // dataBufferLength shorts. With a 1280-byte minimum, the buffer is 2560 bytes
                    // and each read asks for up to 1280 shorts, which is also 2560 bytes.
                    audio = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, dataBufferLength*2);

                    if (audio.getState() == AudioRecord.STATE_INITIALIZED) {
                        Log.v("HsuKbroAudio", "final rate " + rate + "Hz, bits: " + audioFormat + ", channel: " + channelConfig);
                        return rate;
                    }
                }
            } catch (Exception e) {
                Log.v("HsuKbroAudio", "get record with error in rate: " + rate);
            }
        return -1;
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
            if (this.mode == 1) {
                con.setRequestProperty("Content-Type", "audio/basic");
                con.setFixedLengthStreamingMode(240000000);
            } else if (this.mode == 2) {
                con.setRequestProperty("Content-Type", "audio/32KADPCM");
                con.setFixedLengthStreamingMode(240000000);
            } else {
                // Modes other than 1 and 2 get a 240-byte body limit and no content type.
                con.setFixedLengthStreamingMode(240);
            }
        } catch (Exception e) {
        }
        return con;
    }

    public boolean startTransmit(int bufferSize) {
        if (dataBufferLength <= 0) {
            Log.d("HsuKbroAudio", "MinBufferSize <= 0 " + dataBufferLength);
            return false;
        }
        Log.d("HsuKbroAudio", "dataBufferLength : " + dataBufferLength);
        // record 설정
        if (audio == null) {
            // A recorder left from an earlier session is reused rather than rebuilt.
            findAudioRecord();
        }

        // start thread.
        if (connection == null) {
            // The thread can start before the flags below are set. Its loop tests isConnecting,
            // which ConnectThread sets itself once it has the stream.
            connection = new Thread(conn);
            connection.start();
        }
        this.isRecording = true;
        this.isConnecting = true;
        if (audio == null){
            Log.d("HsuKbroAudio", "AudioRecord Null!");
            this.isConnecting = false;
            return false;
        };

        if (audio.getState() == AudioRecord.STATE_INITIALIZED) {
            // Effects are attached once to the recorder's session; create returns null where
            // unsupported.
            if(echo == null) {
                echo = AcousticEchoCanceler.create(audio.getAudioSessionId());

                if (echo != null) echo.setEnabled(true);
            }

            if(suppressor == null)
            {
                suppressor = NoiseSuppressor.create(audio.getAudioSessionId());
                if (suppressor != null) {
                    suppressor.setEnabled(true);
                    Log.d("HsuKbroAudio", "NoiseSuppressor Enabled : " + suppressor.getEnabled() + " " + suppressor.hasControl());
                }
            }

            if (this.recordThread == null) {
                this.recordThread = new Thread(new AudioThread(audio, echo));
                this.recordThread.start();
            }
        }
        else {
            Log.d("HsuKbroAudio", "AudioRecord Not Ready!");
            this.isConnecting = false;
        }
        return true;
    }

    class AudioThread implements Runnable {
        AudioRecord audio;
        AcousticEchoCanceler echo;

        public AudioThread(AudioRecord audio, AcousticEchoCanceler echo) {
            this.audio = audio;
            this.echo = echo;
        }
        @Override
        public void run() {
            audio.startRecording();
            audioTime = System.currentTimeMillis();
            ArrayList<Short> shorList = new ArrayList<Short>();
            // A one-element array so ReadRun sees this thread's change to the flag.
            boolean[] running = {true};
            // encode the collected samples on another thread
            ReadRun r = new ReadRun(shorList, running);
            new Thread(r).start();

            while (isRecording) {
                // read counts in shorts, so result is the number of samples.
                short[] data = new short[dataBufferLength];
                int result = audio.read(data, 0, dataBufferLength);
                if (result > 0) {
                    synchronized (shorList) {
                        for (int i = 0; i < result; i++) {
                            // Checked per sample so nothing more is queued once a stop is
                            // requested mid-copy.
                            if (isRecording) shorList.add(data[i]);
                        }
                    }
                }

                // ConnectClosing sets connection to null, so a new ConnectThread starts if
                // recording goes on.
                if (connection == null) {
                    connection = new Thread(conn);
                    connection.start();
                }
            }
            audio.stop();
            // Set after stop() so ReadRun ends only after the last read.
            running[0] = false;

            audioTime = System.currentTimeMillis();
            new Thread(new ConnectClosing()).start();
            // Lets the next startTransmit start a fresh AudioThread.
            recordThread = null;
        }
    }

    /**
     * Whenever more than dataBufferLength samples are waiting, encodes the list into one chunk on
     * dataList. It holds the list's lock so AudioThread cannot append during encoding.
     */
    class ReadRun implements Runnable {
        ArrayList<Short> shorList;
        boolean[] running;

        ReadRun(ArrayList<Short> shorList, boolean[] running){
            this.shorList = shorList;
            this.running = running;
        }

        @Override
        public void run() {
            Log.d("HsuKbroAudio", "ReadRun start " + running[0]);

            while(running[0])
            {
                synchronized (shorList) {
                    if (shorList.size() > dataBufferLength) {
                        dataList.add(g711Encoder.encode(shorList, shorList.size()));
                    }
                }
            }
        }
    }

    /**
     * Waits 5 s, then closes the stream and connection unless recording has started again.
     */
    class ConnectClosing implements Runnable {

        public ConnectClosing() {
            super();
        }
        @Override
        public void run() {
            connectionTime = System.currentTimeMillis();

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A new recording within the 5 s keeps the current connection for it.
            if(isRecording)
            {
                Log.d("HsuKbroAudio", "ClosingThread abort... another thread.");
                return;
            }

            // Ends ConnectThread's loop.
            isConnecting = false;

            while(dataList.size() > 0)
            {   try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // close is retried every second until it succeeds.
            while(stream != null) {
                try {
                    stream.close();
                    stream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (httpConnection != null) {
                httpConnection.disconnect();
                httpConnection = null;
            }

            // Lets AudioThread or startTransmit start a new ConnectThread.
            connection = null;
        }    }

    class ConnectThread implements Runnable {
        public ConnectThread() {
            super();
        }
        /**
         * Writes the first length chunks byte by byte, flushes, then removes them from the head.
         * Chunks added meanwhile sit after index length and stay queued. A chunk whose write fails
         * is still removed.
         */
        void flushData(int length){
            if(length == 0) return;

            if(length > 0)
            for(int i=0;i<length;i++) {
                try {
                    for(int j=0; j<dataList.get(i).length;j++) {
                        byte b = dataList.get(i)[j];
                        stream.write(b);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

                if(length > 0)
                    try {
                        stream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    for(int i=0;i<length;i++) dataList.remove(0);
        }
        @Override
        public void run() {
            // make connection
            Log.d("HsuKbroAudio", "ConnectionThreadStart");

            try {
                // An open connection and stream from an earlier session are reused. If either step
                // fails, the thread returns without setting isConnecting.
                if (httpConnection == null) {
                    try {
                        httpConnection = createConnection(-1);
                    } catch (Exception e) {
                    }
                }
                if (stream == null) {
                    stream = httpConnection.getOutputStream();
                }
                isConnecting = true;
                connectionTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            while(isConnecting)
            {
                // Sends full batches of 20 chunks while recording, and smaller remainders only
                // after recording stops. For example, 45 queued chunks go out as 20 and 20, then 5
                // after stop.
                if(!isRecording && dataList.size() < 20 && dataList.size() > 0)
                {
                    flushData(dataList.size());
                }
                else if(dataList.size() >= 20) {
                    flushData(20);
                }
                else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.d("HsuKbroAudio", "ConnectionThreadEnd " + dataList.size() + " / " + isRecording + " " + (System.currentTimeMillis() - connectionTime));
        }
    }

}

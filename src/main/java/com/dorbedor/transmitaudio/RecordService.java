/*
 * Runs as an unbound service that, when created, opens a microphone AudioRecord at 44100 Hz mono
 * 16-bit PCM. It attaches an acoustic echo canceler to that audio session when one can be created.
 * It publishes itself through a static field, so callers reach the record, buffer size and
 * canceler through Service() and the getters, which give null or zero before onCreate.
 */
package com.dorbedor.transmitaudio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.IBinder;
import android.util.Log;

public class RecordService extends Service {
    /**
     * Set in onCreate, so it is null until the system has created the service.
     */
    static RecordService service;
    private short audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private short channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private AudioRecord audioRecord = null;
    /**
     * Minimum buffer size in bytes for the rate; the record is built with twice this, for example
     * 3840 becomes 7680.
     */
    int dataBufferLength = 0;
    AcousticEchoCanceler acousticEchoCanceler;
    public static RecordService Service() { return service; }
    public int getDataBufferLength() { return dataBufferLength; }
    public AudioRecord getAudioRecord() { return audioRecord; }
    public AcousticEchoCanceler getAcousticEchoCanceler(){return acousticEchoCanceler;}
    public RecordService() {}
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
        Log.d("HsuRecordService","onCreate");
        findAudioRecord();
        if (audioRecord != null) acousticEchoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
        // create() returns null on devices without an echo canceler
        if (acousticEchoCanceler != null) {
            acousticEchoCanceler.setEnabled(true);
        }
    }

    /**
     * Tries each listed rate (only 44100) and returns the first one whose record initializes, or
     * -1 if none does.
     */
    private int findAudioRecord() {
        int[] mSampleRates = new int[] {44100};
        for (int i = 0; i < mSampleRates.length; i++) {
            int rate = mSampleRates[i];
            try {
                Log.v("Attempting rate", rate + "Hz, bits: " + audioFormat + ", channel: " + channelConfig);
                dataBufferLength = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                // A rate reported as ERROR_BAD_VALUE is skipped without building a record; builder
                // exceptions are logged with the rate.
                if (dataBufferLength != AudioRecord.ERROR_BAD_VALUE) {
                    audioRecord = new AudioRecord.Builder()
                            .setAudioSource(MediaRecorder.AudioSource.MIC)
                            .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build())
                            .setBufferSizeInBytes(dataBufferLength*2)
                            .build();

                    if( audioRecord.getState() == AudioRecord.STATE_INITIALIZED){
                        Log.v("===========final rate ", rate + "Hz, bits: " + audioFormat+ ", channel: "+ channelConfig);
                        Log.d("HsuKbroAudio", "initialized. rate : " + rate + " ;dataBufferLength : " + dataBufferLength);
                        return rate;
                    }
                }
            } catch (Exception e) {
                Log.v("error", "" + rate) ;
            }
        }
        return -1;
    }
}

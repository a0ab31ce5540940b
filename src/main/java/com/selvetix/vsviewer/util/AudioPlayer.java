/*
 * Streams PCM audio from the native layer into an Android AudioTrack on a background thread. The
 * constructor prepares one 16-bit, 8000 Hz track in stereo or mono. open() starts native audio and
 * launches the loop that polls NativeCalls.playSound() and writes each chunk to the track. close()
 * and delete() raise the stop flag that ends the loop. The track and the stop flag are static, so
 * every instance shares them, and the track keeps the channel layout chosen by whichever
 * constructor built it first.
 */
package com.selvetix.vsviewer.util;

import selvetix.android.jni.NativeCalls;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * 播放音频的引擎
 */
public class AudioPlayer {
    private int sampleRate=8000;
    Context context;

    private int minBufferSize;
    public static final String TAG = "VS/AudioPlayer";

    private Thread playThread;
    private static AudioTrack audioTrack;
    private static boolean isStop = false;

    /**
     * Only the exact string "AAC_STEREO" selects stereo, and any other codec name falls to mono.
     * audio_codec must not be null, because equals is called on it. minBufferSize is recomputed on
     * each construction, but a track is only built when none exists yet.
     */
    public AudioPlayer(Context context, String audio_codec) {
        isStop = false;
        this.context = context;

        Log.d("AudioPlayer", "audio_codec:" + audio_codec);
        if (audio_codec.equals("AAC_STEREO")) {
            Log.d("audio_codec", "AAC_STEREO");
            minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (audioTrack == null) {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        sampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
            }
        } else {
            Log.d("audio_codec", "CHANNEL_CONFIGURATION_MONO");
            minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (audioTrack == null) {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
            }
        }
    }

    Runnable playRunnable = new Runnable() {
        int nRet = 0;
        @Override
        public void run() {
            // Runs until isStop becomes true. A null chunk means no audio is ready, so the loop
            // sleeps 10 ms instead of spinning.
            while (!isStop) {
                byte[] audioData = NativeCalls.playSound();
                if (audioData != null) {
                    int nLength = audioData.length;
                    byte[] realData = new byte[nLength];
                    System.arraycopy(audioData, 0, realData, 0, audioData.length);
                    nRet = audioTrack.write(realData, 0, nLength);
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            LogUtils.d(TAG, "end play sound runnable");
            // After the loop ends, the shared flag is reset and flush discards samples that were
            // written but not yet played.
            isStop = false;
            audioTrack.flush();
        }

    };

    /**
     * open audio stream
     *
     * @param index int channel index
     */
    public void open(int index) {
        // Native audio opens at the same 8000 Hz rate the track uses, and play() is called before
        // the new thread starts writing.
        NativeCalls.openAudio(index, sampleRate);
        isStop = false;
        audioTrack.flush();
        audioTrack.play();
        playThread = new Thread(playRunnable);
        playThread.start();
    }

    /**
     * 设置当前正在播放音频的played view的ID
     *
     * @param index
     */
    public void setID(int index) {
        // Flushing drops samples buffered for the previously selected view, so stale audio is not
        // heard after switching.
        NativeCalls.setID(index);
        audioTrack.flush();
    }

    /**
     * close关闭音频播放
     */
    public void close() {
        NativeCalls.closeAudio();
        // This only signals the loop, which exits after its current write or sleep. The track is
        // not stopped or released here.
        isStop = true;
    }

    /**
     * delete释放资源
     */
    public void delete() {
        NativeCalls.closeAudio();
        isStop = true;
        NativeCalls.deleteAudio();
    }

}

/*
 * Captures microphone PCM on one thread and plays it back through a MediaPlayer on another, with a
 * CircularBuffer between them. The constructor sizes the buffers from the sample rate, creates the
 * AudioRecord and starts both threads at once. The record thread starts capture, reads chunks of
 * framePeriod frames, μ-law encodes each to half its byte length and stores it. The send thread
 * reads chunks back and hands them to _player.talk, throttling them while _enable is false.
 * prepare(), start() and stop() move state from INITIALIZING through READY and RECORDING to
 * STOPPED, an out-of-order call sets ERROR, and both threads end together through the shared
 * thread_stop flag.
 */
package com.privalin.www.streaming_player;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

public class RehearsalAudioRecorder {

    /**
    * INITIALIZING : recorder is initializing;
    * READY : recorder has been initialized, recorder not yet started
    * RECORDING : recording
    * ERROR : reconstruction needed
    * STOPPED: reset needed
    */
    
    public enum State {INITIALIZING, READY, RECORDING, ERROR, STOPPED};
    /**
     * Every constructor path sets AUDIO_RECORDER; PLAY_WAV_FILE makes prepare, start and stop
     * return at once, and makes release skip the recorder teardown after stopping the threads.
     */
    public enum Mode {AUDIO_RECORDER, PLAY_WAV_FILE};

    private static final int NUM_BUFFER = 20; /* size of the circular buffer */

    /**
     * Milliseconds of audio per chunk, which sets framePeriod in the constructor.
     */
    private static final int TIMER_INTERVAL = 160; /* How much time the recorder waits to analyze the buffer */

    // bits per byte
    private static final byte BPP = 8;

    private AudioRecord            aRecorder         = null;

    private RehearsalAudioRecorder.State state;
    
    // Recording config fields
    private int      framePeriod;
    private int      bufferSize;
    private short    nChannels;
    private int      sRate;
    private short    bSamples;
    private int      aSource;
    private int      aFormat;
    
    /**
     * Shared stop flag polled by both worker loops; volatile so that a write from release() or
     * stop() on the caller's thread is seen by them. reset() clears it before starting new
     * threads.
     */
    volatile boolean thread_stop = false;
    private byte[]   buffer;
    private Thread   audioSendThread = null;
    private Thread   audioRecvThread = null;
    private RehearsalAudioRecorder.Mode mode;
    
    /**
     * While _enable is false, the send thread uses _base and _count to drop most chunks; setEnable
     * changes only _enable, so neither counter is reset.
     */
    private boolean _enable = false;
    private int _base = 0;
    private int _count = 0;
    private final int BASE_PING_TIMEOUT = 10;
    private final int MAX_PING_TIMEOUT = 40;

    /**
     * Weight of each skipped chunk in the throttle: _count * 0.2 is compared with the ping
     * timeout, so a timeout of 10 needs 50 skipped chunks.
     */
    private final double TALK_INTERVAL = 0.2;

    private CircularBuffer circular_buffer = null;

    private MediaPlayer _player;

    private final AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener() {
        byte[] compressed;
        PcmuEncoder encoder = new PcmuEncoder();

        public void onPeriodicNotification(AudioRecord recorder) {
            try
            {
                aRecorder.read(buffer, 0, buffer.length);

                compressed = encoder.process(buffer);
                circular_buffer.store(compressed, compressed.length);
            }
            catch (Exception ex)
            {
            }
        }

        public void onMarkerReached(AudioRecord recorder) {
        }
    };

    /**
     * Any failure during setup, including an AudioRecord that does not reach STATE_INITIALIZED, is
     * caught, logged and leaves state as ERROR; the threads are started only when every earlier
     * step succeeded, so release() has to cope with their absence.
     */
    public RehearsalAudioRecorder(int audioSource, int sampleRate, int channelConfig,
                                   int audioFormat, MediaPlayer player)
    {
        mode = RehearsalAudioRecorder.Mode.AUDIO_RECORDER;
        _player = player;
        // Number of bits per sample
        try
        {
            // Anything other than ENCODING_PCM_16BIT counts as 8-bit, and anything other than
            // CHANNEL_IN_MONO counts as two channels.
            if(audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
                bSamples = 16;
            } else {
                bSamples = 8;
            }

            if (channelConfig == AudioFormat.CHANNEL_IN_MONO) {
                nChannels = 1;
            } else {
                nChannels = 2;
            }
            aSource = audioSource;
            sRate   = sampleRate;
            aFormat = audioFormat;

            // Frames per chunk in int arithmetic: 8000 Hz gives 8000 * 160 / 1000 = 1280.
            framePeriod = sampleRate * TIMER_INTERVAL / 1000;
            // Six chunks' worth of bytes, doubled: 1280 * 6 * 2 * 16 * 1 / 8 = 30720 bytes for 8
            // kHz 16-bit mono. The circular buffer is created with this value before the
            // minimum-size check below can enlarge it.
            bufferSize = (framePeriod * 6) * 2 * bSamples * nChannels / BPP;
            circular_buffer = new CircularBuffer(NUM_BUFFER, bufferSize);

            // Check to make sure buffer size is not smaller than the smallest allowed one
            if (bufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat))
            {
                bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                // Set frame period accordingly
                framePeriod = bufferSize / (2 * bSamples * nChannels / BPP);
                Log.w(RehearsalAudioRecorder.class.getName(), "Increasing buffer size to " + Integer.toString(bufferSize));
            }

            aRecorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);

            if (aRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new Exception("AudioRecord initialization failed");
            }
            aRecorder.setPositionNotificationPeriod(framePeriod);

            state = RehearsalAudioRecorder.State.INITIALIZING;
            // the record thread starts reading at once, before prepare()
            buffer = new byte[framePeriod * bSamples / BPP * nChannels];

            this.audioSendThread = new RehearsalAudioRecorder.sendAudioThread(circular_buffer);
            audioSendThread.start();
            this.audioRecvThread = new RehearsalAudioRecorder.recvAudioThread(aRecorder);
            audioRecvThread.start();
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                Log.e(RehearsalAudioRecorder.class.getName(), e.getMessage());
            }
            else
            {
                Log.e(RehearsalAudioRecorder.class.getName(), "Unknown error occurred while initializing recording");
            }

            state = RehearsalAudioRecorder.State.ERROR;
        }
    }

    // Return the current state of the recorder
    public RehearsalAudioRecorder.State getState() {
        return state;
    }

    // Prepare the recorder for recording through aRecorder; the method fails if not properly initialized

    public void prepare() {
        // Player mode
        if (mode == RehearsalAudioRecorder.Mode.PLAY_WAV_FILE) {
            return;
        }
        try {
            // Only legal from INITIALIZING; buffer is reallocated with the same size formula as in
            // the constructor.
            if (state == RehearsalAudioRecorder.State.INITIALIZING)
            {
                if (aRecorder.getState() == AudioRecord.STATE_INITIALIZED)
                {
                    buffer = new byte[framePeriod * bSamples / BPP * nChannels];

                    state = RehearsalAudioRecorder.State.READY;
                }
                else
                {
                    Log.e(RehearsalAudioRecorder.class.getName(), "prepare() method called on uninitialized recorder");
                    state = RehearsalAudioRecorder.State.ERROR;
                }
            }
            else
            {
                // Any other state, including a second prepare() after READY, tears everything down
                // through release() before marking ERROR.
                Log.e(RehearsalAudioRecorder.class.getName(), "prepare() method called on illegal state");
                release();
                state = RehearsalAudioRecorder.State.ERROR;
            }
        }
        catch(Exception e) {
            if (e.getMessage() != null)
            {
                Log.e(RehearsalAudioRecorder.class.getName(), e.getMessage());
            }
            else
            {
                Log.e(RehearsalAudioRecorder.class.getName(), "Unknown error occured in prepare()");
            }
            state = RehearsalAudioRecorder.State.ERROR;
        }
    }

    /**
     * The threads are stopped and joined before aRecorder is stopped and released, so the record
     * loop has left its read when the recorder goes away.
     */
    public void release() {
        thread_stop = true;
        if (audioSendThread != null) { // none when the recorder failed to initialize
            audioSendThread.interrupt();
            audioRecvThread.interrupt();
        }
        try {
            // When the constructor failed the threads are null, and the NullPointerException from
            // join() is absorbed by these catch blocks.
            audioSendThread.join();
        } catch ( Exception e) {
        }

        try {
            audioRecvThread.join();
        } catch (Exception e) {
        }

        // Player mode
        if (mode == RehearsalAudioRecorder.Mode.PLAY_WAV_FILE) {
            return;
        }
        // stop() sets STOPPED before the recorder is released; otherwise state is left as it was.
        if (state == RehearsalAudioRecorder.State.RECORDING) {
            stop();
        }
        if (aRecorder != null) {
            aRecorder.release();
        }
    }

    /**
     * Rebuilds the recorder and both threads from the saved configuration and returns to
     * INITIALIZING, so prepare() and start() must follow; from ERROR it does nothing. The same
     * circular_buffer, with any chunks still in it, is reused.
     */
    public void reset() {
        try {
            if (state != RehearsalAudioRecorder.State.ERROR) {
                release();
                aRecorder = new AudioRecord(aSource, sRate, nChannels + 1, aFormat, bufferSize);
                thread_stop = false;
                this.audioSendThread = new RehearsalAudioRecorder.sendAudioThread(circular_buffer);
                audioSendThread.start();
                this.audioRecvThread = new RehearsalAudioRecorder.recvAudioThread(aRecorder);
                audioRecvThread.start();

                state = RehearsalAudioRecorder.State.INITIALIZING;
            }
        }
        catch (Exception e)
        {
            Log.e(RehearsalAudioRecorder.class.getName(), e.getMessage());
            state = RehearsalAudioRecorder.State.ERROR;
        }
    }

    /**
     * Only flips READY to RECORDING; capture was already started in the record thread's run(), so
     * this call does not touch aRecorder.
     */
    public void start() {
        // Player mode
        if (mode == RehearsalAudioRecorder.Mode.PLAY_WAV_FILE) {
            return;
        }
        if (state == RehearsalAudioRecorder.State.READY)
        {
            state = RehearsalAudioRecorder.State.RECORDING;
        }
        else
        {
            Log.e(RehearsalAudioRecorder.class.getName(), "start() called on illegal state");
            state = RehearsalAudioRecorder.State.ERROR;
        }
    }

    public void stop() {
        // Player mode
        if (mode == RehearsalAudioRecorder.Mode.PLAY_WAV_FILE) {
            return;
        }
        // Stopping also ends both worker threads through thread_stop, so recording cannot resume
        // without reset().
        if (state == RehearsalAudioRecorder.State.RECORDING)
        {
            thread_stop = true; // the record thread stops reading the stopped recorder
            aRecorder.stop();
            state = RehearsalAudioRecorder.State.STOPPED;
        }
        else
        {
            Log.e(RehearsalAudioRecorder.class.getName(), "stop() called on illegal state");
            state = RehearsalAudioRecorder.State.ERROR;
        }
    }

    // Records, encodes and stores audio into the circular buffer
    class recvAudioThread extends Thread {
        private AudioRecord recorder = null;
        PcmuEncoder encoder = new PcmuEncoder();
        byte[] compressed;

        recvAudioThread(AudioRecord recorder) {
            this.recorder = recorder;

        }

        /**
         * Capture starts on aRecorder, the outer field, while the loop reads through the recorder
         * passed in; reset() passes the same new instance that it stores in aRecorder.
         */
        public void run()  {
            // Raise the priority for the audio thread
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            aRecorder.startRecording();
            // The chunk read here is overwritten by the loop's first read and is never stored.
            aRecorder.read(buffer, 0, buffer.length);
            while (!thread_stop)
            {
                try
                {
                    // Each pass reads one chunk of buffer.length bytes and stores its μ-law form,
                    // half as many bytes; any exception drops that chunk and the loop continues.
                    recorder.read(buffer, 0, buffer.length);

                    compressed = encoder.process(buffer);
                    circular_buffer.store(compressed, compressed.length);
                }
                catch (Exception ex)
                {
                }
            }
        }
    }


    // Reads encoded audio back from the circular buffer
    class sendAudioThread extends Thread {
        private CircularBuffer c_buffer = null;

        sendAudioThread(CircularBuffer c_buffer) {
            this.c_buffer = c_buffer;
        }

        public void run() {
            // Set up the audio thread priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            while (!thread_stop) {
                // An InterruptedException from this block, as raised after release() interrupts
                // the thread, ends run(); any other exception skips that chunk.
                try {
                    int ping_timeout;
                    CircularBuffer.VoiceBuffer temp = c_buffer.read();
                    // The timeout is _base * 10 while _base * _base * 10 is below 40, and 40 after
                    // that. Starting from _base 0, the first chunk plays, 50 are dropped before
                    // the next, and from _base 2 onward 200 are dropped between played chunks.
                    if( !_enable ) {
                        ping_timeout = ( _base * _base ) * 10;
                        if( ping_timeout < MAX_PING_TIMEOUT )
                        {
                            ping_timeout = _base * 10;
                        }
                        else
                        {
                            ping_timeout = MAX_PING_TIMEOUT;
                        }
                        if( _count * TALK_INTERVAL >= ping_timeout )
                        {
                            _count = 0;
                            _base++;
                        }
                        else
                        {
                            _count++;
                            continue;
                        }
                    }

                    // The player gets the readSize stored with the chunk as its length.
                    _player.talk(temp.buffer, temp.readSize);

                } catch (InterruptedException e) {

                    return;
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * true lets every chunk through; the throttle counters keep their values across calls.
     */
    public void setEnable(boolean enable) {
        _enable = enable;
    }

    private short getShort(byte argB1, byte argB2) {
        return (short)(argB1 | (argB2 << 8));
    }
}

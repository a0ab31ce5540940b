/*
 * Declares notification name constants and static native methods, bound to three native libraries
 * loaded when the class initializes. Many methods come in a live form and a playback form, such as
 * connection and connectionPlayback or setScale and setPlaybackScale, and most take an int id as
 * the first argument. A few playback methods, including playbackAction, playbackStop,
 * getPlaybackStaus, getPlaybackPlayProgress and setPlaybackPlayProgress, take no id.
 */
package selvetix.android.jni;

public class NativeCalls {
    /**
     * Each value is the constant's own name.
     */
    public static final String NotificationAvsArchiveCompleted = "NotificationAvsArchiveCompleted";
    public static final String NotificationGotDecodedVideo = "NotificationGotDecodedVideo";
    public static final String NotificationRtspOpenConnectionInvalidData = "NotificationRtspOpenConnectionInvalidData";
    public static final String NotificationRtspOpenConnectionSuccess = "NotificationRtspOpenConnectionSuccess";
    public static final String NotificationRtspOpenConnectionTimeOut = "NotificationRtspOpenConnectionTimeOut";
    public static final String NotificationRtspOpenConnectionUNAUTHORIZED = "NotificationRtspOpenConnectionUNAUTHORIZED";

    public static native int ReconnectPlayback(int id, String host, String account, String password);

    public static native void closeAudio();

    public static native void closePlaybackAudio();

    public static native int connection(int id, String host, String account, String password, int mode);

    public static native int connectionPlayback(int id, String host, String account, String password, int mode);

    public static native void deAlloc(int id);

    public static native void dePlaybackAlloc(int id);

    public static native void deleteAudio();

    public static native void deletePlaybackAudio();

    /**
     * encodeAudio and the two sound getters return arrays from native code. By contrast,
     * getAudioBuffer and getPlaybackAudioBuffer take the caller's buffer and a length and return
     * an int.
     */
    public static native byte[] encodeAudio(byte[] data, int length);

    public static native int getAudioBuffer(int id, byte[] buffer, int length);

    public static native int getDecodeHeight(int id);

    public static native int getDecodeWidth(int id);

    public static native int getPbDecodeHeight(int id);

    public static native int getPbDecodeWidth(int id);

    public static native int getPlaybackAudioBuffer(int id, byte[] buffer, int length);

    public static native int getPlaybackBufferTime(int id);

    public static native float getPlaybackDownloadProgress(int id);

    /**
     * Differs from getPlaybackDownloadProgress only by the extra channel argument; both return a
     * float.
     */
    public static native float getPlaybackDownloadProgressByCH(int id, int channel);

    public static native float getPlaybackPlayProgress();

    public static native int getPlaybackStaus();

    public static native void initFrameStorage(int id, int width, int height);

    public static native void initOpenGLes(int id);

    public static native void initPlaybackAudio(int sampleRate, int channels);

    public static native void initPlaybackFrameStorage(int id, int width, int height);

    public static native void initPlaybackOpenGLes(int id);

    public static native void initVariable(int id);

    public static native void openAudio(int sampleRate, int channels);

    public static native void openPlaybackAudio(int sampleRate, int channels);

    public static native byte[] playPlaybackSound();

    public static native byte[] playSound();

    public static native void playbackAction(int action);

    public static native void playbackDisplay(int id);

    public static native int playbackStart(int id, int channel);

    public static native int playbackStop();

    public static native void renderSreaming(int id);

    public static native void setCoordinate(int id, float x, float y);

    public static native void setID(int id);

    public static native void setPlaybackCoordinate(int id, float x, float y);

    public static native void setPlaybackID(int id);

    public static native void setPlaybackPlayProgress(float progress);

    public static native void setPlaybackScale(int id, float scaleX, float scaleY);

    public static native void setScale(int id, float scaleX, float scaleY);

    /**
     * The only method returning a String; it takes three strings and no id.
     */
    public static native String GetHashKey(String appcode, String key1, String fileName);

    static {
        // Loaded in this order during class initialization. If any library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and initialization fails, so no native
        // method here can be called.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("live555");
        System.loadLibrary("selvetix");
    }
}

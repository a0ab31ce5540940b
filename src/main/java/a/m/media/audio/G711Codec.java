/*
 * Declares static native create, encode and release methods, bound to a native library loaded when
 * the class initializes.
 */
package a.m.media.audio;

public class G711Codec {
    public static native int encode(int wCodecHandle, byte[] pInBuffer, int nInLen, byte[] pOutBuffer);

    public static native int create(int wCodecID);

    public static native int release(int wCodecHandle);

    static {
        System.loadLibrary("angel");
    }
}

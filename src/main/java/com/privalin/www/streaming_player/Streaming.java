/*
 * Binds Java to the native sw24 library through JNA and wraps each native stream in a MediaReader
 * keyed by an integer handle from a shared counter. startMedia installs a ListenerProxy whose JNA
 * callbacks turn native pointers into Java arrays or buffers and forward them to a StreamListener;
 * stopMedia silences them by clearing the proxy's _starting flag. A reader is used as startMedia,
 * then the audio, video, seek and talk calls, then release.
 */
package com.privalin.www.streaming_player;

import android.util.Log;

import com.sun.jna.Callback;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class Streaming {
    static {
        // Registers every native method declared in this class against the sw24 library when the
        // class is first loaded.
        Native.register(Streaming.class, "sw24");
    }

    /**
     * The new proxy is stored in the static field before native code gets its callback, which
     * keeps the callback reachable after this method returns.
     */
    static void setLogger(Logger logger) {
        _globalLogger = new LoggerProxy(logger);
        sw24__set_logger(_globalLogger.get());
    }

    private static LoggerProxy _globalLogger = new LoggerProxy(new Logger() {@Override public void log(String msg) {}}); // Prevent will-be-gc by save to a static.

    private static native int  sw24__kit__get__stream__channels(int handle);

    private static native int  sw24__kit__get__stream__frequency(int handle);

    private static native void sw24__kit__set__use__stream__audio(int handle, boolean enabled);

    private static native void sw24__kit__set__use__stream__video(int handle, boolean enabled);

    private static native boolean sw24__kit__use__stream__audio(int handle);

    private static native boolean sw24__kit__use__stream__video(int handle);

    private static native void sw24__kit__set__stream__device(int handle, String device, int index);

    private static native float sw24__kit__get__stream__duration(int handle);

    private static native float sw24__kit__get__stream__current__time(int handle);

    private static native void sw24__kit__seek__stream(int handle, float time);

    private static native void sw24__kit__set__archive(int handle, String path);

    private static native void sw24__kit__bind__stream(int handle);

    private static native void sw24__kit__capture__stream__image(int handle);

    private static native void sw24__kit__initialize__with__callback(int handle, sw24__render_listener_t cb, String path, String status_url);

    private static native void sw24__kit__unbind__stream(int handle);

    private static native void sw24__kit__start__record(int handle);

    private static native void sw24__kit__stop__record(int handle, String path);

    private static native void sw24__set_logger(sw24__logger_callback_t cb);

    private static native void sw24__kit__talk__to__device(int handle, Pointer data, int count);

    private static native void sw24__kit__flush__talk__buffer(int handle);

    private static int _handle_counter = 1; // 0 is null pointer
    /**
     * Serializes the read-and-increment so readers built on different threads never share a
     * handle; handles are not reused after release.
     */
    private static ReentrantLock _handle_counter_lock = new ReentrantLock();

    /**
     * Adapts a Java Logger to the native callback type; the inner callback only forwards each
     * message.
     */
    private static class LoggerProxy {
        private Logger _ocb;
        private sw24__logger_callback_t _icb;
        public LoggerProxy(Logger okb) {
            _ocb = okb;
            _icb = new sw24__logger_callback_t() {
                @Override
                public void callback(String msg) {
                    _ocb.log(msg);
                }
            };
        }

        sw24__logger_callback_t get() {
            return _icb;
        }
    }

    public interface Logger {
        public void log(String msg);
    }

    private interface sw24__logger_callback_t extends Callback {
        void callback(String msg);
    }

    public interface StreamListener {
        void renderAudio(byte[] data);
        void renderVideo(int width, int height, int stride, ByteBuffer y, ByteBuffer u, ByteBuffer v);
        void renderNotify(int code);
        void renderImage(int width, int height, ByteBuffer data, int linesize);
    }

    /**
     * Adapts a StreamListener to the native listener structure; each callback returns at once
     * while _starting is false, so nothing reaches the listener after stopMedia.
     */
    private static class ListenerProxy {
        private StreamListener _ocb;
        private sw24__render_listener_t _icb;
        boolean _starting;

        public ListenerProxy(StreamListener okb) {
            _ocb = okb;
            _icb = new sw24__render_listener_t();

            _icb.render_audio = new sw24__render_listener_t.RenderAudio() {
                @Override
                public void callback(Pointer data, int count) {
                    if (!_starting) return;
                    // Copies count bytes out of native memory into a fresh array for the listener.
                    _ocb.renderAudio(data.getByteArray(0, count));
                }
            };

            _icb.render_video = new sw24__render_listener_t.RenderVideo() {
                @Override
                public void callback(int width, int height, Pointer y, int stridey, Pointer u, int strideu, Pointer v, int stridev) {
                    if (!_starting) return;
                    // Plane sizes come from the Y stride: stridey 1280 and height 720 give 921600
                    // bytes for Y and 230400 for each chroma plane, a quarter as 4:2:0 needs. The
                    // buffers are direct views of native memory, not copies.
                    int y_size = stridey * height;
                    int u_size = stridey * height / 4;
                    int stride = stridey * height / height;
                    ByteBuffer y_buffer = y.getByteBuffer(0, y_size);
                    ByteBuffer u_buffer = u.getByteBuffer(0, u_size);
                    ByteBuffer v_buffer = v.getByteBuffer(0, u_size);
                    _ocb.renderVideo(width, height, stride, y_buffer, u_buffer, v_buffer);
                    long renderAt = System.nanoTime() / 1000;
                }
            };

            _icb.render_notify = new sw24__render_listener_t.RenderNotify() {
                @Override
                public void callback(int code) {
                    if (!_starting) return;
                    // This code is only logged here; every code, this one included, is still
                    // passed to the listener.
                    if(code == RenderStatus.NOTIFY_RESOURCE_OPEN_OTHER_ERROR) {
                        Log.d("HsuDemo", ".NOTIFY_RESOURCE_OPEN_OTHER_ERROR (H207)");
                    }
                    _ocb.renderNotify(code);
                }
            };

            _icb.render_image = new sw24__render_listener_t.RenderImage() {
                @Override
                public void callback(int width, int height, Pointer data, int linesize) {
                    if (!_starting) return;
                    // The image spans linesize*height bytes, so row padding is included and the
                    // listener gets linesize to step through rows.
                    ByteBuffer byteBuffer = data.getByteBuffer(0, linesize * height);
                    _ocb.renderImage(width, height, byteBuffer, linesize);
                }
            };
        }

        sw24__render_listener_t get() {
            return _icb;
        }
    }

    /**
     * Owns one native stream handle, fixed at construction and passed to every native call on this
     * reader.
     */
    public static class MediaReader {
        private int _handle;
        private ListenerProxy _listener;
        String deviceID;
        String deviceName;

        public MediaReader(String name) {
            _handle_counter_lock.lock();
            _handle = _handle_counter;
            _handle_counter++;
            _handle_counter_lock.unlock();
            deviceName = name;
        }

        /**
         * Stops callbacks and disables both tracks before unbinding; an exception from the unbind
         * call is logged and not rethrown.
         */
        public void release(String tag) {
            Log.d("HsuStreaming", deviceName + " release [" + deviceID + "] " + tag);
            stopMedia();
            try {
                sw24__kit__unbind__stream(_handle);
            } catch (Exception e) {
                Log.d("HsuStreaming", deviceName +  " release [" + deviceID + "] with error");
                e.printStackTrace();
            }
        }

        /**
         * Dispatches on the source string: one starting with rtsp or http goes to set_archive as a
         * URL, anything else is treated as a device ID with a stream index. The native side is
         * initialized with a fresh callback structure and identifier_key before the source is set
         * and the stream bound.
         */
        public void startMedia(StreamListener listener, String identifier_key, String deviceID, int stream) {

            _listener = new ListenerProxy(listener);
            this.deviceID = deviceID;
            Log.d("HsuStreaming", deviceName + " startMedia [" + deviceID + "]");

            // Stream start to work before return.
            _listener._starting = true;

            try {
                // Unbinding first lets a reader that was already started switch sources; a failure
                // here is only printed.
                sw24__kit__unbind__stream(_handle);
            } catch (Exception e) {
                e.printStackTrace();
            }

            sw24__render_listener_t listener_callback = _listener.get();
            try {
                sw24__kit__initialize__with__callback(_handle, listener_callback, identifier_key, "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(deviceID.startsWith("rtsp") || deviceID.startsWith("http")) {
                sw24__kit__set__archive(_handle, deviceID);
            } else {
                sw24__kit__set__stream__device(_handle, deviceID, stream);
            }
            sw24__kit__bind__stream(_handle);
        }

        /**
         * Clears the callback gate first so frames already in flight are dropped, then asks the
         * native side to stop using video and audio; it also works before startMedia because a
         * null _listener is skipped.
         */
        public void stopMedia() {
            if (_listener != null) _listener._starting = false;

            sw24__kit__set__use__stream__video(_handle, false);
            sw24__kit__set__use__stream__audio(_handle, false);
        }

        public void seekMedia(float seek_secs) {
            sw24__kit__seek__stream(_handle, seek_secs);
        }

        public int getChannels() {
            return sw24__kit__get__stream__channels(_handle);
        }

        public int getFrequency() {
            return sw24__kit__get__stream__frequency(_handle);
        }

        /**
         * Sets a native flag for this handle that stopMedia turns off for both tracks.
         */
        public void useAudio(boolean enabled) {
            sw24__kit__set__use__stream__audio(_handle, enabled);
        }

        public void useVideo(boolean enabled) {
            sw24__kit__set__use__stream__video(_handle, enabled);
        }

        public boolean isUsingAudio() {
            return sw24__kit__use__stream__audio(_handle);
        }

        public boolean isUsingVideo() {
            return sw24__kit__use__stream__video(_handle);
        }

        public void captureImage() { sw24__kit__capture__stream__image(_handle); }

        public float getCurrentTime() {
            return sw24__kit__get__stream__current__time(_handle);
        }

        public float getDuration() {
            return sw24__kit__get__stream__duration(_handle);
        }

        /**
         * Copies the first count bytes of buffer into a newly allocated native Memory block and
         * passes it on; buffer must hold at least count bytes.
         */
        void talk(byte[] buffer, int count) {
            Memory data = new Memory(count);
            data.write(0, buffer, 0, count);
            sw24__kit__talk__to__device(_handle, data, count);
        }

        void flush_talk_buffer() {
            sw24__kit__flush__talk__buffer(_handle);
        }
    }

    /**
     * Mirrors the native listener struct: four function-pointer fields that JNA fills from the
     * callback objects in ListenerProxy.
     */
    public static class sw24__render_listener_t extends Structure { // public: on a JVM, JNA cannot read the fields of a private class
        public RenderAudio render_audio;
        public RenderVideo render_video;
        public RenderNotify render_notify;
        public RenderImage render_image;

        /**
         * JNA lays fields out in this listed order, so it must match the member order of the
         * native struct.
         */
        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("render_audio", "render_video", "render_notify", "render_image");
        }

        /**
         * Callback signatures the native side invokes; their parameter order must match the native
         * function pointer types.
         */
        private interface RenderAudio extends Callback {
            void callback(Pointer data, int count);
        }
        private interface RenderVideo extends Callback {
            void callback(int width, int height, Pointer y, int stridey, Pointer u, int strideu, Pointer v, int stridev);
        }
        private interface RenderNotify extends Callback {
            void callback(int code);
        }
        private interface RenderImage extends  Callback {
            void callback(int width, int height, Pointer data, int linesize);
        }
    }
}

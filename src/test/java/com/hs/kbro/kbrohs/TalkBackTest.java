package com.hs.kbro.kbrohs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.hs.kbro.kbrohs.ui.Main;
import com.hs.kbro.kbrohs.ui.StartFullView;
import com.obdenor.SkyView;
import com.sun.jna.Library;
import com.sun.jna.Native;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

// 對講: 按住說話, 放開; 攝影機 (模式 100) 或串流 (模式 110) 替身收到麥克風聲音的 µ-law
public class TalkBackTest extends AppTest {
    /** what the microphone hears, over and over (a period that divides every read) */
    static final short[] VOICE = {0, 1200, 5000, 12000, 30000, -700, -9000, -32000, 32767, -32768};

    public interface Sw24 extends Library {
        int sw24_stub_talk_bytes(int handle, byte[] buf, int max);
    }

    @Before
    public void microphone() {
        // The camera index is static and lives across tests, so it is reset here.
        SkyView.whichipcam = 0; // the app starts on the first camera
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                // The pattern restarts at index 0 on every read, so the sound runs on without a
                // break only when each read is a multiple of 10 samples.
                for (int i = 0; i < n; i++) a[off + i] = VOICE[i % VOICE.length];
                // n/8 ms, since 8 kHz is 8 samples per ms: 320 samples take 40 ms; the wait is at
                // least 1 ms.
                LockSupport.parkNanos(Math.max(1, n / 8) * 1000000L); // 8 kHz, in real time (SystemClock.sleep only moves Robolectric's clock)
                return n;
            }

            @Override
            public int readInByteArray(byte[] a, int off, int n, boolean blocking) {
                // 16-bit little-endian with the low byte first; an odd last byte is left
                // unwritten.
                for (int i = 0; i + 1 < n; i += 2) {
                    short s = VOICE[i / 2 % VOICE.length];
                    a[off + i] = (byte) s;
                    a[off + i + 1] = (byte) (s >> 8);
                }
                // n bytes are n/2 samples, so n/16 ms: 640 bytes take 40 ms.
                LockSupport.parkNanos(Math.max(1, n / 16) * 1000000L);
                return n;
            }
        });
    }

    @After
    public void noMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    /** VOICE in G.711 µ-law, by the JDK's encoder; G.711 clips the magnitude to 32635 first, the JDK leaves that to its caller */
    static byte[] ulaw() throws Exception {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (short s : VOICE) {
            // Clipped to ±32635: 32767 becomes 32635 and -32768 becomes -32635.
            s = (short) Math.max(-32635, Math.min(s, 32635));
            // write(int) keeps only the low 8 bits, so these two calls give little-endian bytes,
            // matching the format's bigEndian false.
            pcm.write(s);
            pcm.write(s >> 8);
        }
        AudioFormat lin = new AudioFormat(8000, 16, 1, true, false);
        // The length is in frames: 10 samples of 2 bytes each.
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm.toByteArray()), lin, VOICE.length);
        // One µ-law byte per sample, so 10 bytes.
        return AudioSystem.getAudioInputStream(AudioFormat.Encoding.ULAW, in).readAllBytes();
    }

    static void assertVoice(byte[] got) throws Exception {
        byte[] want = ulaw();
        // 1600 bytes is 0.2 s of 8 kHz µ-law.
        assertTrue("heard " + got.length + " bytes", got.length >= 1600);
        // Compared modulo the 10-byte period, so the audio must start at the beginning of VOICE.
        for (int i = 0; i < got.length; i++) assertEquals("byte " + i, want[i % want.length], got[i]);
    }

    /** holds the button down a second, then lets go and waits for the app to close the microphone */
    static void hold(View button) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Held for 1.5 s, long enough for more than 1600 bytes of audio.
        idle(1500);
        button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        // Gives the app 2.6 s after release to send the rest and close the microphone.
        idle(2600);
    }

    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Measured on the wall clock, because the microphone paces itself in real time.
        waitFor("time", () -> System.currentTimeMillis() >= end);
    }

    /** the shown button above that label */
    static View labelled(View v, String label) {
        if (v instanceof TextView && v.isShown() && label.equals(((TextView) v).getText().toString()))
            return ((android.view.ViewGroup) v.getParent()).getChildAt(0);
        if (!(v instanceof android.view.ViewGroup)) return null;
        for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View b = labelled(((android.view.ViewGroup) v).getChildAt(i), label);
            if (b != null) return b;
        }
        return null;
    }

    /** the live tab's camera picker, as the user turns it */
    static SkyView pick(Main main, int which) {
        SkyView sv = (SkyView) main.findViewById(R.id.SkyView);
        // The picker is used only once the player has connected.
        waitFor("the live view", () -> sv.sky.playerConnected);
        sv.sky.Bt_Information.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.Picker_Date)).setValue(which);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return sv;
    }

    @Test
    public void holdingTheLiveMicrophoneTalksThroughTheStream() throws Exception {
        Main main = signInDemo();
        SkyView sv = (SkyView) main.findViewById(R.id.SkyView);
        waitFor("the live view", () -> sv.sky.playerConnected);
        // 客廳 (D0001) talks through its stream: the panel's microphone opens the talk button
        View panel = main.findViewById(R.id.View_Pager);
        waitFor("the panel", () -> labelled(panel, main.getString(R.string.RealTimeMicrophone)) != null);
        labelled(panel, main.getString(R.string.RealTimeMicrophone)).performClick();
        View talk = labelled(panel, main.getString(R.string.RealTimeMicrophoneSwitch));
        assertTrue(talk.isShown());
        hold(talk);
        Sw24 sw24 = Native.load("sw24", Sw24.class);
        // The first call, with no buffer, returns how many bytes were received; the second call
        // copies them.
        byte[] got = new byte[sw24.sw24_stub_talk_bytes(0, null, 0)];
        sw24.sw24_stub_talk_bytes(0, got, got.length);
        assertVoice(got);
    }

    @Test
    public void holdingThePtzCentreTwicePostsBothToTheCamera() throws Exception {
        Main main = signInDemo();
        pick(main, 1);
        // 大門 (D0002) turns: its panel opens on the PTZ pad, whose centre talks to the camera over HTTP
        waitFor("the PTZ pad", () -> main.findViewById(R.id.Layout_ControlContent).isShown());
        hold(main.findViewById(R.id.Bt_ConttrolCenter));
        waitFor("the camera's audio", () -> gateway.talk.containsKey("D0002") && gateway.talk.get("D0002").size() >= 1600);
        // a second hold a few seconds later reaches the camera too
        int first = gateway.talk.get("D0002").size();
        // A gap of a few seconds between holds, so the second hold must open the talk path again.
        idle(2000);
        hold(main.findViewById(R.id.Bt_ConttrolCenter));
        waitFor("the second utterance", () -> gateway.talk.get("D0002").size() >= first + 1600);
        assertVoice(gateway.talk.get("D0002").toByteArray());
    }

    @Test
    public void theCameraRefusesAWrongPassword() throws Exception {
        Main main = signInDemo();
        SkyView sv = pick(main, 1);
        // Changed after the camera list came, so the app still holds the old password.
        gateway.cams.get("D0002").passwd = "changed";
        // the full view's talk button on a camera whose password changed since the list came
        sv.sky.fullScreenBtn.performClick();
        StartFullView full = next(main, StartFullView.class);
        hold(full.findViewById(R.id.Bt_Talk));
        assertEquals(main.getString(R.string.RealTimeVideoAudioText), ShadowToast.getTextOfLatestToast());
        // After the refusal, no audio reaches the camera.
        assertFalse(gateway.talk.containsKey("D0002"));
    }
}

package com.hs.kbro.kbrohs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.hs.kbro.kbrohs.fragment.RealtimeCutview;
import com.hs.kbro.kbrohs.ipcam.PlayerThread;
import com.hs.kbro.kbrohs.ui.Cutview;
import com.hs.kbro.kbrohs.ui.Login;
import com.hs.kbro.kbrohs.ui.Main;
import com.hs.kbro.kbrohs.ui.StartFullView;
import com.obdenor.SkyView;
import com.selvetix.vsviewer.activity.MyApplication;
import com.privalin.www.streaming_player.GLView;
import com.sun.jna.Library;
import com.sun.jna.Native;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;

// 即時影像: 監視器清單、串流替身 (sw24)、P2P 通道替身、停用、離線重試到問題排除、分割畫面、抓拍
public class LiveViewTest extends AppTest {
    Main main;
    SkyView sv;

    /**
     * JNA binding to the native library sw24. The tests expect 0 from sw24_stub_open for a source
     * the app must no longer be streaming.
     */
    public interface Sw24 extends Library {
        int sw24_stub_open(String source);
    }

    @Before
    public void firstCamera() {
        // Static state outlives each test. Every test starts on the first camera with sound off
        // and no split page left over.
        SkyView.whichipcam = 0;
        SkyView.Voice(false);
        RealtimeCutview.rcv = null;
    }

    void signInToLiveView() {
        main = signInDemo();
        sv = (SkyView) main.findViewById(R.id.SkyView);
    }

    /** picks the camera at index from the list behind Bt_Information, as the user does */
    void pick(int index) {
        sv.sky.Bt_Information.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) d.findViewById(R.id.Picker_Date)).setValue(index);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** live on screen: the camera's name, no spinner, no error, the video surface */
    static void waitLive(SkyView v, String location) {
        // Live means the title shows the camera, the player is connected, and the spinner is
        // absent or gone.
        waitFor(location + " live", () -> location.equals(v.sky.Text_Information.getText().toString())
                && v.sky.playerConnected && (v.sky.SkyViewProgressBar == null || v.sky.SkyViewProgressBar.getVisibility() == View.GONE));
        assertEquals(View.GONE, v.sky.error_Text.getVisibility());
        // The video surface is the last child added to videoView.
        assertTrue(((ViewGroup) v.sky.videoView).getChildAt(((ViewGroup) v.sky.videoView).getChildCount() - 1) instanceof GLView);
    }

    void waitError(String text) {
        waitFor(text, () -> sv.sky.error_Text.getVisibility() == View.VISIBLE && sv.sky.error_Text.getText().toString().equals(text));
    }

    /** the panel button labelled label, on the panel page shown */
    View panelButton(String label) {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // The search also finds labels on pages that are off screen. Only a shown one counts, and
        // its button is the label parent's first child.
        for (View v : found) if (v.isShown()) return ((ViewGroup) v.getParent()).getChildAt(0);
        throw new AssertionError("no button " + label);
    }

    @Test
    public void cameraPickedFromTheListGoesLive() {
        signInToLiveView();
        waitLive(sv, "客廳");          // the first camera plays at once (rtsp-http)
        pick(2);
        waitLive(sv, "後院");          // skyid camera through the cloud
        // The gateway must have logged a successful rtsp start for D0003.
        waitFor("the rtsp log", () -> gateway.rtspLogs.stream().anyMatch(l -> "D0003".equals(l.get("dipsid")) && "OK".equals(l.get("status"))));
        // a swipe to the left goes on to the next camera
        long t = SystemClock.uptimeMillis();
        // A 500-pixel leftward drag within 40 ms counts as a swipe.
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 100, 0));
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 350, 100, 0));
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 100, 0));
        waitFor("車庫", () -> "車庫".equals(sv.sky.Text_Information.getText().toString()));
    }

    @Test
    public void aCameraLeftAtOnceStreamsNoMore() {
        signInToLiveView();
        // The pick comes while the first camera is still starting, not once it plays.
        waitFor("客廳 starting", () -> sv.sky.playThread != null);
        pick(2);
        waitLive(sv, "後院");
        // Leaving the first camera halfway through its start must leave no stream of its source
        // open.
        assertEquals(0, Native.load("sw24", Sw24.class).sw24_stub_open("admin1:cam1111@"));
    }

    // 鏡頭回應前使用者已關閉主畫面: 回應來了也不再開始直播
    @Test
    public void aCameraAnsweringAfterTheUserLeftStreamsNoMore() {
        signInToLiveView();
        waitLive(sv, "客廳");
        // While this lock is held the gateway cannot answer, so Main ends with the pick still
        // pending.
        synchronized (gateway) {   // the gateway answers only once the screen has ended
            pick(2);
            shadowOf(Looper.getMainLooper()).idle();
            leave(main);
        }
        // For three seconds the main looper keeps running, and no stream may open in any round.
        long end = System.currentTimeMillis() + 3000;    // the answer, and a second for the player to open
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, Native.load("sw24", Sw24.class).sw24_stub_open("SKY0003"));
            SystemClock.sleep(50);
        }
    }

    @Test
    public void p2pCameraPlaysThroughTheTunnelAndAFailedTunnelShowsH201() {
        // D0005 gets a uid the tunnel cannot reach, so its connection fails.
        gateway.cams.get("D0005").uid = "offlineP2P0005ABCDEFGHIJ";
        signInToLiveView();
        pick(1);
        waitLive(sv, "大門");
        // the tunnel's connection type is shown while loading
        assertEquals(main.getString(R.string.videoloading) + "(8)...", sv.sky.Text_Loading.getText().toString());
        pick(4);
        waitError("H201");
        assertEquals(View.VISIBLE, sv.sky.btRetry.getVisibility());
    }

    @Test
    public void aTunnelWhoseLocalPortsAreAllTakenShowsH201() throws IOException {
        signInToLiveView();
        waitLive(sv, "客廳");
        // the local ports the tunnel to 大門 tries next are all held by other programs
        int next = com.zenvivio.m2m.P2PManager.getLocalPortCount() + 1;
        ArrayList<ServerSocket> held = new ArrayList<>();
        for (int port = next; port < next + 200; port++) {
            try {
                held.add(new ServerSocket(port, 1, InetAddress.getLoopbackAddress()));
            } catch (IOException taken) {
            }
        }
        try {
            pick(1);
            waitError("H201");
        } finally {
            // The ports are released even on failure, so later tests can bind them.
            for (ServerSocket s : held) s.close();
        }
    }

    @Test
    public void aFailedTunnelOfAnOnlineCameraRetriesThenOffersTheModemReboot() {
        gateway.cams.get("D0005").uid = "offlineP2P0005ABCDEFGHIJ";
        // Even a camera the gateway reports online must go through the retry steps once its tunnel
        // fails.
        gateway.cams.get("D0005").online = true;
        signInToLiveView();
        pick(4);
        waitError("H201");
        retriesThenModemReboot();
    }

    @Test
    public void suspendedCameraShowsItsBillInsteadOfVideo() {
        signInToLiveView();
        waitLive(sv, "客廳");
        pick(3);
        String bill = gateway.cams.get("D0004").bill;
        waitError(bill);
        // A suspended camera offers no retry, and its bill shows in place of video.
        assertEquals(View.GONE, sv.sky.btRetry.getVisibility());
        // the panel stays inert: no sound for it
        panelButton(main.getString(R.string.RealTimeVideoVoice)).performClick();
        assertFalse(SkyView.Voice());
    }

    @Test
    public void offlineCameraRetriesThenOffersTheModemReboot() {
        signInToLiveView();
        pick(4);
        waitError("H201");
        retriesThenModemReboot();
    }

    // 鏡頭逾時未連上 (H209), 之後又回應: 重試 再看到直播
    @Test
    public void retryAfterH209PlaysTheCameraOnceItAnswers() throws IOException {
        // the camera's port takes no more connections: its backlog is full and nothing accepts them
        ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ArrayList<Socket> queued = new ArrayList<>();
        try {
            while (true) {
                queued.add(new Socket());
                queued.get(queued.size() - 1).connect(camera.getLocalSocketAddress(), 300);
            }
        } catch (SocketTimeoutException full) {
        }
        gateway.cams.get("D0001").port = camera.getLocalPort();
        long retryTime = PlayerThread.RetryTime;
        // A short retry time keeps the test quick. It is static, so the finally block puts it
        // back.
        PlayerThread.RetryTime = 1000;
        try {
            signInToLiveView();
            waitError("H209");
            // Accepts from now on. The loop ends when camera.close() makes accept throw.
            new Thread(() -> {
                try {
                    while (true) camera.accept().close();
                } catch (IOException closed) {
                }
            }).start();
            sv.sky.btRetry.performClick();
            waitLive(sv, "客廳");
            assertEquals(View.GONE, sv.sky.btRetry.getVisibility());
        } finally {
            PlayerThread.RetryTime = retryTime;
            camera.close();
            for (Socket s : queued) s.close();
        }
    }

    /** 重試 three times, then 問題排除 asks to reboot the modem, and its confirm sends the reboot */
    void retriesThenModemReboot() {
        TextView retry = sv.sky.btRetry;
        assertEquals(main.getString(R.string.RETRY), retry.getText().toString());
        // Each retry must bring the button back before the next click. After three, it turns into
        // 問題排除.
        for (int i = 0; i < 3; i++) {
            retry.performClick();
            waitFor("retry " + i, () -> retry.getVisibility() == View.VISIBLE);
        }
        assertEquals(main.getString(R.string.ErrorOut), retry.getText().toString());
        retry.performClick();
        assertEquals("網路設備無回應，是否重新啟動纜線數據機？", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.Bt_YES).performClick();
        assertEquals("已送出纜線數據機重新啟動指令，約需 5 分鐘，請稍後再試。", dialogText());
        // The log runs newest first, so the reboot must be entry 0.
        assertEquals("demo：重新啟動纜線數據機", gateway.accounts.get("demo").log.get(0).content);
    }

    @Test
    public void splitViewPlaysTwoCamerasOnTheLowStream() {
        signInToLiveView();
        waitLive(sv, "客廳");
        panelButton(main.getString(R.string.RealTimeVideoCut)).performClick();
        Cutview cut = next(main, Cutview.class);
        waitFor("the first page", () -> RealtimeCutview.rcv != null);
        RealtimeCutview page = RealtimeCutview.rcv;
        waitLive(page.skyView, "客廳");
        waitLive(page.skyView1, "大門");
        // Both split-view players use the low stream path.
        assertEquals("/live2.sdp", page.skyView.sky.error_stream);
        assertEquals("/live2.sdp", page.skyView1.sky.error_stream);
        assertEquals(3, ((ViewGroup) cut.findViewById(R.id.Layout_Page)).getChildCount());
    }

    @Test
    public void splitViewResetAgainPlaysItsP2pCameraAgain() {
        gateway.cams.get("D0001").uid = "KBROP2P0001ABCDEFGHIJ";    // the first camera through the P2P tunnel
        signInToLiveView();
        waitLive(sv, "客廳");
        panelButton(main.getString(R.string.RealTimeVideoCut)).performClick();
        next(main, Cutview.class);
        waitFor("the first page", () -> RealtimeCutview.rcv != null);
        RealtimeCutview page = RealtimeCutview.rcv;
        waitLive(page.skyView, "客廳");
        // Resetting a page that was playing a P2P camera must play it again.
        page.onReset();    // as the pager does when a swipe settles back on the page it showed
        waitLive(page.skyView, "客廳");
    }

    @Test
    public void splitViewKeepsTheScreenOnAfterTheUserComesBackAndGoesToLoginAfterTheAppWasKilled() {
        signInToLiveView();
        waitLive(sv, "客廳");
        panelButton(main.getString(R.string.RealTimeVideoCut)).performClick();
        // Main may start other activities first, so intents are skipped until Cutview.
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(Cutview.class.getName()))
            intent = shadowOf(main).getNextStartedActivity();
        ActivityController<Cutview> cut = Robolectric.buildActivity(Cutview.class, intent).setup();
        waitFor("the first page", () -> RealtimeCutview.rcv != null);
        Bundle saved = new Bundle();
        // The saved bundle is what Android hands back when it rebuilds the activity.
        cut.pause().stop().saveInstanceState(saved);    // the user leaves the app
        cut.restart().start().resume();                 // and comes back
        assertTrue((cut.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // left again, the app is killed; Android brings the split view back from what it saved
        cut.pause().stop().destroy();
        // These statics are emptied as a process death would leave them. The rebuilt split view
        // must then finish and open Login.
        MyApplication.LoginMember = null;
        MyApplication.Operater = null;
        MyApplication.mainIpcamList.clear();
        MyApplication.sidekickIpcamList.clear();
        RealtimeCutview.rcv = null;
        ActivityController<Cutview> back = Robolectric.buildActivity(Cutview.class, intent).setup(saved);
        assertTrue(back.get().isFinishing());
        assertEquals(Login.class.getName(), shadowOf(back.get()).getNextStartedActivity().getComponent().getClassName());
        // Ended, so no player of it keeps running into the next test.
        back.pause().stop().destroy();
    }

    @Test
    public void aPinchInTheFullViewIsNoTap() {
        signInToLiveView();
        waitLive(sv, "客廳");
        sv.sky.fullScreenBtn.performClick();
        StartFullView full = next(main, StartFullView.class);
        View video = ((SkyView) full.findViewById(R.id.SkyView)).sky.videoView;
        View bars = full.findViewById(R.id.Layout_Up);
        // two fingers down, apart, and up, quicker than a long press: no tap
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The two fingers need distinct pointer ids.
        fingers[1].id = 1;
        long t = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        // Pointer index 1 goes into the action's index bits, so this is the second finger going
        // down.
        video.dispatchTouchEvent(pinch(t, t + 20, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, fingers, 400));
        video.dispatchTouchEvent(pinch(t, t + 60, MotionEvent.ACTION_MOVE, fingers, 600));
        video.dispatchTouchEvent(pinch(t, t + 100, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, fingers, 600));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 300, 300, 0));
        // Waits a second, so the pinch cannot pair up with the taps below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the first tap shows the bars, the second hides them
        tap(video);
        assertEquals(View.VISIBLE, bars.getVisibility());
        tap(video);
        assertEquals(View.INVISIBLE, bars.getVisibility());
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** finger 0 resting at (300, 300), finger 1 at (x, 300) */
    static MotionEvent pinch(long down, long at, int action, MotionEvent.PointerProperties[] fingers, float x) {
        MotionEvent.PointerCoords[] at2 = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at2[0].x = 300;
        at2[0].y = 300;
        at2[1].x = x;
        at2[1].y = 300;
        // Two pointers. The remaining arguments are meta state, button state, x and y precision 1,
        // device id, edge flags, source and flags, all 0.
        return MotionEvent.obtain(down, at, action, 2, fingers, at2, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aFingerTakesASnapshotAndOpensTheFullView() {
        signInToLiveView();
        waitLive(sv, "客廳");
        // The guide is cleared first, so the touches below land on the buttons.
        guideAway(main);
        // Real touch events, not performClick, so the button's own touch handling is tested.
        touch(sv.sky.Bt_Catch);
        waitFor("the toast", () -> "請先開啟儲存權限".equals(ShadowToast.getTextOfLatestToast()));
        touch(sv.sky.fullScreenBtn);
        next(main, StartFullView.class);
    }

    @Test
    public void snapshotNeedsStoragePermissionThenGoesToTheGallery() {
        signInToLiveView();
        waitLive(sv, "客廳");
        sv.sky.Bt_Catch.performClick();
        waitFor("the toast", () -> "請先開啟儲存權限".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // The gallery's first image URI writes into this buffer, so the saved bytes can be
        // checked.
        shadowOf(main.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), gallery);
        sv.sky.Bt_Catch.performClick();
        View shot = main.findViewById(R.id.layout_screenshot);
        waitFor("the snapshot note", () -> shot.getVisibility() == View.VISIBLE);
        byte[] jpeg = gallery.toByteArray();
        // A JPEG file starts with the bytes FF D8.
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
    }
}

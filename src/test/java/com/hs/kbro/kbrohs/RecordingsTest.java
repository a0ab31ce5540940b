package com.hs.kbro.kbrohs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.FragmentTabHost;

import com.hs.kbro.kbrohs.ui.*;
import com.hs.kbro.stubs.Gateway;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.time.*;
import java.time.format.DateTimeFormatter;

public class RecordingsTest extends AppTest {

    @Before
    public void player() {
        // a recording takes a moment to open, as over the network, and plays for 20 s
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            try { Thread.sleep(500); } catch (InterruptedException e) { throw new RuntimeException(e); }
            return new ShadowMediaPlayer.MediaInfo(20_000, 0);
        });
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static String text(View v) { return ((TextView) v).getText().toString(); }

    /** the camera's row in Main's recordings tab */
    static View row(Main main, String location) {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        waitFor("the cameras", () -> main.findViewById(R.id.List_VideoFile) != null && ((ListView) main.findViewById(R.id.List_VideoFile)).getCount() > 0);
        ListView cams = (ListView) main.findViewById(R.id.List_VideoFile);
        for (int i = 0; ; i++) {
            View row = cams.getAdapter().getView(i, null, cams);
            if (text(row.findViewById(R.id.Text_Content)).equals(location)) return row;
        }
    }

    /** its FullTime or ShrinkTime button */
    static VideoFileIn open(Main main, String location, int button) {
        View b = row(main, location).findViewById(button);
        assertEquals(View.VISIBLE, b.getVisibility());
        b.performClick();
        return next(main, VideoFileIn.class);
    }

    static ListView files(Activity in, int rows) {
        waitFor("the files", () -> in.findViewById(R.id.List_VideoFileIn) != null
                && ((ListView) in.findViewById(R.id.List_VideoFileIn)).getChildCount() >= rows);
        return (ListView) in.findViewById(R.id.List_VideoFileIn);
    }

    static void tap(ListView files, int row) { files.getChildAt(row).findViewById(R.id.Layout_Msg).performClick(); }

    static String url(String dipsid, String type, String time) {
        return Gateway.BASE + "/streaming1.php?key=" + dipsid + "&type=" + type + "&file=" + time.replaceAll("\\D", "") + ".mp4";
    }

    /** the player plays that recording, as the app hands it to MediaPlayer */
    static boolean playing(String url) {
        MediaPlayer mp = LiveCamService.Service().getPlayingMediaPlayer();
        return mp != null && mp.isPlaying() && shadowOf(mp).getDataSource().equals(DataSource.toDataSource(url + "&a=1"));
    }

    /** taps the video until its controls show */
    static void controls(Activity a) {
        for (int i = 0; i < 2 && !a.findViewById(R.id.Layout_Down).isShown(); i++)
            a.findViewById(R.id.texture).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(a.findViewById(R.id.Layout_Down).isShown());
    }

    /** the message the user reads, then taps OK */
    static String answer() {
        Dialog[] d = new Dialog[1];
        waitFor("a message", () -> {
            for (Dialog x : ShadowDialog.getShownDialogs()) if (x.isShowing() && x.findViewById(R.id.Text_Content) != null) d[0] = x;
            return d[0] != null;
        });
        d[0].findViewById(R.id.Bt_YES).performClick();
        return text(d[0].findViewById(R.id.Text_Content));
    }

    boolean logged(String what) {
        synchronized (gateway) { return gateway.accounts.get("demo").log.stream().anyMatch(e -> e.content.equals(what)); }
    }

    @Test
    public void fullTimeFilePlaysSkipsAndTheNextTwoFollow() {
        VideoFileIn in = open(signInDemo(), "客廳", R.id.Layout_FullTime);
        assertEquals(8, in.getPager().getAdapter().getItemCount());    // continuous_rec_day 7, and today
        ListView files = files(in, 3);
        tap(files, 2);
        String t2 = LiveCamService.Service().FileItem.get(2).time, t1 = LiveCamService.Service().FileItem.get(1).time,
                t0 = LiveCamService.Service().FileItem.get(0).time;
        assertEquals(t2.substring(11, 16), text(files.getChildAt(2).findViewById(R.id.Text_Time)));
        waitFor("the file to play", () -> playing(url("D0001", "continuous", t2)));
        waitFor("the play log", () -> logged("demo：播放全時影片 客廳 " + t2));

        MediaPlayer mp = LiveCamService.Service().getPlayingMediaPlayer();
        idle(3000);
        waitFor("the seek bar", () -> LiveCamService.Service().nowtime() >= 3000);
        int at = LiveCamService.Service().nowtime();
        controls(in);
        in.findViewById(R.id.Img_10Forward).performClick();
        waitFor("10 s on", () -> Math.abs(mp.getCurrentPosition() - at - 10000) < 500);
        waitFor("the seek bar", () -> LiveCamService.Service().nowtime() >= at + 10000);
        int at2 = LiveCamService.Service().nowtime();
        in.findViewById(R.id.Img_10Back).performClick();
        waitFor("10 s back", () -> Math.abs(mp.getCurrentPosition() - at2 + 10000) < 500);

        idle(20000);
        waitFor("the next file", () -> playing(url("D0001", "continuous", t1)));
        idle(20000);
        waitFor("the file after it", () -> playing(url("D0001", "continuous", t0)));
        in.findViewById(R.id.Img_full).performClick();
        StartVideoView full = next(in, StartVideoView.class);
        assertEquals("客廳", text(full.findViewById(R.id.Text_Name)));
        waitFor("full screen", () -> playing(url("D0001", "continuous", t0)) && full.findViewById(R.id.Layout_Down).isShown());
    }

    @Test
    public void nextAndPreviousFileButtonsSwitchTheRecording() {
        VideoFileIn in = open(signInDemo(), "客廳", R.id.Layout_FullTime);
        tap(files(in, 3), 1);
        String t1 = LiveCamService.Service().FileItem.get(1).time, t0 = LiveCamService.Service().FileItem.get(0).time;
        waitFor("the file to play", () -> playing(url("D0001", "continuous", t1)));
        controls(in);
        in.findViewById(R.id.Img_RoundForward).performClick();
        waitFor("the next file", () -> playing(url("D0001", "continuous", t0)));
        controls(in);
        in.findViewById(R.id.Img_RoundBack).performClick();
        waitFor("the file before", () -> playing(url("D0001", "continuous", t1)));
    }

    @Test
    public void timeLapseOnlyWithFfwDaysPlaysFullScreen() {
        gateway.cams.get("D0001").ffw_day = 1;    // one time-lapse file
        Main main = signInDemo();
        VideoFileIn in = open(main, "客廳", R.id.Layout_ShrinkTime);
        assertEquals(View.GONE, row(main, "大門").findViewById(R.id.Layout_ShrinkTime).getVisibility());    // ffw_day 0
        assertEquals("縮時錄影_客廳", text(in.findViewById(R.id.Text_Title)));
        LocalDate day = LocalDate.now().minusDays(1);
        ListView files = files(in, 1);
        assertFalse(in.findViewById(R.id.Text_Non).isShown());
        assertEquals(day.format(DateTimeFormatter.ofPattern("MM-dd")), text(files.getChildAt(0).findViewById(R.id.Text_Time)));
        tap(files, 0);
        next(in, StartVideoView.class);
        String t = day.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        waitFor("the time-lapse", () -> playing(url("D0001", "ffw", t)));
        waitFor("the play log", () -> logged("demo：播放縮時影片 客廳 " + t));
    }

    @Test
    public void downloadSavesTheServedFileAndNotifies() throws Exception {
        Main main = signInDemo();
        VideoFileIn in = open(main, "後院", R.id.Layout_FullTime);
        tap(files(in, 2), 0);
        String t = LiveCamService.Service().FileItem.get(0).time, url = url("D0003", "continuous", t);
        waitFor("the file to play", () -> playing(url));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), 100_000, 50_000, 50_000);
        ShadowStatFs.registerStats(Environment.getDownloadCacheDirectory(), 100_000, 0, 0);    // a full system cache is not where the file goes
        controls(in);
        in.findViewById(R.id.Img_Download).performClick();
        String name = "後院_全時" + t.replace(" ", "_").replace(":", "") + ".mp4";
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        waitFor("the notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(name, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("下載完成。", n.extras.getString(Notification.EXTRA_TEXT));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "居家防護/" + name);
        try (InputStream served = new URL(url).openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(saved.toPath()));
        }
    }

    /** the day's page of the pager, and its first file's time */
    static View page(VideoFileIn in, int i) { return in.getSupportFragmentManager().findFragmentByTag("f" + i).getView(); }

    static String first(View page) {
        ListView l = page.findViewById(R.id.List_VideoFileIn);
        return l.getChildCount() == 0 ? "" : text(l.getChildAt(0).findViewById(R.id.Text_Time));
    }

    @Test
    public void previousDaysAndTheSearchShowTheChosenDayAndHour() {
        VideoFileIn in = open(signInDemo(), "客廳", R.id.Layout_FullTime);
        for (int p = 7; p > 5; p--) {
            int q = p;
            waitFor("page " + q, () -> in.getPager().getCurrentItem() == q && page(in, q) != null && !first(page(in, q)).isEmpty());
            page(in, q).findViewById(R.id.Img_Previous).performClick();
        }
        LocalDate day = LocalDate.now().minusDays(2);
        waitFor("the day's last hour", () -> page(in, 5) != null && first(page(in, 5)).equals("23:50"));
        assertEquals(day.toString(), text(page(in, 5).findViewById(R.id.Text_Time)));

        in.findViewById(R.id.Bt_Search).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        search.findViewById(R.id.Start_Time).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        androidx.appcompat.app.AlertDialog hour = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) hour.findViewById(R.id.Picker_Date)).setValue(10);
        hour.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(day + " 10:00~10:59", text(search.findViewById(R.id.Start_Time)));
        search.findViewById(R.id.Bt_YES).performClick();
        waitFor("the hour's files", () -> first(page(in, 5)).equals("10:50")
                && ((ListView) page(in, 5).findViewById(R.id.List_VideoFileIn)).getCount() == 12);
    }

    @Test
    public void emptyRefusedAndTimedOutListsTellTheUser() {
        Main main = signInDemo();
        VideoFileIn in = open(main, "大門", R.id.Layout_FullTime);    // no continuous recording
        waitFor("查無資料", () -> in.findViewById(R.id.Text_Non) != null && in.findViewById(R.id.Text_Non).isShown());

        gateway.fail.put("get_recording_filelist", "查詢錄影檔失敗");
        open(main, "客廳", R.id.Layout_FullTime);
        assertEquals("查詢錄影檔失敗", answer());
        gateway.fail.clear();

        gateway.fail.put("get_continuous_fileurl", "查無影片檔案");
        tap(files(open(main, "客廳", R.id.Layout_FullTime), 2), 0);
        assertEquals("查無影片檔案", answer());

        gateway.down.add("get_continuous_fileurl");    // the gateway errs: the user is told, not left waiting
        tap(files(open(main, "客廳", R.id.Layout_FullTime), 2), 0);
        assertEquals("系統忙碌中，請稍後再試。(H101)", answer());
        gateway.down.clear();

        LivePanel.timeouts(true);
        try {
            open(main, "客廳", R.id.Layout_FullTime);
            assertEquals(LivePanel.H111, answer());
        } finally {
            LivePanel.timeouts(false);
        }
    }
}

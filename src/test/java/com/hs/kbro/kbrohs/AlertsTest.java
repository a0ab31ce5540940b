package com.hs.kbro.kbrohs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.hs.kbro.kbrohs.fragment.WarningHistory;
import com.hs.kbro.kbrohs.ui.Main;
import com.hs.kbro.kbrohs.ui.StartPictureView;
import com.hs.kbro.kbrohs.ui.StartVideoView;
import com.hs.kbro.kbrohs.ui.WarningHistoryVideo;
import com.hs.kbro.stubs.Gateway;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

// 告警紀錄: 列表與未讀徽章, 全部已讀, 日期/已讀搜尋, 分頁, 查無資料, 事件錄影
public class AlertsTest extends AppTest {

    /**
     * The demo account's alerts, in the order the list shows them: index 0 is the newest and sits
     * at the top.
     */
    List<Gateway.Alert> alerts() { return gateway.accounts.get("demo").alerts; }

    static void tab(Main main, int index) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
    }

    /** signs in, waits for the badge, opens the alerts tab and waits for its first page */
    WarningHistory openAlerts(Main main) {
        // Wait for the badge before switching tabs, so the unread count has arrived and the list
        // opens on a signed-in account.
        waitFor("the badge", () -> main.Layout_Remindex.getVisibility() == View.VISIBLE);
        tab(main, 1);
        waitFor("the alerts tab", () -> main.getSupportFragmentManager().findFragmentByTag("WarningHistory") != null);
        WarningHistory w = (WarningHistory) main.getSupportFragmentManager().findFragmentByTag("WarningHistory");
        // A non-empty list alone isn't enough; the progress dialog must also be gone, or the first
        // page may still be loading.
        waitFor("the alert list", () -> w.List_WarningHistory.getCount() > 0 && !main.isProgressDialogShowing());
        return w;
    }

    /**
     * A row built from the adapter with no recycled view doesn't need the ListView to have laid
     * out, so off-screen rows such as 49 can be read.
     */
    static TextView cell(ListView list, int i, int id) {
        return (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
    }

    @Test
    public void alertTabListsTheAlertsBadgeCountsUnreadAndScrollingLoadsMore() {
        Main main = signInDemo();
        WarningHistory w = openAlerts(main);
        assertEquals(String.valueOf(alerts().stream().filter(a -> !a.read).count()), main.Text_Remindex.getText().toString());
        ListView list = w.List_WarningHistory;
        // The first page holds 50 rows.
        assertEquals(50, list.getCount());
        Gateway.Alert first = alerts().get(0);
        assertEquals(first.content, cell(list, 0, R.id.Text_Content).getText().toString());
        // The first demo alert's content shows bold.
        assertEquals(Typeface.BOLD, cell(list, 0, R.id.Text_Content).getTypeface().getStyle());
        assertEquals("[" + first.memo + "]", cell(list, 0, R.id.Text_Memo).getText().toString());
        assertEquals(alerts().get(49).content, cell(list, 49, R.id.Text_Content).getText().toString());
        // 捲到底: 再載入其餘的 (共 66 筆), 再捲一次沒有更多
        w.onScroll(list, 40, 10, 50);
        w.onScrollStateChanged(list, 0);
        waitFor("the next page", () -> list.getCount() == alerts().size());
        assertEquals(alerts().get(50).content, cell(list, 50, R.id.Text_Content).getText().toString());
        // 56 + 10 = 66 is the bottom again, with every alert loaded, so the count must stay at 66.
        w.onScroll(list, 56, 10, 66);
        w.onScrollStateChanged(list, 0);
        // The count shouldn't change here, so wait for the progress dialog to close instead.
        waitFor("the last call", () -> !main.isProgressDialogShowing());
        assertEquals(alerts().size(), list.getCount());
    }

    @Test
    public void markAllReadZeroesTheBadgeAndAFailureShowsTheMessage() {
        Main main = signInDemo();
        openAlerts(main);
        View check = main.getKbroTitle().Img_Check;
        assertEquals(View.VISIBLE, check.getVisibility());
        // While a call name is in gateway.fail, the stub refuses that call with the given message.
        gateway.fail.put("set_alert_readall", "系統維護中");
        check.performClick();
        assertEquals("系統維護中", dialogText());
        // After a refusal the check icon stays enabled, so the user can try again.
        assertTrue(check.isEnabled());
        gateway.fail.clear();
        // A real tap reaches whatever view is on top, so the first-use guide must go before the
        // check icon can get the touch.
        guideAway(main);
        touch(check);
        waitFor("the check icon", () -> !check.isEnabled());
        assertTrue(alerts().stream().allMatch(a -> a.read));
        // Leave the tab and wait: the badge then hides because no alert is unread.
        tab(main, 0);
        waitFor("the badge to go", () -> main.Layout_Remindex.getVisibility() != View.VISIBLE);
    }

    /** the search dialog: from and to dates through the date pickers, read state through the popup menu */
    static void search(Main main, LocalDate from, LocalDate to, int read) {
        main.getKbroTitle().Bt_Search.performClick();
        // The latest dialog is the search dialog just opened by the search button.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        LocalDate[] days = {from, to};
        int[] ids = {R.id.Start_Time, R.id.End_Time};
        for (int i = 0; i < 2; i++) {
            dialog.findViewById(ids[i]).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months run 0–11 and LocalDate's run 1–12, so March (3) is passed as 2.
            picker.updateDate(days[i].getYear(), days[i].getMonthValue() - 1, days[i].getDayOfMonth());
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Let the picker's callback write the date into the search dialog before the next
            // picker opens.
            shadowOf(Looper.getMainLooper()).idle();
        }
        dialog.findViewById(R.id.Layout_Read).performClick();
        // read is a popup menu item id; running its action sets the read filter.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(read, 0);
        dialog.findViewById(R.id.Bt_YES).performClick();
    }

    @Test
    public void searchFiltersByDatesAndUnreadShowsNoneFoundThenTheNewestAgain() {
        Main main = signInDemo();
        WarningHistory w = openAlerts(main);
        // From three days ago to yesterday, both ends included.
        LocalDate to = LocalDate.now().minusDays(1), from = to.minusDays(2);
        List<Gateway.Alert> want = alerts().stream().filter(a -> !a.read && !a.at.toLocalDate().isBefore(from)
                && !a.at.toLocalDate().isAfter(to)).collect(Collectors.toList());
        // Without at least one match, the checks below would pass with an empty list.
        assertFalse(want.isEmpty());
        search(main, from, to, R.id.WarningHistoryNoRead);
        waitFor("the found alerts", () -> w.List_WarningHistory.getCount() == want.size() && !main.isProgressDialogShowing());
        for (int i = 0; i < want.size(); i++)
            assertEquals(want.get(i).content, cell(w.List_WarningHistory, i, R.id.Text_Content).getText().toString());
        // The chosen start date is kept as yyyy-MM-dd.
        assertEquals(from.format(DateTimeFormatter.ISO_LOCAL_DATE), w.start_Time);

        // No alert falls in this range, so the list hides and the no-alerts text shows.
        search(main, LocalDate.of(2000, 1, 1), LocalDate.of(2000, 1, 31), R.id.WarningHistoryReadaAll);
        waitFor("none found", () -> "查無告警訊息".equals(w.error_Text.getText().toString()));
        assertEquals(View.GONE, w.List_WarningHistory.getVisibility());

        search(main, from, to, R.id.WarningHistoryReadaAll);
        waitFor("the found alerts", () -> w.List_WarningHistory.isShown() && !main.isProgressDialogShowing());
        // A search that finds alerts clears the no-alerts text.
        assertEquals("", w.error_Text.getText().toString());
        w.getView().findViewById(R.id.Layout_Msg).performClick();    // 告警訊息: 回到最新的
        waitFor("the newest alerts", () -> w.List_WarningHistory.getCount() == 50 && !main.isProgressDialogShowing());
        assertEquals(alerts().get(0).content, cell(w.List_WarningHistory, 0, R.id.Text_Content).getText().toString());

        tab(main, 2);    // 錄影分頁再回來: 重建的告警分頁也從最新的列起
        tab(main, 1);
        waitFor("the rebuilt tab", () -> w.List_WarningHistory.getCount() == 50 && !main.isProgressDialogShowing());
        assertEquals(alerts().get(0).content, cell(w.List_WarningHistory, 0, R.id.Text_Content).getText().toString());
    }

    @Test
    public void eventClipsOpenTheirPlayerAndTheirPictureWhichDownloads() {
        Main main = signInDemo();
        Robolectric.buildService(LiveCamService.class).create(); // Main 綁定的服務, 如 Android 建立
        WarningHistory w = openAlerts(main);
        w.getView().findViewById(R.id.Layout_Video).performClick();
        ListView cams = w.List_WarningHistory;
        // 有事件錄影的攝影機: 客廳, 大門, 嬰兒房, 關懷的阿嬤家客廳
        assertEquals(4, cams.getCount());
        assertEquals("大門", cell(cams, 1, R.id.Text_Content).getText().toString());
        // Position 1 is 大門, as checked just above.
        cams.performItemClick(null, 1, 1);

        WarningHistoryVideo v = next(main, WarningHistoryVideo.class);
        assertEquals("事件錄影_大門", ((TextView) v.findViewById(R.id.Text_Title)).getText().toString());
        ListView clips = (ListView) v.findViewById(R.id.List_WarningHistoryVideo);
        waitFor("the clips", () -> clips.getAdapter() != null && clips.getCount() > 0);
        View row = clips.getAdapter().getView(0, null, clips);
        String time = ((TextView) row.findViewById(R.id.Text_Time)).getText().toString();
        // A clip's time begins with today's ISO date.
        assertTrue(time.startsWith(LocalDate.now().toString()));

        row.findViewById(R.id.Img_Content).performClick();
        StartPictureView picture = next(v, StartPictureView.class);
        // Grant storage access before downloading, so no permission request gets in the way.
        shadowOf(picture.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        picture.findViewById(R.id.Img_Download).performClick();
        // The file name keeps only the digits of the shown time, so a time like 1:02:03 becomes
        // 10203.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "居家防護/大門_事件" + time.replaceAll("\\D", "") + ".gif");
        waitFor("the download", () -> saved.length() > 0);

        // Each clip reports a 10 000 ms duration and no preparation delay, so the player can
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        row.findViewById(R.id.Bt_Play).performClick();
        StartVideoView player = next(v, StartVideoView.class);
        assertEquals("大門", ((TextView) player.findViewById(R.id.Text_Name)).getText().toString());
        // The gateway's log keeps the newest entry first.
        waitFor("the play log", () -> gateway.accounts.get("demo").log.get(0).content.equals("demo：播放事件影片 大門 " + time));
    }
}

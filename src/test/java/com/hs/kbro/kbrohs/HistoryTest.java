package com.hs.kbro.kbrohs;

import static com.hs.kbro.kbrohs.AccountTest.row;
import static com.hs.kbro.kbrohs.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.hs.kbro.kbrohs.menuui.History;
import com.hs.kbro.kbrohs.ui.Main;
import com.hs.kbro.stubs.Gateway;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

// 操作紀錄: 依日期區間列出, 捲到底再取50筆
public class HistoryTest extends AppTest {

    static ListView list(History h) {
        return (ListView) h.findViewById(R.id.List_History);
    }

    static History openHistory(Main main, int rows) {
        assertTrue(clickDrawer(main, R.string.ExListHistory));
        return waitRows(next(main, History.class), rows);
    }

    static History waitRows(History h, int rows) {
        waitFor(rows + " rows", () -> !h.isProgressDialogShowing() && list(h).getAdapter() != null && list(h).getAdapter().getCount() == rows);
        return h;
    }

    static List<String> contents(History h) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list(h).getAdapter().getCount(); i++) l.add(text(row(h, R.id.List_History, i), R.id.Text_Content));
        return l;
    }

    List<String> log(LocalDate from, LocalDate to) {
        // Log entries whose day falls in from..to, both ends included, in the gateway's order. The
        // list must show them in that same order.
        return gateway.accounts.get("demo").log.stream().filter(e -> !e.at.toLocalDate().isBefore(from) && !e.at.toLocalDate().isAfter(to))
                .map(e -> e.content).collect(Collectors.toList());
    }

    /** the user scrolls the list to its end */
    static void scrollToEnd(History h) {
        scrollToEnd(h, list(h));
    }

    /** the user scrolls that screen's list to its end */
    static void scrollToEnd(AbsListView.OnScrollListener screen, ListView list) {
        int n = list.getAdapter().getCount();
        // Reports the last five rows as visible. For n = 50 that is onScroll(list, 45, 5, 50). The
        // idle state that follows is what lets the screen load.
        screen.onScroll(list, Math.max(0, n - 5), Math.min(n, 5), n);
        screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    static void pick(Dialog search, int button, LocalDate day) {
        search.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months run 0 to 11, while LocalDate months run 1 to 12.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the picker's callback, so the button shows the chosen day before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(day.toString(), ((TextView) search.findViewById(button)).getText().toString());
    }

    @Test
    public void dateRangeListsOnlyItsDays() {
        Main main = signInDemo();
        List<Gateway.Entry> log = gateway.accounts.get("demo").log;
        History h = openHistory(main, log.size());
        // The log runs newest first, so entry 4 is no later than entry 2 and from <= to.
        LocalDate from = log.get(4).at.toLocalDate(), to = log.get(2).at.toLocalDate();
        h.findViewById(R.id.Bt_Search).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        pick(search, R.id.Start_Time, from);
        pick(search, R.id.End_Time, to);
        search.findViewById(R.id.Bt_YES).performClick();
        List<String> want = log(from, to);
        // The range must hold at least three entries and leave some out, or the filter would go
        // untested.
        assertTrue(want.size() >= 3 && want.size() < log.size());
        assertEquals(want, contents(waitRows(h, want.size())));
    }

    @Test
    public void scrollingToTheEndLoadsFiftyMore() {
        Gateway.Account demo = gateway.accounts.get("demo");
        LocalDateTime t = LocalDateTime.now().minusDays(10);
        // Adds 115 entries ten days back, each a minute older than the last, which keeps
        // newest-first order. The total then passes 100, so pages come as 50, 100, then the rest.
        for (int i = 0; i < 115; i++) demo.log.add(new Gateway.Entry(t.minusMinutes(i), "", "demo：操作 " + i, ""));
        Main main = signInDemo();
        History h = openHistory(main, 50);
        scrollToEnd(h);
        waitRows(h, 100);
        scrollToEnd(h);
        waitRows(h, demo.log.size());
        // Once everything has loaded, a further scroll must add no rows.
        scrollToEnd(h);
        waitRows(h, demo.log.size());
        assertEquals(log(LocalDate.MIN, LocalDate.now()), contents(h));
    }

    // 載入失敗的頁下次再取; 載入中再停在底部不重複載入
    @Test
    public void aFailedOrRepeatedScrollSkipsAndRepeatsNoPage() {
        Gateway.Account demo = gateway.accounts.get("demo");
        LocalDateTime t = LocalDateTime.now().minusDays(10);
        for (int i = 0; i < 115; i++) demo.log.add(new Gateway.Entry(t.minusMinutes(i), "", "demo：操作 " + i, ""));
        History h = openHistory(signInDemo(), 50);
        // The next get_oper_log fails with this message. The page it was meant to load must be
        // asked for again later.
        gateway.fail.put("get_oper_log", "系統忙碌中");
        scrollToEnd(h);
        assertEquals("系統忙碌中", AccountTest.answer());
        gateway.fail.clear();
        waitFor("the failed load ended", () -> !h.isProgressDialogShowing());
        // Scrolls again on every poll. A single scroll might fall before the failed load has
        // cleared.
        waitFor("the page asked again", () -> {    // the user scrolls to the end again once the failed load has ended
            scrollToEnd(h);
            return h.isProgressDialogShowing() || list(h).getAdapter().getCount() > 50;
        });
        // A second scroll while loading must not fetch the same page twice. The check below sees
        // 100 rows, in order, with no gap or repeat.
        scrollToEnd(h);    // and stops there again while it loads
        waitRows(h, 100);
        assertEquals(log(LocalDate.MIN, LocalDate.now()).subList(0, 100), contents(h));
    }
}

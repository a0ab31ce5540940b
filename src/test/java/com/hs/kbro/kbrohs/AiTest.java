package com.hs.kbro.kbrohs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.cybezo.rtsp.view.AiSettingCheck;
import com.hs.kbro.kbrohs.View.RadioComplex;
import com.hs.kbro.kbrohs.menuui.AiDetectSwitch;
import com.hs.kbro.kbrohs.menuui.Msg;
import com.hs.kbro.kbrohs.ui.Main;
import com.hs.kbro.stubs.Gateway;
import com.selvetix.vsviewer.activity.MyApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Calendar;

// AI 人形偵測: AI 分頁與排程, AI 鏡頭選擇, 首頁設定
public class AiTest extends AppTest {
    /**
     * Indexed by day 0..6, which matches Calendar.DAY_OF_WEEK minus 1, with Sunday as 0.
     */
    static final int[] DAYS = {R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6};

    @Test
    public void aiTabTurnsDetectionOnForAllCamerasAndListsTheLastFiveMinutesOfAiAlerts() {
        // With AI granted and D0001 detecting, Main opens the AI tab first.
        gateway.grantAi("demo");
        gateway.cams.get("D0001").human_detect = 1;
        View ai = aiTab(signInDemo());
        TextView status = (TextView) ai.findViewById(R.id.textView2);
        waitFor("the mode", () -> ((CompoundButton) ai.findViewById(R.id.radioButton0)).isChecked());
        // The test waits for the logo and the layout to settle, because the picture can push the
        // options below off the screen.
        waitFor("the logo", () -> ((ImageView) ai.findViewById(R.id.useLogo)).getDrawable() != null && !ai.isLayoutRequested());
        for (int id : new int[]{R.id.radioButton0, R.id.radioButton1, R.id.radioButton2, R.id.textView3})
            assertTrue(ai.findViewById(id).getHeight() > 0);    // 標誌之下的選項仍在畫面內
        assertEquals("AI影像告警關閉中", status.getText().toString());
        assertEquals(Color.WHITE, status.getCurrentTextColor());    // 白字
        assertEquals("客服專線：0800-080-123", ((TextView) ai.findViewById(R.id.textView4)).getText().toString());
        ListView alerts = (ListView) ai.findViewById(R.id.listView);
        waitFor("the AI alerts", () -> alerts.getAdapter() != null);
        // Only one alert falls within the last five minutes.
        assertEquals(1, alerts.getAdapter().getCount());
        assertTrue(alerts.getAdapter().getItem(0).toString().endsWith("客廳 偵測到人員活動[人形偵測]"));

        choose(ai, R.id.radioButton1, "確定要開啟AI影像告警？");
        waitFor("on", () -> status.getText().toString().equals("AI影像告警開啟中"));
        assertEquals("已開啟AI影像告警", ShadowToast.getTextOfLatestToast());
        for (Gateway.Cam c : gateway.accounts.get("demo").cams) assertEquals(1, c.md_status);

        // refused: the gateway's message, and the choice goes back
        gateway.fail.put("ipcam_mdmode", "系統維護中");
        choose(ai, R.id.radioButton0, "確定要關閉AI影像告警？");
        assertEquals("系統維護中", dialogText());
        waitFor("the choice back", () -> ((CompoundButton) ai.findViewById(R.id.radioButton1)).isChecked());
        assertEquals("AI影像告警開啟中", status.getText().toString());
        // The refused change leaves the gateway's state as it was.
        assertEquals(1, gateway.cams.get("D0001").md_status);
    }

    @Test
    public void aScheduleSavedComesBackIntoTheEditor() {
        gateway.grantAi("demo");
        gateway.cams.get("D0001").human_detect = 1;
        gateway.cams.get("D0001").md_status = 2;
        View ai = aiTab(signInDemo());
        TextView status = (TextView) ai.findViewById(R.id.textView2);
        waitFor("the mode", () -> ((CompoundButton) ai.findViewById(R.id.radioButton2)).isChecked());
        assertEquals("AI影像告警關閉中", status.getText().toString());

        // other is three days later, wrapping past Saturday: Friday (5) gives Monday (1).
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, other = (today + 3) % 7;
        Dialog editor = openEditor(ai);
        addSlot(editor, today, -1, -1);
        addSlot(editor, other, 8, 18);
        editor.findViewById(R.id.button_ok).performClick();
        waitFor("saved", () -> "已設定影像告警時段成功".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("on by schedule", () -> status.getText().toString().equals("AI影像告警開啟中"));
        String saved = gateway.cams.get("D0001").md_schedule;
        // Saved as JSON, with the day as a string and zero-padded hours; a whole day ends at
        // 24:00.
        assertTrue(saved, saved.contains("{\"day\":\"" + today + "\",\"start\":\"00:00\",\"end\":\"24:00\"}")
                && saved.contains("{\"day\":\"" + other + "\",\"start\":\"08:00\",\"end\":\"18:00\"}"));

        editor = openEditor(ai);
        assertEquals("00:00~24:00", slotText(editor, today));
        assertEquals("08:00~18:00", slotText(editor, other));
        // A day with no slot has its text hidden, which slotText reads as "".
        assertEquals("", slotText(editor, (today + 1) % 7));
    }

    @Test
    public void scheduleModeShowsOnWhileASlotCoversNow() {
        gateway.grantAi("demo");
        gateway.cams.get("D0002").human_detect = 1;   // 不是即時影像那支
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        gateway.cams.get("D0002").md_schedule = "[{\"day\":\"" + today + "\",\"start\":\"00:00\",\"end\":\"24:00\"}]";
        View ai = aiTab(signInDemo());
        TextView status = (TextView) ai.findViewById(R.id.textView2);
        waitFor("the mode", () -> ((CompoundButton) ai.findViewById(R.id.radioButton0)).isChecked());
        assertEquals("AI影像告警關閉中", status.getText().toString());
        choose(ai, R.id.radioButton2, "確定要將AI影像告警設為依排程？");
        waitFor("saved", () -> "AI影像告警已開啟排程設定".equals(ShadowToast.getTextOfLatestToast()));
        // The status reads on because today's slot covers the whole day.
        assertEquals("AI影像告警開啟中", status.getText().toString());
        assertEquals(2, gateway.cams.get("D0002").md_status);
    }

    @Test
    public void camerasChosenForAiAreSavedAndTheBoughtNumberIsKept() {
        gateway.grantAi("demo");
        AiDetectSwitch page = aiCameras(signInDemo());
        // Demo bought two cameras, and textView3 stays hidden.
        assertEquals("總可開啟支數：2", text(page, R.id.textView2));
        assertEquals(View.GONE, page.findViewById(R.id.textView3).getVisibility());
        ListView list = (ListView) page.findViewById(R.id.listView);
        assertEquals("客廳", ((TextView) row(list, 0).findViewById(R.id.Text_Name)).getText().toString());
        tap(aiSwitch(list, 0));
        tap(aiSwitch(list, 2));
        // a third one is past the two bought
        tap(aiSwitch(list, 1));
        assertEquals("您已設定超過選購數量的鏡頭，請先取消再行設定", dialogText());
        assertFalse(aiSwitch(list, 1).isChecked());
        // Only two switches were on, so D0002 stays 0 after the save.
        AiSettingCheck.One.performClick();
        waitFor("saved", () -> "設定成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, gateway.cams.get("D0001").human_detect);
        assertEquals(0, gateway.cams.get("D0002").human_detect);
        assertEquals(1, gateway.cams.get("D0003").human_detect);

        // the promotion: its picture under the list opens its page
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        android.webkit.WebView web = (android.webkit.WebView) page.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(Gateway.BASE + "/page/ai_promo.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void sevenCamerasOpenAndOneBelowTheFoldCountsAndStaysOn() {
        gateway.grantAi("demo");
        String[][] more = {{"D0006", "書房"}, {"D0007", "陽台"}};
        for (String[] m : more) {
            Gateway.Cam c = new Gateway.Cam();
            // num is the dipsid from index 4 on, so "D0006" gives "6".
            c.dipsid = m[0]; c.location = m[1]; c.owner = "demo"; c.user_id = "1001"; c.num = m[0].substring(4);
            gateway.accounts.get("demo").cams.add(c);
            gateway.cams.put(c.dipsid, c);
        }
        // D0007 is already detecting, and it sits off screen below the fold.
        gateway.cams.get("D0007").human_detect = 1;
        AiDetectSwitch page = aiCameras(signInDemo());
        ListView list = (ListView) page.findViewById(R.id.listView);
        assertEquals(8, list.getCount());   // 6 支自己的與 1 支關懷的可 AI 鏡頭, 推廣圖
        assertTrue(list.getLastVisiblePosition() < 5);   // 陽台在畫面外
        tap(aiSwitch(list, 0));
        tap(aiSwitch(list, 1));
        // D0007 counts toward the two bought even though it is off screen, so a second tap is
        // refused.
        assertEquals("您已設定超過選購數量的鏡頭，請先取消再行設定", dialogText());
        AiSettingCheck.One.performClick();
        waitFor("saved", () -> "設定成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, gateway.cams.get("D0001").human_detect);
        assertEquals(0, gateway.cams.get("D0002").human_detect);
        assertEquals(1, gateway.cams.get("D0007").human_detect);
    }

    @Test
    public void aTrialAllowsAsManyCamerasAsThePageShows() {
        // A trial that ends in seven days is still running.
        gateway.grantAiTrial("demo", LocalDate.now().plusDays(7).toString());
        AiDetectSwitch page = aiCameras(signInDemo());
        assertEquals("總可開啟支數：2", text(page, R.id.textView2));
        ListView list = (ListView) page.findViewById(R.id.listView);
        tap(aiSwitch(list, 0));
        tap(aiSwitch(list, 1));
        // Under a trial the second switch stays on, unlike with cameras bought.
        assertTrue(aiSwitch(list, 1).isChecked());
        AiSettingCheck.One.performClick();
        waitFor("saved", () -> "設定成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, gateway.cams.get("D0002").human_detect);
    }

    @Test
    public void anExpiredTrialShowsNoDateAndItsCamerasAreRefused() {
        // The trial ended yesterday. The page still lets the switch turn on, but the gateway
        // refuses the save.
        gateway.grantAiTrial("demo", LocalDate.now().minusDays(1).toString());
        AiDetectSwitch page = aiCameras(signInDemo());
        assertEquals("可體驗支數：2", text(page, R.id.textView4));
        assertEquals(View.GONE, page.findViewById(R.id.textView3).getVisibility());
        ListView list = (ListView) page.findViewById(R.id.listView);
        tap(aiSwitch(list, 0));
        assertTrue(aiSwitch(list, 0).isChecked());
        AiSettingCheck.One.performClick();
        waitFor("refused", () -> "設定失敗".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, gateway.cams.get("D0001").human_detect);
    }

    @Test
    public void theHomeTabChosenIsKeptAndHonouredWhenMainOpens() {
        gateway.grantAlarm("demo"); // the alarm tab too: AI is then the fifth tab
        gateway.grantAi("demo");
        Main main = signInDemo();
        aiTab(main);
        // first run: tapping a tab asks whether live view is the home tab; 否 keeps AI
        tabs(main).getTabWidget().getChildTabViewAt(0).performClick();
        assertEquals("是否將「即時影像」設為首頁？", dialogText());
        // The answer is stored under firstPage as "ai".
        ShadowDialog.getLatestDialog().findViewById(R.id.Bt_YES).performClick();
        assertEquals("ai", MyApplication.FirstSetting.getString("firstPage", ""));

        assertTrue(clickDrawer(main, R.string.ExListFirstPageSetting));
        Msg msg = next(main, Msg.class);
        RadioComplex live = (RadioComplex) msg.findViewById(R.id.radioButton1);
        assertTrue(((RadioComplex) msg.findViewById(R.id.radioButton0)).isChecked());
        live.performClick();
        msg.findViewById(R.id.Bt_YES).performClick();
        assertEquals("設定成功", ShadowToast.getTextOfLatestToast());

        // A fresh sign-in opens on live view, the home tab chosen above.
        assertEquals("RealtimeVideo", tabs(signInDemo()).getCurrentTabTag());
    }

    // AI 告警列表的回應回來前使用者已離開主畫面: 不當機, 列表照常填入
    @Test
    public void aiAlertsAnsweredAfterTheUserLeftDoNotCrash() {
        gateway.grantAi("demo");
        gateway.cams.get("D0001").human_detect = 1;
        Main main = signInDemo();
        ListView alerts = (ListView) aiTab(main).findViewById(R.id.listView);
        waitFor("the AI alerts", () -> alerts.getAdapter() != null);
        tabs(main).setCurrentTabByTag("RealtimeVideo");
        ListView again;
        // Holding the gateway's lock keeps its answer back until leave(main) has ended the screen,
        // so the answer reaches a finished activity.
        synchronized (gateway) {   // the gateway answers only once the screen has ended
            tabs(main).setCurrentTabByTag("AiSetting");
            again = (ListView) aiTab(main).findViewById(R.id.listView);
            leave(main);
        }
        // The list still gets its adapter even though the screen has ended.
        waitFor("the AI alerts", () -> again.getAdapter() != null);
        assertEquals(1, again.getAdapter().getCount());
    }

    static FragmentTabHost tabs(Main main) {
        return (FragmentTabHost) main.findViewById(android.R.id.tabhost);
    }

    /** the AI tab, which Main opens first for an AI account */
    static View aiTab(Main main) {
        final Fragment[] f = new Fragment[1];
        // The assignment inside the condition keeps the fragment from the check that succeeded.
        waitFor("the AI tab", () -> "AiSetting".equals(tabs(main).getCurrentTabTag())
                && (f[0] = main.getSupportFragmentManager().findFragmentByTag("AiSetting")) != null && f[0].getView() != null);
        return f[0].getView();
    }

    AiDetectSwitch aiCameras(Main main) {
        aiTab(main);
        // The camera list must be loaded before the AI cameras page opens, because the page reads
        // it.
        waitFor("the cameras", () -> !MyApplication.mainIpcamList.isEmpty());
        assertTrue(clickDrawer(main, R.string.ExListAi));
        return next(main, AiDetectSwitch.class);
    }

    /** taps a mode, waits past the tab's half-second before it listens, and confirms */
    static void choose(View ai, int radio, String question) {
        try {
            // 700 ms clears the tab's half-second delay with room to spare.
            Thread.sleep(700);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        ai.findViewById(radio).performClick();
        assertEquals(question, dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.Bt_YES).performClick();
    }

    static Dialog openEditor(View ai) {
        ai.findViewById(R.id.textView3).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** adds a slot to a day of the editor; hours -1 keep the offered 00:00~24:00 */
    static void addSlot(Dialog editor, int day, int from, int to) {
        editor.findViewById(DAYS[day]).findViewById(R.id.button_edit).performClick();
        Dialog slot = ShadowDialog.getLatestDialog();
        // An hour below 0 leaves that picker at its offered value.
        if (from >= 0) ((NumberPicker) slot.findViewById(R.id.Picker_StartHour)).setValue(from);
        if (to >= 0) ((NumberPicker) slot.findViewById(R.id.Picker_EndHour)).setValue(to);
        slot.findViewById(R.id.button_ok).performClick();
    }

    static String slotText(Dialog editor, int day) {
        TextView t = (TextView) editor.findViewById(DAYS[day]).findViewById(R.id.textView4);
        // Hidden text counts as no slot, even if old text is still in it.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    static CompoundButton aiSwitch(ListView list, int i) {
        return (CompoundButton) row(list, i).findViewById(R.id.Switch_Ai);
    }

    /** a finger's tap, which the AI switch checks against the number bought */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // A real down and up pair is used because the switch checks the limit on touch, which
        // performClick would skip. The up comes 50 ms later, so it stays a short tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Idling the main looper runs posted work, such as the refusal dialog, before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

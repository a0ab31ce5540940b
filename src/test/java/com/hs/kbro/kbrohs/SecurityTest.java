package com.hs.kbro.kbrohs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hs.kbro.kbrohs.ui.Main;
import com.hs.kbro.kbrohs.ui.SecurityService_Content;
import com.hs.kbro.stubs.Gateway;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.LocalDateTime;

// 居家保全: 模式切換, 自訂設防, 感應器告警列表, 錯誤訊息
public class SecurityTest extends AppTest {

    Gateway.Account demo() { return gateway.accounts.get("demo"); }

    /** signs in with the alarm package and opens the security tab; its root view */
    View openSecurity() {
        // Without the alarm package there is no security tab, as in the unpaid sign-in test.
        gateway.grantAlarm("demo");
        Main main = signInDemo();
        AlertsTest.tab(main, 3);
        // The fragment is found before its view is created, so both must exist.
        waitFor("the security tab", () -> main.getSupportFragmentManager().findFragmentByTag("SecurityService") != null
                && main.getSupportFragmentManager().findFragmentByTag("SecurityService").getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag("SecurityService").getView();
    }

    static ListView sensors(View root) {
        ListView list = (ListView) root.findViewById(R.id.List_SecurityService);
        // The demo account has seven sensors, so a count of exactly 7 means the list has loaded.
        waitFor("the sensors", () -> list.getAdapter() != null && list.getCount() == 7);
        return list;
    }

    static String text(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    static int icon(View root, int id) {
        android.graphics.drawable.Drawable d = ((ImageView) root.findViewById(id)).getDrawable();
        // Returns 0 when there is no drawable, so a comparison with a resource id fails instead of
        // throwing.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    /** taps a mode button; the dialog that lists which sensors it arms */
    static Dialog modeDialog(View root, int button) {
        Dialog[] d = new Dialog[1];
        waitFor("the mode's sensors", () -> {  // 感應器設定尚未載入時對話框是空的: 關掉再開
            // Dismisses the previous try so the latest dialog is always the new one.
            if (d[0] != null) d[0].dismiss();
            root.findViewById(button).performClick();
            d[0] = ShadowDialog.getLatestDialog();
            // Runs the main looper so the dialog's list lays out its rows before they are counted.
            shadowOf(Looper.getMainLooper()).idle();
            return ((ListView) d[0].findViewById(R.id.List_SecurityServiceStatus)).getChildCount() > 0;
        });
        return d[0];
    }

    static CheckBox box(Dialog d, int row) {
        // getChildAt counts laid-out rows, not adapter positions, so this holds only while the
        // list is scrolled to the top.
        return (CheckBox) ((ListView) d.findViewById(R.id.List_SecurityServiceStatus)).getChildAt(row).findViewById(R.id.Cb_Status);
    }

    @Test
    public void switchingToOutArmsItsSensorsInTheGatewayAndOnScreen() {
        View root = openSecurity();
        ListView list = sensors(root);
        waitFor("the mode", () -> icon(root, R.id.Img_In) == R.drawable.item_icon097);
        assertEquals("大門門磁", text(list, 0, R.id.Text_Name));
        assertEquals("狀態： 撤防", text(list, 0, R.id.Text_Status));
        // The badge counts unread alerts whose dipsid is the sensor's mac.
        long unread = demo().alerts.stream().filter(a -> !a.read && a.dipsid.equals(demo().cpes.get(0).mac)).count();
        assertEquals(String.valueOf(unread), text(list, 0, R.id.Text_Remind));
        assertEquals("網路： 異常", text(list, 3, R.id.Text_Internet));

        Dialog d = modeDialog(root, R.id.Bt_Out);
        assertEquals("外出模式", ((TextView) d.findViewById(R.id.Text_Title)).getText().toString());
        assertTrue(box(d, 0).isChecked() && box(d, 2).isChecked());   // 門窗, 移動
        d.findViewById(R.id.Bt_YES).performClick();
        assertEquals("模式切換成功", dialogText());
        assertEquals(2, demo().mode);
        waitFor("the armed list", () -> text(list, 0, R.id.Text_Status).equals("狀態： 設防"));
        assertEquals("狀態： 設防", text(list, 2, R.id.Text_Status));
        assertEquals("狀態： 撤防", text(list, 4, R.id.Text_Status));
        assertEquals(R.drawable.item_icon099, icon(root, R.id.Img_Out));
        assertEquals(R.drawable.item_icon096, icon(root, R.id.Img_In));
    }

    @Test
    public void customArmingKeepsTheTicksAcrossAScrollAndSendsThem() {
        View root = openSecurity();
        ListView list = sensors(root);
        Dialog d = modeDialog(root, R.id.Bt_Set);
        assertTrue(box(d, 1).isChecked());   // 陽台窗戶: 自訂設防中
        box(d, 1).performClick();
        box(d, 2).performClick();            // 客廳移動感應
        ListView rows = (ListView) d.findViewById(R.id.List_SecurityServiceStatus);
        // Scrolling away and back makes the rows rebuild, so the ticks must be kept apart from the
        // row views.
        rows.scrollListBy(300);              // 捲到底再捲回來: 勾選不變
        rows.scrollListBy(300);
        assertTrue(rows.getFirstVisiblePosition() > 2);
        rows.scrollListBy(-300);
        rows.scrollListBy(-300);
        assertFalse(box(d, 1).isChecked());
        assertTrue(box(d, 2).isChecked());
        d.findViewById(R.id.Bt_YES).performClick();
        assertEquals("模式切換成功", dialogText());
        assertEquals(4, demo().mode);
        assertFalse(demo().cpes.get(1).custom);
        assertTrue(demo().cpes.get(2).custom);
        // Row 0 was not touched, so it keeps its earlier custom flag.
        assertTrue(demo().cpes.get(0).custom);
        waitFor("the armed list", () -> text(list, 2, R.id.Text_Status).equals("狀態： 設防"));
        assertEquals("狀態： 撤防", text(list, 1, R.id.Text_Status));
        assertEquals(R.drawable.item_icon103, icon(root, R.id.Img_Set));
    }

    @Test
    public void aSensorsAlertsLoadFiftyMoreAtATimeAndSearchUnread() {
        View root = openSecurity();
        Gateway.Cpe power = demo().cpes.get(4);
        // 120 alerts, one minute apart with #0 the newest; only #0 to #4 are unread.
        for (int i = 0; i < 120; i++) {
            Gateway.Alert a = new Gateway.Alert();
            a.id = "9" + i; a.dipsid = power.mac; a.location = power.location; a.memo = ""; a.read = i >= 5;
            a.at = LocalDateTime.now().minusDays(2).minusMinutes(i); a.content = "電源偵測器 斷電 #" + i;
            demo().alerts.add(a);
        }
        // Row 4 is the power detector, cpes.get(4).
        sensors(root).performItemClick(null, 4, 4);
        SecurityService_Content c = next((Main) root.getContext(), SecurityService_Content.class);
        assertEquals("電源偵測器", ((TextView) c.findViewById(R.id.Text_Title)).getText().toString());
        ListView list = (ListView) c.findViewById(R.id.List_SecurityService_content);
        waitFor("the first 50", () -> list.getAdapter() != null && list.getCount() == 50);
        for (int page = 0; page < 3; page++) {
            // Reports the last ten rows as visible, then the idle scroll state (0) asks for the
            // next page.
            c.onScroll(list, list.getCount() - 10, 10, list.getCount());
            c.onScrollStateChanged(list, 0);
            waitFor("the next page", () -> !c.isProgressDialogShowing());
        }
        // The first 50, then more pages up to 120; the last scroll must add nothing.
        assertEquals(120, list.getCount());
        assertEquals("電源偵測器 斷電 #119", text(list, 119, R.id.Text_Content));

        c.findViewById(R.id.Bt_Search).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.Layout_Read).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.WarningHistoryNoRead, 0);
        d.findViewById(R.id.Bt_YES).performClick();
        waitFor("the unread ones", () -> list.getCount() == 5);
        // The newest unread alert, #0, comes first.
        assertEquals("電源偵測器 斷電 #0", text(list, 0, R.id.Text_Content));
    }

    @Test
    public void failuresShowTheGatewaysMessageAndKeepTheMode() {
        // fail maps a gateway command to the message it answers with.
        gateway.fail.put("get_cpe_list", "保全主機離線");
        View root = openSecurity();
        assertEquals("保全主機離線", dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        gateway.fail.put("set_security_mode", "保全主機忙碌中");
        modeDialog(root, R.id.Bt_Night).findViewById(R.id.Bt_YES).performClick();
        assertEquals("保全主機忙碌中", dialogText());
        // After the failure the mode stays 1, and the Night icon shows it was not selected.
        assertEquals(1, demo().mode);
        assertEquals(R.drawable.item_icon100, icon(root, R.id.Img_Night));
    }

    // 模式切換的回應回來前使用者已離開主畫面: 不當機, 照常顯示結果
    @Test
    public void aModeChangeAnsweredAfterTheUserLeftDoesNotCrash() {
        View root = openSecurity();
        Dialog d = modeDialog(root, R.id.Bt_Out);
        synchronized (gateway) {   // the gateway answers only once the screen has ended
            d.findViewById(R.id.Bt_YES).performClick();
            // Leaving inside the lock makes the screen end before the gateway can answer.
            leave((Main) root.getContext());
        }
        assertEquals("模式切換成功", dialogText());
        assertEquals(2, demo().mode);
    }
}

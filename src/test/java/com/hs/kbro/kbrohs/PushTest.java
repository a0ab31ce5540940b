package com.hs.kbro.kbrohs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentTabHost;

import com.google.firebase.messaging.RemoteMessage;
import com.hs.kbro.kbrohs.menuui.Msg;
import com.hs.kbro.kbrohs.ui.Login;
import com.hs.kbro.kbrohs.ui.Main;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

// 推播: Firebase 的角色(送 token、送訊息)由測試呼叫服務的兩個回呼扮演
public class PushTest extends AppTest {

    private static GcmBroadcastReceiver firebase() {
        return Robolectric.setupService(GcmBroadcastReceiver.class);
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** the app starts, Firebase hands it a token, the user signs in remembering the password */
    private Main start(String token) {
        Login login = openLogin(new Intent());
        firebase().onNewToken(token);
        ((CheckBox) login.findViewById(R.id.Cb_Password)).setChecked(true);
        typeAndSignIn(login, "demo", "demo1234");
        return next(login, Main.class);
    }

    /** a message arrives; the user taps its notification: Login signs in again and Main opens */
    private Main deliverAndTap(String alert) throws Exception {
        firebase().onMessageReceived(new RemoteMessage(Collections.singletonMap("alert", alert)));
        Notification n = notifications().get(0);
        assertEquals("居家防護", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(alert, n.extras.getString(Notification.EXTRA_TEXT));
        n.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Login.class.getName(), tap.getComponent().getClassName());
        Main main = next(Robolectric.buildActivity(Login.class, tap).setup().get(), Main.class);
        waitFor("the name", () -> main.Text_Name.getText().length() > 0);
        return main;
    }

    private static String tab(Main main) {
        return ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag();
    }

    @Test
    public void warningMessageTapOpensTheAlertsTab() throws Exception {
        start("tok-1");
        assertEquals("tok-1", gateway.accounts.get("demo").regid);
        assertEquals("WarningHistory", tab(deliverAndTap("客廳 攝影機發生移動偵測告警")));
    }

    // 重新啟動後 Tool 的靜態 token 已空: 登入仍送 Firebase 給過的 token
    @Test
    public void tokenIsKeptAcrossARestart() {
        start("tok-1");
        Tool.GCM_REGISTER_ID = "";
        signInDemo();
        assertEquals("tok-1", gateway.accounts.get("demo").regid);
    }

    @Test
    public void newsMessageTapOpensTheNewsTab() throws Exception {
        start("tok-1");
        assertEquals("ProductInformation", tab(deliverAndTap("親愛的用戶您好，系統維護公告")));
    }

    @Test
    public void messageWithoutDataShowsNothing() {
        firebase().onMessageReceived(new RemoteMessage(null));
        assertEquals(0, notifications().size());
    }

    // 關閉推播: 重新登入時不送 token, 新 token 也不保留; 再開啟則送出
    @Test
    public void switchTurnsNotificationsOffAndOn() {
        Main main = start("tok-1");
        for (String expect : new String[]{"確定要關閉推播通知？", "確定要開啟推播通知？"}) {
            assertTrue(clickDrawer(main, R.string.ExListMsg));
            Msg msg = next(main, Msg.class);
            msg.findViewById(R.id.Bt_Push).performClick();
            assertEquals(expect, dialogText());
            ShadowDialog.getLatestDialog().findViewById(R.id.Bt_YES).performClick();
            main = next(next(msg, Login.class), Main.class);
            if (expect.contains("關閉")) {
                assertEquals("", gateway.accounts.get("demo").regid);
                firebase().onNewToken("tok-2");
            }
        }
        assertEquals("tok-1", gateway.accounts.get("demo").regid);
    }
}

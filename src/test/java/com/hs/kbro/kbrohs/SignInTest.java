package com.hs.kbro.kbrohs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.FragmentTabHost;

import com.hs.kbro.kbrohs.ui.Login;
import com.hs.kbro.kbrohs.ui.Main;
import com.selvetix.vsviewer.activity.MyApplication;

import org.junit.Test;

public class SignInTest extends AppTest {

    @Test
    public void signInReachesMainWithTabsDrawerNameAndBadge() {
        Main main = signInDemo();
        // The name shows the user's account and "(主帳號)".
        assertEquals("demo(主帳號)", main.Text_Name.getText().toString());
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        // unpaid: no alarm-system tab, no AI tab
        assertEquals(4, tabs.getTabWidget().getTabCount());
        long unread = gateway.accounts.get("demo").alerts.stream().filter(a -> !a.read).count();
        waitFor("the badge", () -> main.Layout_Remindex.getVisibility() == View.VISIBLE);
        assertEquals(String.valueOf(unread), main.Text_Remindex.getText().toString());
        assertEquals("demo", MyApplication.LoginMember.user);
    }

    @Test
    public void signOutClosesTheSessionAndShowsLogin() {
        Main main = signInDemo();
        String key = Tool.SettingString(main, "USER", "auth_key");
        assertTrue(clickDrawer(main, R.string.ExListLogout));
        dialogWith(R.id.Bt_YES).findViewById(R.id.Bt_YES).performClick();
        assertNotNull(next(main, Login.class));
        // The auth key may be stored as either the key or the value of the session map, so both
        // are checked.
        waitFor("the session to close", () -> !gateway.sessions.containsKey(key) && !gateway.sessions.containsValue(key));
    }

    // 記住的錯誤密碼: 訊息在這個登入頁上, 不再另開登入頁重試
    @Test
    public void wrongPasswordShowsTheGatewaysMessageOnThisLogin() {
        Login login = openLogin(new Intent());
        ((CheckBox) login.findViewById(R.id.Cb_Password)).setChecked(true);
        typeAndSignIn(login, "demo", "nope");
        assertTrue(dialogText().contains("密碼"));
        assertTrue(Tool.Open_Status);
        // No activity starts: the user stays on this login.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // 忘記密碼: 訊息在這個登入頁上; 閘道寄出的新密碼可登入
    @Test
    public void forgottenPasswordSendsANewOneThatSignsIn() {
        Login login = openLogin(new Intent());
        ((EditText) login.findViewById(R.id.Edit_Account)).setText("demo");
        login.findViewById(R.id.Bt_Forget).performClick();
        assertEquals("已成功發送", dialogText());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNotEquals("demo1234", gateway.accounts.get("demo").passwd);
        // The new password is read back from the gateway's account after the reset.
        signIn("demo", gateway.accounts.get("demo").passwd);
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyCall() {
        Login login = openLogin(new Intent());
        typeAndSignIn(login, "demo", "");
        assertEquals("請輸入帳號及密碼", dialogText());
    }

    // 閘道要求的版本 2.10 新於 app 的 2.8.3: 先要求更新, 不進主畫面
    @Test
    public void anAppOlderThanTheRequiredVersionIsAskedToUpdate() {
        // Versions compare number by number: 10 > 8 makes 2.10 newer than 2.8.3, though "2.10" <
        // "2.8.3" as text.
        gateway.accounts.get("demo").force_appver = "2.10";
        Login login = openLogin(new Intent());
        typeAndSignIn(login, "demo", "demo1234");
        assertEquals("版本過舊，請更新至最新版本。", dialogText());
        // No activity starts, so Main is never reached.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}

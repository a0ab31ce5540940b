package com.hs.kbro.kbrohs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.hs.kbro.kbrohs.menuui.Relative;
import com.hs.kbro.kbrohs.menuui.RelativeApplication;
import com.hs.kbro.kbrohs.menuui.RelativeNickname;
import com.hs.kbro.kbrohs.ui.Login;
import com.hs.kbro.kbrohs.ui.Main;
import com.selvetix.vsviewer.activity.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// 親友關懷: 邀請(驗證碼)、暱稱、移除、關懷對象的攝影機
public class RelativeTest extends AppTest {

    /** opens the relatives screen from the drawer and waits for at least n rows */
    private Relative open(Main main, int title, int n) {
        // The relatives screen is opened fresh from the drawer each time, so it shows the
        // gateway's current list.
        assertTrue(clickDrawer(main, title));
        Relative rel = next(main, Relative.class);
        ListView list = (ListView) rel.findViewById(R.id.List_Relative);
        // Waits for the row count and for the progress dialog to close, so rows are read only from
        // a finished load.
        waitFor(n + " relatives", () -> list.getCount() >= n && !rel.isProgressDialogShowing());
        return rel;
    }

    private static View row(Relative rel, int i) {
        ListView list = (ListView) rel.findViewById(R.id.List_Relative);
        // Builds a fresh row from the adapter with no recycled view, so rows that are not laid out
        // on screen can be read and clicked too.
        return list.getAdapter().getView(i, null, list);
    }

    private static View manual(View row, int id) {
        // A relative's name, nickname and buttons sit inside Layout_Manual; row 0, the account
        // itself, has Text_Name directly.
        return row.findViewById(R.id.Layout_Manual).findViewById(id);
    }

    private static void yes() {
        // Confirms whichever dialog opened last, so call it right after the click that opens the
        // confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.Bt_YES).performClick();
    }

    private RelativeApplication invite(Main main, String user) {
        Relative rel = open(main, R.string.ExListManagementRelative, 2);
        row(rel, 0).findViewById(R.id.Bt_Application).performClick();
        RelativeApplication app = next(rel, RelativeApplication.class);
        ((EditText) app.findViewById(R.id.Edit_Account)).setText(user);
        app.findViewById(R.id.Bt_Send).performClick();
        // Codes are keyed inviter first, "demo>" + invitee, and the toast confirms the app saw the
        // send succeed.
        waitFor("the code", () -> gateway.codes.containsKey("demo>" + user) && "驗證碼已發送".equals(ShadowToast.getTextOfLatestToast()));
        return app;
    }

    @Test
    public void inviteWithTheSentCodeAddsTheRelative() {
        Main main = signInDemo();
        RelativeApplication app = invite(main, "auntie");
        ((EditText) app.findViewById(R.id.Edit_Code)).setText(gateway.codes.get("demo>auntie"));
        app.findViewById(R.id.Bt_OK).performClick();
        waitFor("the invitation", () -> app.isFinishing() && "驗證成功".equals(ShadowToast.getTextOfLatestToast()));
        // Three rows now: the account, grandma, then the new relative at row 2.
        Relative rel = open(main, R.string.ExListManagementRelative, 3);
        assertEquals("帳號： demo", ((TextView) row(rel, 0).findViewById(R.id.Text_Name)).getText().toString());
        assertEquals("帳號： auntie", ((TextView) manual(row(rel, 2), R.id.Text_Name)).getText().toString());
    }

    @Test
    public void aWrongCodeIsRefused() {
        Main main = signInDemo();
        RelativeApplication app = invite(main, "auntie");
        ((EditText) app.findViewById(R.id.Edit_Code)).setText("000000".equals(gateway.codes.get("demo>auntie")) ? "111111" : "000000");
        app.findViewById(R.id.Bt_OK).performClick();
        assertEquals("驗證碼錯誤", dialogText());
        assertFalse(app.isFinishing());
        // A refused code must not leave any relation for the invitee at the gateway.
        assertFalse(gateway.rels.stream().anyMatch(x -> x.cared.equals("auntie")));
    }

    // 暱稱修改後, 重新取得攝影機清單: 關懷對象(阿嬤)的攝影機以 care 1 加入
    @Test
    public void nicknameIsKeptAndTheCaredCamerasCome() {
        Main main = signInDemo();
        Relative rel = open(main, R.string.ExListManagementRelative, 2);
        View grandma = row(rel, 1);
        assertEquals("暱稱： 阿嬤", ((TextView) manual(grandma, R.id.Text_Nickname)).getText().toString());
        manual(grandma, R.id.Bt_Edit).performClick();
        RelativeNickname nick = next(rel, RelativeNickname.class);
        ((EditText) nick.findViewById(R.id.Edit_Name)).setText("奶奶");
        nick.findViewById(R.id.Bt_Set).performClick();
        yes();
        waitFor("the nickname", nick::isFinishing);
        // The grandma relation is first in the gateway's list, before uncle's.
        assertEquals("奶奶", gateway.rels.get(0).carerAlias);
        assertEquals(1, MyApplication.sidekickIpcamList.size());
        // The cared-for cameras follow the user's own cameras in IpcamList, so the first one sits
        // at index mainIpcamList.size().
        assertEquals("阿嬤家客廳", MyApplication.IpcamList.get(MyApplication.mainIpcamList.size()).location);
        assertEquals(1, MyApplication.sidekickIpcamList.get(0).care());
        rel = open(main, R.string.ExListManagementRelative, 2);
        assertEquals("暱稱： 奶奶", ((TextView) manual(row(rel, 1), R.id.Text_Nickname)).getText().toString());
    }

    /** the camera names in the live view's picker, as the user opens it */
    private static String[] picker(Main main) {
        main.findViewById(R.id.Bt_Information).performClick();
        return ((NumberPicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Picker_Date)).getDisplayedValues();
    }

    // 登入後即時影像的選單接著列出關懷對象(阿嬤)的攝影機; 移除阿嬤後就沒有了
    @Test
    public void removedRelativeIsGone() {
        Main main = signInDemo();
        TextView live = (TextView) main.findViewById(R.id.Text_Information);
        waitFor("the live view", () -> live.getText().length() > 0);
        // The user's five cameras come first, then grandma's.
        assertArrayEquals(new String[]{"客廳", "大門", "後院", "車庫", "嬰兒房", "阿嬤家客廳"}, picker(main));
        Relative rel = open(main, R.string.ExListManagementRelative, 2);
        manual(row(rel, 1), R.id.Bt_Delete).performClick();
        yes();
        ListView list = (ListView) rel.findViewById(R.id.List_Relative);
        // Waits for both the gateway and the list, since either can update before the other.
        waitFor("the list without grandma", () -> gateway.rels.size() == 1 && list.getCount() == 1);
        assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("uncle", gateway.rels.get(0).carer);
        waitFor("grandma's camera to go", () -> MyApplication.sidekickIpcamList.isEmpty());
        // Only the five own cameras are left once grandma's camera is gone.
        assertEquals(5, picker(main).length);
    }

    // 關懷我的親友: 舅舅關懷 demo; 移除後沒有人關懷, 顯示「尚未被親友關懷」
    @Test
    public void whoCaresForMeUntilNobodyDoes() {
        Relative rel = open(signInDemo(), R.string.ExListRelativeMe, 1);
        View uncle = row(rel, 0);
        assertEquals("關懷我的帳號", ((TextView) uncle.findViewById(R.id.Text_Description)).getText().toString());
        assertEquals("暱稱： 舅舅", ((TextView) manual(uncle, R.id.Text_Nickname)).getText().toString());
        manual(uncle, R.id.Bt_Delete).performClick();
        yes();
        TextView none = (TextView) rel.findViewById(R.id.textView_name);
        waitFor("the empty text", () -> none.getText().length() > 0);
        assertEquals("尚未被親友關懷", none.getText().toString());
        assertEquals(0, ((ListView) rel.findViewById(R.id.List_Relative)).getCount());
        // Removing uncle leaves only grandma's relation, in which demo is the carer.
        assertEquals("grandma", gateway.rels.get(0).cared);
        assertEquals(1, gateway.rels.size());
    }

    // 程式在背景被系統結束, 使用者回到親友列表: 以存下的標題重建, 再帶回登入頁
    @Test
    public void theListComesBackAfterTheAppWasEndedInTheBackground() {
        Relative rel = open(signInDemo(), R.string.ExListRelativeMe, 1);
        Bundle saved = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(rel, saved);
        Relative.Title = 0;                  // the process ends: its statics start afresh
        MyApplication.LoginMember = null;
        ActivityController<Relative> c = Robolectric.buildActivity(Relative.class, rel.getIntent());
        // The title comes only from the saved bundle, because the static was reset above.
        Relative back = c.setup(saved).get();
        assertEquals(back.getString(R.string.ExListRelativeMe), ((TextView) back.findViewById(R.id.Text_Title)).getText().toString());
        assertEquals(Login.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
        // Ends the rebuilt activity so it does not outlive the test.
        c.pause().stop().destroy();
    }
}

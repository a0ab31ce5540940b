package com.hs.kbro.kbrohs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hs.kbro.kbrohs.menuui.Account;
import com.hs.kbro.kbrohs.menuui.AccountEdit;
import com.hs.kbro.kbrohs.menuui.AccountNew;
import com.hs.kbro.kbrohs.menuui.Reset;
import com.hs.kbro.kbrohs.ui.Main;
import com.hs.kbro.stubs.Gateway;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.Predicate;

// 帳號管理: 子帳號新增/刪除/重設密碼, 主帳號資料, 變更密碼
public class AccountTest extends AppTest {

    /** 帳號管理 from the drawer, once it lists that many rows (the accounts and the "new" row) */
    static Account openAccounts(Main main, int rows) {
        assertTrue(clickDrawer(main, R.string.ExListAccount));
        Account acc = next(main, Account.class);
        ListView list = (ListView) acc.findViewById(R.id.List_Account);
        // Waiting on the row count ensures the gateway's answer has filled the list before rows
        // are read.
        waitFor("the account list", () -> list.getAdapter().getCount() == rows);
        return acc;
    }

    static View row(Activity a, int list, int i) {
        ListView l = (ListView) a.findViewById(list);
        // A fresh row view is built from the adapter, so rows scrolled off screen can be read too.
        return l.getAdapter().getView(i, null, l);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** the newest showing dialog that p accepts, once it shows */
    static Dialog shown(Predicate<Dialog> p) {
        // A one-element array, because the lambda can only write through a final local.
        Dialog[] d = new Dialog[1];
        waitFor("the dialog", () -> {
            List<Dialog> l = ShadowDialog.getShownDialogs();
            // Walks from the newest dialog backwards and stops at the first showing match; closed
            // dialogs are skipped.
            for (int i = l.size() - 1; i >= 0 && d[0] == null; i--) if (l.get(i).isShowing() && p.test(l.get(i))) d[0] = l.get(i);
            return d[0] != null;
        });
        return d[0];
    }

    /** taps 確定 in the newest two-choice dialog */
    static void confirm() {
        // A two-choice dialog is told apart by having a cancel button.
        shown(d -> d.findViewById(R.id.Bt_Cancel) != null).findViewById(R.id.Bt_YES).performClick();
    }

    /** the text of the newest message dialog, which is then closed with its button */
    static String answer() {
        String s = dialogText();
        // Matching by text ensures the button pressed belongs to the message just read, not to an
        // older dialog.
        shown(d -> d.findViewById(R.id.Text_Content) instanceof TextView
                && s.equals(((TextView) d.findViewById(R.id.Text_Content)).getText().toString())).findViewById(R.id.Bt_YES).performClick();
        return s;
    }

    static Reset changePassword(Reset reset, String old, String pw, String pw2) {
        type(reset, R.id.Edit_Old, old);
        type(reset, R.id.Edit_New, pw);
        type(reset, R.id.Edit_New2, pw2);
        reset.findViewById(R.id.Bt_Set).performClick();
        confirm();
        return reset;
    }

    @Test
    public void addedSubAccountIsListedAndSignsInAskedToChangeItsPassword() {
        Main main = signInDemo();
        // The demo account starts with 7 rows: 6 accounts, then the "new" row at index 6.
        Account acc = openAccounts(main, 7);
        row(acc, R.id.List_Account, 6).findViewById(R.id.Bt_New).performClick();
        AccountNew form = next(acc, AccountNew.class);
        type(form, R.id.Edit_Account, "demo_kid");
        type(form, R.id.Edit_Name, "王小寶");
        type(form, R.id.Edit_Phone, "0911-222-333");
        type(form, R.id.Edit_Mail, "kid@example.com");
        form.findViewById(R.id.Bt_Set).performClick();
        confirm();
        waitFor("the toast", () -> "子帳號新增成功".equals(ShadowToast.getTextOfLatestToast()));
        Gateway.Account kid = gateway.accounts.get("demo_kid");
        assertEquals("demo", kid.master);
        assertEquals("王小寶", kid.name);
        assertEquals("0911-222-333", kid.phone);

        // After adding there are 8 rows, and the new account takes index 6, just before the "new"
        // row.
        View r = row(openAccounts(main, 8), R.id.List_Account, 6);
        assertEquals("帳號： demo_kid", text(r, R.id.Text_Name));
        assertEquals("姓名： 王小寶", text(r, R.id.Text_Nickname));
    }

    @Test
    public void deletedSubAccountIsGone() {
        Main main = signInDemo();
        Account acc = openAccounts(main, 7);
        assertEquals("帳號： demo_sub", text(row(acc, R.id.List_Account, 1), R.id.Text_Name));
        row(acc, R.id.List_Account, 1).findViewById(R.id.Bt_Delete).performClick();
        confirm();
        assertEquals("子帳號已刪除", dialogText());
        ListView list = (ListView) acc.findViewById(R.id.List_Account);
        // Deleting the account at index 1 shifts demo_mom up into its place.
        waitFor("the list to reload", () -> list.getAdapter().getCount() == 6);
        assertEquals("帳號： demo_mom", text(row(acc, R.id.List_Account, 1), R.id.Text_Name));
        assertFalse(gateway.accounts.containsKey("demo_sub"));
    }

    @Test
    public void resetSubPasswordIsTheOneThatSignsIn() {
        Main main = signInDemo();
        Account acc = openAccounts(main, 7);
        row(acc, R.id.List_Account, 1).findViewById(R.id.Bt_Reset).performClick();
        confirm();
        assertEquals("子帳號密碼已重設", dialogText());
        Gateway.Account sub = gateway.accounts.get("demo_sub");
        // The new password comes from the gateway, so the test checks only that it changed, then
        // signs in with it.
        assertNotEquals("sub1234", sub.passwd);
        signIn("demo_sub", sub.passwd);
        // The first sign-in after a reset shows the gateway's notify_pwd message.
        assertEquals(sub.notify_pwd, dialogText());
    }

    @Test
    public void editedMainAccountDetailsAreShown() {
        Main main = signInDemo();
        Account acc = openAccounts(main, 7);
        assertEquals("主帳號", text(row(acc, R.id.List_Account, 0), R.id.Text_Main));
        row(acc, R.id.List_Account, 0).findViewById(R.id.Bt_Edit).performClick();
        AccountEdit edit = next(acc, AccountEdit.class);
        assertEquals("0912-345-678", ((EditText) edit.findViewById(R.id.Edit_Phone)).getText().toString());
        type(edit, R.id.Edit_Phone, "0900-111-222");
        type(edit, R.id.Edit_Mail, "wang@example.com");
        edit.findViewById(R.id.Bt_Set).performClick();
        confirm();
        assertEquals("帳號資料修改成功", dialogText());
        assertEquals("wang@example.com", gateway.accounts.get("demo").email);
        View r = row(openAccounts(main, 7), R.id.List_Account, 0);
        assertEquals("手機： 0900-111-222", text(r, R.id.Text_Phone));
        assertEquals("電子郵件： wang@example.com", text(r, R.id.Text_Mail));
    }

    @Test
    public void ownPasswordChangedIsTheOneThatSignsIn() {
        Main main = signInDemo();
        Account acc = openAccounts(main, 7);
        row(acc, R.id.List_Account, 0).findViewById(R.id.Bt_Reset).performClick();
        changePassword(next(acc, Reset.class), "demo1234", "demo5678", "demo5678");
        assertEquals("密碼變更成功", dialogText());
        assertEquals("demo5678", gateway.accounts.get("demo").passwd);
        signIn("demo", "demo5678");
    }

    @Test
    public void fieldChecksShowTheirMessagesAndChangeNothing() {
        Main main = signInDemo();
        Account acc = openAccounts(main, 7);
        row(acc, R.id.List_Account, 0).findViewById(R.id.Bt_Reset).performClick();
        Reset reset = next(acc, Reset.class);
        // The mismatch check and the wrong old password each show a message; neither changes the
        // stored password.
        changePassword(reset, "demo1234", "demo5678", "demo5679");
        assertEquals("兩次輸入的新密碼不一致", answer());
        changePassword(reset, "wrong", "demo5678", "demo5678");
        assertEquals("舊密碼錯誤", answer());
        assertEquals("demo1234", gateway.accounts.get("demo").passwd);
    }

    @Test
    public void subAccountSeesTheReadOnlyView() {
        Main main = signIn("demo_sub", "sub1234");
        // Signed in as a sub account, row 0 is labelled as a sub account and only its own reset
        // stays visible.
        Account acc = openAccounts(main, 7);
        View master = row(acc, R.id.List_Account, 0);
        assertEquals("子帳號", text(master, R.id.Text_Main));
        assertEquals(View.INVISIBLE, master.findViewById(R.id.Bt_Edit).getVisibility());
        assertEquals(View.VISIBLE, master.findViewById(R.id.Bt_Reset).getVisibility());
        View sub = row(acc, R.id.List_Account, 1);
        assertEquals(View.INVISIBLE, sub.findViewById(R.id.Bt_Reset).getVisibility());
        assertEquals(View.INVISIBLE, sub.findViewById(R.id.Bt_Delete).getVisibility());
        assertEquals(View.INVISIBLE, row(acc, R.id.List_Account, 6).findViewById(R.id.Layout_New).getVisibility());
    }
}

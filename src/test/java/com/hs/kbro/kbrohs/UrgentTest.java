package com.hs.kbro.kbrohs;

import static com.hs.kbro.kbrohs.AccountTest.answer;
import static com.hs.kbro.kbrohs.AccountTest.confirm;
import static com.hs.kbro.kbrohs.AccountTest.row;
import static com.hs.kbro.kbrohs.AccountTest.text;
import static com.hs.kbro.kbrohs.AccountTest.type;
import static com.hs.kbro.kbrohs.LivePanel.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hs.kbro.kbrohs.menuui.Urgent;
import com.hs.kbro.kbrohs.menuui.Urgent_Edit;
import com.hs.kbro.kbrohs.ui.Main;
import com.hs.kbro.kbrohs.ui.UrgentCall;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

// 緊急聯絡人: 列表, 選擇 (最多5人), 編輯; 即時影像的緊急聯絡顯示同一批人
public class UrgentTest extends AppTest {

    /**
     * Opens 緊急聯絡人 from the drawer and waits for `rows` rows. The count includes the last row, the
     * one with 新增, so two contacts give 3.
     */
    static Urgent openUrgent(Main main, int rows) {
        assertTrue(clickDrawer(main, R.string.ExListUrgent));
        return waitRows(next(main, Urgent.class), rows);
    }

    static Urgent waitRows(Urgent u, int rows) {
        ListView list = (ListView) u.findViewById(R.id.List_Urgent);
        // Polled rather than read once, because the rows may arrive after the screen is shown.
        waitFor("the contacts", () -> list.getAdapter().getCount() == rows);
        return u;
    }

    static List<String> names(Urgent u) {
        List<String> l = new ArrayList<>();
        ListView list = (ListView) u.findViewById(R.id.List_Urgent);
        // The `- 1` leaves out that last 新增 row. In the first test it is row 2 of 3.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) l.add(text(row(u, R.id.List_Urgent, i), R.id.Text_Content));
        return l;
    }

    /** the names the live panel's 緊急聯絡 lists after 110, 119 and the police */
    List<String> urgentCallNames(Main main) {
        View[] label = new View[1];
        // A one-slot array, because the lambda cannot assign a local variable.
        waitFor("the live panel", () -> (label[0] = find(main.getWindow().getDecorView(), "緊急聯絡")) != null);
        // The button is found through the label's resource name, with Text_ swapped for Bt_. For
        // example, Text_X becomes Bt_X, which is then looked up with getIdentifier.
        String bt = main.getResources().getResourceEntryName(label[0].getId()).replace("Text_", "Bt_");
        ((View) label[0].getParent()).findViewById(main.getResources().getIdentifier(bt, "id", main.getPackageName())).performClick();
        UrgentCall call = next(main, UrgentCall.class);
        ListView list = (ListView) call.findViewById(R.id.List_UrgentCall);
        waitFor("the call list", () -> list.getAdapter() != null);
        List<String> l = new ArrayList<>();
        // Starts at 3 to skip the rows for 110, 119 and the police.
        for (int i = 3; i < list.getAdapter().getCount(); i++)
            l.add(text(list.getAdapter().getView(i, null, list), R.id.Text_Content));
        return l;
    }

    @Test
    public void listShowsTheChosenContactsAsTheLivePanelCallDoes() {
        Main main = signInDemo();
        Urgent u = openUrgent(main, 3);
        assertEquals(List.of("王大明", "王小明"), names(u));
        assertEquals("0922-111-222", text(row(u, R.id.List_Urgent, 1), R.id.Text_Phone));
        assertEquals(View.VISIBLE, row(u, R.id.List_Urgent, 2).findViewById(R.id.Bt_New).getVisibility());
        assertEquals(List.of("王大明", "王小明"), urgentCallNames(main));
    }

    /** 新增: the accounts to choose from */
    private Urgent chooser(Main main) {
        Urgent u = openUrgent(main, 3);
        row(u, R.id.List_Urgent, 2).findViewById(R.id.Bt_New).performClick();
        // 7 rows: the six people of demo's group, then the row whose Bt_New saves the choice (row
        // 6).
        return waitRows(next(u, Urgent.class), 7);
    }

    @Test
    public void chosenContactsAreSavedAndListed() {
        Main main = signInDemo();
        Urgent choose = chooser(main);
        assertEquals("新增緊急聯絡人", ((TextView) choose.findViewById(R.id.Text_Title)).getText().toString());
        assertTrue(((CheckBox) row(choose, R.id.List_Urgent, 1).findViewById(R.id.checkbox)).isChecked());
        ListView list = (ListView) choose.findViewById(R.id.List_Urgent);
        // Before layout a view's width is 0, so the width check must wait for it.
        waitFor("the rows' layout", () -> list.getChildCount() > 1 && !list.isLayoutRequested());
        assertTrue(list.getChildAt(1).findViewById(R.id.Text_Content).getWidth() > 0);    // 選擇時也看得到姓名
        ((CheckBox) row(choose, R.id.List_Urgent, 1).findViewById(R.id.checkbox)).setChecked(false);
        ((CheckBox) row(choose, R.id.List_Urgent, 3).findViewById(R.id.checkbox)).setChecked(true);
        row(choose, R.id.List_Urgent, 6).findViewById(R.id.Bt_New).performClick();
        waitFor("the toast", () -> "緊急聯絡人新增成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(choose.isFinishing());
        // The choice has reached the gateway: 王小明 is dropped and 王爸爸 is added.
        assertFalse(gateway.accounts.get("demo_sub").emergency);
        assertTrue(gateway.accounts.get("demo_dad").emergency);
        assertEquals(List.of("王大明", "王爸爸"), names(openUrgent(main, 3)));
        assertEquals(List.of("王大明", "王爸爸"), urgentCallNames(main));
    }

    @Test
    public void atMostFiveAreChosen() {
        Main main = signInDemo();
        Urgent choose = chooser(main);
        // Rows 0 and 1 start checked, so adding rows 2 to 4 makes five.
        for (int i = 2; i < 5; i++) ((CheckBox) row(choose, R.id.List_Urgent, i).findViewById(R.id.checkbox)).setChecked(true);
        CheckBox sixth = (CheckBox) row(choose, R.id.List_Urgent, 5).findViewById(R.id.checkbox);
        sixth.setChecked(true);
        // The sixth is refused with a dialog, and its box is unchecked again.
        assertEquals("緊急聯絡人最多5人", dialogText());
        assertFalse(sixth.isChecked());
        row(choose, R.id.List_Urgent, 6).findViewById(R.id.Bt_New).performClick();
        // Saving still works after the refusal. The refused sixth, demo_bro, stays unchosen.
        waitFor("the choice to be saved", () -> gateway.accounts.get("demo_sis").emergency);
        assertFalse(gateway.accounts.get("demo_bro").emergency);
    }

    // 捲動時重用的列: 顯示本列聯絡人的勾選, 勾它只改本列
    @Test
    public void aRecycledRowShowsAndChangesItsOwnContact() {
        Main main = signInDemo();
        Urgent choose = chooser(main);
        ListView list = (ListView) choose.findViewById(R.id.List_Urgent);
        View sub = list.getAdapter().getView(1, null, list);
        assertTrue(((CheckBox) sub.findViewById(R.id.checkbox)).isChecked());
        // Row 1's view is passed as convertView for row 3. The reused view must show 王爸爸's own
        // unchecked state.
        CheckBox dad = (CheckBox) list.getAdapter().getView(3, sub, list).findViewById(R.id.checkbox);
        assertFalse(dad.isChecked());
        dad.setChecked(true);
        row(choose, R.id.List_Urgent, 6).findViewById(R.id.Bt_New).performClick();
        waitFor("the toast", () -> "緊急聯絡人新增成功".equals(ShadowToast.getTextOfLatestToast()));
        // 王小明 stays chosen, so checking the reused view changed only row 3.
        assertTrue(gateway.accounts.get("demo_sub").emergency);
        assertTrue(gateway.accounts.get("demo_dad").emergency);
    }

    @Test
    public void editedContactIsSavedAndListed() {
        Main main = signInDemo();
        Urgent u = openUrgent(main, 3);
        row(u, R.id.List_Urgent, 1).findViewById(R.id.Bt_Edit).performClick();
        Urgent_Edit edit = next(u, Urgent_Edit.class);
        assertEquals("王小明", ((EditText) edit.findViewById(R.id.Edit_Name)).getText().toString());
        type(edit, R.id.Edit_Phone, "0955-666-777");
        edit.findViewById(R.id.Bt_Set).performClick();
        confirm();
        assertEquals("緊急聯絡人修改成功", dialogText());
        assertEquals("0955-666-777", gateway.accounts.get("demo_sub").phone);
        assertEquals("0955-666-777", text(row(openUrgent(main, 3), R.id.List_Urgent, 1), R.id.Text_Phone));
    }

    @Test
    public void editRefusesEmptyFields() {
        Main main = signInDemo();
        Urgent u = openUrgent(main, 3);
        row(u, R.id.List_Urgent, 1).findViewById(R.id.Bt_Edit).performClick();
        Urgent_Edit edit = next(u, Urgent_Edit.class);
        type(edit, R.id.Edit_Name, "");
        edit.findViewById(R.id.Bt_Set).performClick();
        confirm();
        // set_contact needs the `user` field, which is the name, so an empty name is refused and
        // the phone stays as seeded.
        assertEquals("缺少必要參數：user", answer());
        assertEquals("0922-111-222", gateway.accounts.get("demo_sub").phone);
    }
}

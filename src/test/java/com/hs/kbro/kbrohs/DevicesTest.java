package com.hs.kbro.kbrohs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hs.kbro.kbrohs.menuui.DeviceActivity;
import com.hs.kbro.kbrohs.menuui.Device_Set;
import com.hs.kbro.kbrohs.ui.Main;
import com.hs.kbro.stubs.Gateway;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

// 居家設備: 智慧插座開關, 感應器改名, 及其錯誤訊息
public class DevicesTest extends AppTest {

    Gateway.Account demo() { return gateway.accounts.get("demo"); }

    /** the devices screen from the drawer, once its list (2 switches, then 7 sensors) shows */
    static ListView openDevices(Main main) {
        assertTrue(clickDrawer(main, R.string.ExListDevice));
        DeviceActivity devices = next(main, DeviceActivity.class);
        ListView list = (ListView) devices.findViewById(R.id.List_Device);
        // Nine rows in all: two switches, then seven sensors. It also waits for the progress
        // dialog to close, so the checks never read a list that is still loading.
        waitFor("the devices", () -> list.getAdapter() != null && list.getCount() == 9 && !devices.isProgressDialogShowing());
        return list;
    }

    /**
     * Passes no view to reuse, so every check reads a fresh row built from the adapter's current
     * data.
     */
    static View row(ListView list, int i) { return list.getAdapter().getView(i, null, list); }

    static int switchIcon(ListView list, int i) {
        // Returns the drawable resource the power button's background was created from. After
        // switching off, mode "0" goes with item_btn062.
        return shadowOf(row(list, i).findViewById(R.id.Bt_Power).getBackground()).getCreatedFromResId();
    }

    @Test
    public void aSwitchTogglesInTheGatewayAndTheListAndAFailureShowsTheMessage() {
        gateway.grantAlarm("demo");
        ListView list = openDevices(signInDemo());
        assertEquals("客廳電燈", ((TextView) row(list, 0).findViewById(R.id.Text_Name)).getText().toString());
        assertEquals(R.drawable.item_btn063, switchIcon(list, 0));
        row(list, 0).findViewById(R.id.Bt_Power).performClick();
        waitFor("the switch off", () -> "0".equals(demo().powers.get(0).mode) && switchIcon(list, 0) == R.drawable.item_btn062);

        // From here on, set_power answers with this message. The second switch must keep mode "0"
        // and its icon.
        gateway.fail.put("set_power", "插座離線");
        row(list, 1).findViewById(R.id.Bt_Power).performClick();
        assertEquals("插座離線", dialogText());
        assertEquals("0", demo().powers.get(1).mode);
        assertEquals(R.drawable.item_btn062, switchIcon(list, 1));
    }

    @Test
    public void aSensorIsRenamedAndAnEmptyNameIsRefused() {
        gateway.grantAlarm("demo");
        Main main = signInDemo();
        ListView list = openDevices(main);
        View sensor = row(list, 2);
        assertEquals("大門門磁", ((TextView) sensor.findViewById(R.id.Text_Name)).getText().toString());
        assertEquals(View.INVISIBLE, sensor.findViewById(R.id.Bt_Power).getVisibility());
        // The expected badge is counted from the gateway's data: unread alerts whose dipsid is the
        // first sensor's mac.
        long unread = demo().alerts.stream().filter(a -> !a.read && a.dipsid.equals(demo().cpes.get(0).mac)).count();
        assertEquals(String.valueOf(unread), ((TextView) sensor.findViewById(R.id.Text_Remind)).getText().toString());
        sensor.findViewById(R.id.Bt_Edit).performClick();
        Device_Set set = next((DeviceActivity) list.getContext(), Device_Set.class);
        EditText name = (EditText) set.findViewById(R.id.Edit_Name);
        assertEquals("大門門磁", name.getText().toString());

        name.setText("");
        set.findViewById(R.id.Bt_Set).performClick();
        // Bt_Set only asks for confirmation. Bt_YES in the newest dialog sends the change.
        ShadowDialog.getLatestDialog().findViewById(R.id.Bt_YES).performClick();
        assertEquals("缺少必要參數：location", dialogText());
        assertEquals("大門門磁", demo().cpes.get(0).location);
        // Closes the error so the second try starts from the edit screen alone.
        ShadowDialog.getLatestDialog().dismiss();

        name.setText("前門 門磁");
        set.findViewById(R.id.Bt_Set).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.Bt_YES).performClick();
        assertEquals("鏡頭名稱修改成功", dialogText());
        assertEquals("前門 門磁", demo().cpes.get(0).location);
        set.findViewById(R.id.Bt_Back).performClick();
        // Opens the devices screen again, so the name must come back from the gateway and not from
        // the old row.
        assertEquals("前門 門磁", ((TextView) row(openDevices(main), 2).findViewById(R.id.Text_Name)).getText().toString());
    }
}

package com.hs.kbro.kbrohs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hs.kbro.kbrohs.ui.Main;
import com.hs.kbro.kbrohs.ui.StartFullView;
import com.hs.kbro.kbrohs.ui.UrgentCall;
import com.hs.kbro.stubs.Gateway;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// 直播面板: 鏡頭轉動與預設點、警報、手動錄影、亮度、緊急聯絡
public class PanelTest extends LivePanel {

    static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void ptzPresetsAndFullScreenArrows() {
        Main main = live(1);
        Gateway.Cam cam = gateway.cams.get("D0002");
        main.findViewById(R.id.Bt_ConttrolUp).performClick();
        waitFor("up", () -> "up".equals(cam.lastPtz));
        guideAway(main);
        // 預設點 2 尚未設定: 先到不了, 設定後才能前往
        touch(main.findViewById(R.id.Bt_Conttrol2));
        see("預設點 2 尚未設定");
        touch(main.findViewById(R.id.Bt_ConttrolSet));
        tap(R.id.Bt_Set2);
        toast(main.getString(R.string.RealTimeVideoControlOK));
        touch(main.findViewById(R.id.Bt_Conttrol2));
        waitFor("goto 2", () -> "goto2".equals(cam.lastPtz));
        // 全螢幕的方向鍵
        main.findViewById(R.id.Img_full).performClick();
        StartFullView full = next(main, StartFullView.class);
        full.findViewById(R.id.Bt_Left).performClick();
        waitFor("left", () -> "left".equals(cam.lastPtz));
    }

    @Test
    public void sirenOnAndOffRecordingWithCoolDownBrightness() {
        gateway.grantAlarm("demo");
        Main main = live(0);
        View siren = button(main, R.string.RealTimeVideoAlarm);
        siren.performClick();
        yes();
        toast(main.getString(R.string.RealTimeVideoAlarmOK));
        assertTrue(gateway.accounts.get("demo").alarmOn);
        assertEquals(R.drawable.main_btn023, background(siren));
        // 警報響著時再按: 關閉 (有保全方案)
        siren.performClick();
        toast(main.getString(R.string.RealTimeVideoAlarm_close_RingPost));
        assertFalse(gateway.accounts.get("demo").alarmOn);
        assertEquals(R.drawable.main_btn022, background(siren));

        View rec = button(main, R.string.RealTimeVideoREC);
        rec.performClick();
        yes();
        toast(main.getString(R.string.RealTimeVideoRECOK));
        assertTrue(gateway.accounts.get("demo").log.get(0).content.contains("手動錄影 客廳"));
        // 冷卻中: 不再詢問
        Object confirm = ShadowDialog.getLatestDialog();
        rec.performClick();
        assertTrue(confirm == ShadowDialog.getLatestDialog());

        button(main, R.string.RealTimeVideoBrightness).performClick();
        tap(R.id.Bt_Set9);
        toast(main.getString(R.string.RealTimeVideoBrightnessOK));
        assertEquals(4, gateway.cams.get("D0001").brightness);
    }

    @Test
    public void urgentCallListsTheFixedNumbersAndContactsAndDials() {
        Main main = live(0);
        button(main, R.string.RealTimeVideoUrgentCall).performClick();
        UrgentCall call = next(main, UrgentCall.class);
        ListView list = (ListView) call.findViewById(R.id.List_UrgentCall);
        waitFor("the call list", () -> list.getAdapter() != null);
        String[] names = {"報案專線", "消防救護", "轄區派出所", "王大明", "王小明"};
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.Text_Content)).getText().toString());
        }
        waitFor("the rows", () -> list.getChildCount() == names.length);
        touch(list.getChildAt(1));
        toast(call.getString(R.string.CALL_PHONEpermissionText));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        String[] numbers = {"119", "02-2556-6007"};    // 消防救護, and the police station that the gateway names
        for (int i = 0; i < numbers.length; i++) {
            touch(list.getChildAt(1 + i));
            see(numbers[i]);
            yes();
            Intent dial = shadowOf(call).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:" + numbers[i], dial.getData().toString());
        }
    }

    @Test
    public void failuresShowTheGatewaysMessageOrTheErrorText() {
        Main main = live(1);
        gateway.fail.put("ipcam_ptz", "鏡頭忙碌中");
        main.findViewById(R.id.Bt_ConttrolDown).performClick();
        see("鏡頭忙碌中");
        yes();
        timeouts(true);
        try {
            main.findViewById(R.id.Bt_Conttrol1).performClick();
            see(H111);
        } finally {
            timeouts(false);
        }
        yes();
        gateway.fail.put("get_contact_list", "查無此用戶");
        button(main, R.string.RealTimeVideoUrgentCall).performClick();
        next(main, UrgentCall.class);
        see("查無此用戶");
    }
}

package com.hs.kbro.kbrohs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.hs.kbro.kbrohs.ui.CameraSet;
import com.hs.kbro.kbrohs.ui.CameraSortng;
import com.hs.kbro.kbrohs.ui.CamereInformation;
import com.hs.kbro.kbrohs.ui.Login;
import com.hs.kbro.kbrohs.ui.Main;
import com.hs.kbro.stubs.Gateway;
import com.mobeta.android.dslv.DragSortListView;
import com.selvetix.vsviewer.activity.MyApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

// 攝影機設定 (翻轉、格式化、重開機、韌體)、排序、改名, 以及登入後主畫面的韌體與雲端錄影提示
public class CameraSetTest extends LivePanel {

    Gateway.Account demo() {
        return gateway.accounts.get("demo");
    }

    String order() {
        // The demo cameras' locations, comma-joined in the stub's stored order.
        return demo().cams.stream().map(c -> c.location).collect(Collectors.joining(","));
    }

    /** while on, an HTTP call from the UI thread fails as Android fails it */
    static void networkOnUiThreadFails(boolean on) {
        // This is JVM-wide: every connection that asks the default ProxySelector comes through
        // here. Callers must switch it off again in a finally block, or later tests inherit it.
        ProxySelector.setDefault(on ? new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only calls made on the main looper's thread throw. Calls from worker threads get
                // DEFAULT_PROXY's answer.
                if (Looper.myLooper() == Looper.getMainLooper()) throw new NetworkOnMainThreadException();
                return DEFAULT_PROXY.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        } : DEFAULT_PROXY);
    }

    @Test
    public void settingsShowTheRowsAndRotateFormatRebootUpdate() {
        // A pending firmware notice makes Main ask about an update. Card status 0 shows as 異常.
        demo().notify_ipcamver = "1";
        gateway.cams.get("D0001").sd_status = 0;
        live(0);
        see("攝影機有新版韌體，是否立即更新？");
        tap(R.id.Bt_Cancel); // 主畫面的韌體提示: 略過
        // Settings need the online camera data, so wait for it before opening them.
        waitFor("the camera online", () -> MyApplication.Ipcamonline != null);
        CameraSet set = settings();
        assertEquals("客廳", text(set, R.id.Text_CamereTitle));
        assertEquals("SD卡狀態： 異常", text(set, R.id.Text_SDCard));
        assertEquals("鏡頭狀態： 連線正常", text(set, R.id.Text_Status));
        assertEquals("有新版韌體可更新", text(set, R.id.Text_Version));
        // None of these rows shows for this camera.
        for (int id : new int[]{R.id.Layout_REC, R.id.Layout_Reset, R.id.Layout_Status, R.id.Layout_AiStatus})
            assertEquals(View.GONE, set.findViewById(id).getVisibility());

        set.findViewById(R.id.Bt_180Turn).performClick();
        toast(set.getString(R.string.RealTimeVideoCamera180TurnOK));
        // Each tap toggles the stub's rotation between "0" and "1".
        assertEquals("1", gateway.cams.get("D0001").rotation);
        set.findViewById(R.id.Bt_180Turn).performClick();
        waitFor("the camera turned back", () -> "0".equals(gateway.cams.get("D0001").rotation));

        set.findViewById(R.id.Bt_SDCard).performClick();
        yes();
        waitFor("the card formatted", () -> text(set, R.id.Text_SDCard).equals("SD卡狀態：正常"));
        assertEquals(1, gateway.cams.get("D0001").sd_status);

        set.findViewById(R.id.Bt_Power).performClick();
        yes();
        toast(set.getString(R.string.RealTimeVideoCameraPowerOK));
        assertEquals("demo：重新啟動攝影機 客廳", demo().log.get(0).content);

        set.findViewById(R.id.Bt_Version).performClick();
        see("攝影機有新版韌體，是否立即更新？");
        yes();
        see("更新期間攝影機將暫停服務，確定要更新所有攝影機韌體嗎？");
        yes();
        toast(set.getString(R.string.UpdateOK));
        // The firmware update clears the account's notice.
        assertEquals("0", demo().notify_ipcamver);
    }

    @Test
    public void settingsFailures() {
        live(0);
        CameraSet set = settings();
        gateway.fail.put("ipcam_format", "格式化失敗");
        set.findViewById(R.id.Bt_SDCard).performClick();
        yes();
        waitFor("the card shown bad", () -> text(set, R.id.Text_SDCard).equals("SD卡狀態：異常"));
        gateway.fail.put("ipcam_rotation", "攝影機忙碌中");
        set.findViewById(R.id.Bt_180Turn).performClick();
        see("攝影機忙碌中");
        yes();
        // The try/finally turns timeouts off even when see() fails, so the next test isn't left
        // timing out.
        timeouts(true);
        try {
            set.findViewById(R.id.Bt_Power).performClick();
            yes();
            see(H111);
        } finally {
            timeouts(false);
        }
        // A refused rotation leaves the camera as it was.
        assertEquals("0", gateway.cams.get("D0001").rotation);
    }

    @Test
    public void sortIsSavedAndTheLiveListFollows() {
        live(0);
        CameraSet set = settings();
        set.findViewById(R.id.Bt_Sortng).performClick();
        CameraSortng sort = next(set, CameraSortng.class);
        DragSortListView list = (DragSortListView) sort.findViewById(R.id.dslvList);
        // Moving row 0 to position 2 turns 客廳,大門,後院,… into 大門,後院,客廳,…
        list.moveItem(0, 2);
        sort.findViewById(R.id.Bt_Set).performClick();
        yes();
        see(sort.getString(R.string.RealTimeVideoCameraSortngOK));
        yes();
        assertTrue(sort.isFinishing());
        // Only the demo account's own five cameras are sorted and saved.
        assertEquals("大門,後院,客廳,車庫,嬰兒房", order());
        set.finish();
        // 直播: 仍是客廳, 選單依新順序
        assertEquals("客廳", backToLive().getText().toString());
        main.get().findViewById(R.id.Bt_Information).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The picker lists the sorted cameras, then 阿嬤家客廳, which isn't among demo's own.
        assertArrayEquals(new String[]{"大門", "後院", "客廳", "車庫", "嬰兒房", "阿嬤家客廳"},
                ((NumberPicker) d.findViewById(R.id.Picker_Date)).getDisplayedValues());
        // Index 2 is 客廳, the camera still live after the sort.
        assertEquals(2, ((NumberPicker) d.findViewById(R.id.Picker_Date)).getValue());

        gateway.fail.put("ipcam_sort", "排序資料與攝影機清單不符");
        set = settings();
        set.findViewById(R.id.Bt_Sortng).performClick();
        sort = next(set, CameraSortng.class);
        sort.findViewById(R.id.Bt_Set).performClick();
        yes();
        see("排序資料與攝影機清單不符");
        yes();
        // 登出後, 下一個帳號(阿嬤)看到自己的攝影機
        sort.finish();
        set.finish();
        assertTrue(clickDrawer(main.get(), R.string.ExListLogout));
        yes();
        Login login = next(main.get(), Login.class);
        typeAndSignIn(login, "grandma", "grandma1234");
        TextView title = (TextView) next(login, Main.class).findViewById(R.id.Text_Information);
        // The title is empty until the new account's first camera loads.
        waitFor("grandma's live view", () -> title.getText().length() > 0);
        assertEquals("阿嬤家客廳", title.getText().toString());
    }

    @Test
    public void renameShowsInTheLiveView() {
        live(0);
        CameraSet set = settings();
        set.findViewById(R.id.Bt_Name).performClick();
        CamereInformation info = next(set, CamereInformation.class);
        EditText name = (EditText) info.findViewById(R.id.Edit_Name);
        assertEquals("客廳", name.getText().toString());
        gateway.fail.put("ipcam_location", "名稱重複");
        info.findViewById(R.id.Bt_Set).performClick();
        yes();
        see("名稱重複");
        yes();
        gateway.fail.clear();
        name.setText("起居室");
        info.findViewById(R.id.Bt_Set).performClick();
        yes();
        toast(info.getString(R.string.RealTimeVideoCameraNameOK));
        // The name screen closes on its own after a successful save.
        waitFor("the name screen to close", info::isFinishing);
        assertEquals("起居室", gateway.cams.get("D0001").location);
        set.finish();
        assertEquals("起居室", backToLive().getText().toString());
    }

    @Test
    public void mainPromptsFirmwareAndCloudRecordingAfterSignIn() {
        demo().notify_ipcamver = "2";
        demo().notify_continuous_rec = "您的攝影機可啟用全時雲端錄影，是否立即啟用？";
        live(0);
        see("攝影機有新版韌體，是否立即更新？");
        yes();
        see("更新期間攝影機將暫停服務，確定要更新所有攝影機韌體嗎？");
        yes();
        see("韌體更新指令已送出，約需 10 分鐘完成。");
        yes();
        waitFor("the update", () -> "0".equals(demo().notify_ipcamver));
        see(main.get().getString(R.string.UpdateOK));
        yes();
        see("您的攝影機可啟用全時雲端錄影，是否立即啟用？");
        // Agreeing to cloud recording must make its call off the UI thread; a call on the UI
        // thread here would fail instead of enabling recording.
        networkOnUiThreadFails(true);
        try {
            yes();
            see("全時雲端已啟用");
        } finally {
            networkOnUiThreadFails(false);
        }
        // Enabling sets D0002's continuous recording to 2, and the notice is cleared.
        assertEquals(2, gateway.cams.get("D0002").continuous_rec);
        assertEquals("", demo().notify_continuous_rec);
    }

    @Test
    public void mainPromptsShowTheGatewaysRefusal() {
        demo().notify_ipcamver = "1";
        demo().notify_continuous_rec = "您的攝影機可啟用全時雲端錄影，是否立即啟用？";
        gateway.fail.put("ipcam_upgrade_all", "韌體更新伺服器維護中");
        gateway.fail.put("ipcam_continuous_rec", "全時雲端錄影尚未開放");
        live(0);
        see("攝影機有新版韌體，是否立即更新？");
        yes();
        // The second yes confirms the update-all warning.
        yes();
        see("韌體更新伺服器維護中");
        yes();
        see("您的攝影機可啟用全時雲端錄影，是否立即啟用？");
        yes();
        see("全時雲端錄影尚未開放");
        // A refused request leaves continuous recording off.
        assertEquals(0, gateway.cams.get("D0002").continuous_rec);
    }
}

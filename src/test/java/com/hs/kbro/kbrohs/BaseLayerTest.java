package com.hs.kbro.kbrohs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.hs.kbro.kbrohs.ui.Login;
import com.selvetix.vsviewer.activity.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class BaseLayerTest extends AppTest {

    @Test
    public void applicationStartsAndAScreenOpensWithItsLayout() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertNotNull(login.findViewById(R.id.Edit_Account));
        assertEquals(Login.class, MyApplication.C);
    }

    // 沒有呼叫 done() 的訊息, 以及從背景執行緒開的讀取中視窗, 都要顯示給使用者
    @Test
    public void dialogsFromWorkerThreadsReachTheUser() throws Exception {
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        Thread worker = new Thread(new Runnable() {
            public void run() {
                login.showProgressDialog();
            }
        });
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isProgressDialogShowing());
        login.closeProgressDialog();
        login.new ToolDialogRunner("訊息");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("訊息", ((TextView) dialog.findViewById(R.id.Text_Content)).getText().toString());
    }
}

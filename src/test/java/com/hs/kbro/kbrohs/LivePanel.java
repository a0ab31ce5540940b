package com.hs.kbro.kbrohs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.hs.kbro.kbrohs.ui.CameraSet;
import com.hs.kbro.kbrohs.ui.Login;
import com.hs.kbro.kbrohs.ui.Main;
import com.obdenor.SkyView;
import com.selvetix.vsviewer.activity.MyApplication;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.List;

// 直播分頁與其面板的測試共用: 登入後看某支攝影機, 點面板, 對話框, 逾時
public abstract class LivePanel extends AppTest {
    ActivityController<Main> main;

    /** signs in as demo from Login and shows camera number `cam` of the list in the live tab, picked as the user picks it */
    Main live(int cam) {
        // Static state carries over between tests in one run, so it is reset before signing in.
        SkyView.whichipcam = 0;
        SkyView.Ipcam180Turn = "1";
        MyApplication.Ipcamonline = null;
        Login login = openLogin(new Intent());
        typeAndSignIn(login, "demo", "demo1234");
        Intent[] started = new Intent[1];
        // Login may start other activities first. The loop takes started intents until it finds
        // Main. The one-element array lets the lambda hand the intent out.
        waitFor("Main", () -> (started[0] = shadowOf(login).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(Main.class.getName()));
        // Main is built from the very intent Login sent, extras included.
        main = Robolectric.buildActivity(Main.class, started[0]).setup();
        ViewPager pager = (ViewPager) main.get().findViewById(R.id.View_Pager);
        SkyView sky = (SkyView) main.get().findViewById(R.id.SkyView);
        waitFor("the panel", () -> pager.getAdapter() != null && pager.getChildCount() > 0);
        // The first camera shows at once. Any other one is picked through the Bt_Information
        // picker, as a user would.
        if (cam != 0) {
            main.get().findViewById(R.id.Bt_Information).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((NumberPicker) d.findViewById(R.id.Picker_Date)).setValue(cam);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Compares by identity: the SkyView must hold the list's own camera object.
            waitFor("the camera", () -> sky.sky.getIpcam() == MyApplication.IpcamList.get(cam) && pager.getChildCount() > 0);
        }
        return main.get();
    }

    /** the app closes: Main and its live view end, so nothing of this test runs on into the next */
    @After
    public void closeMain() {
        // main stays null when live() never ran.
        if (main != null) main.pause().stop().destroy();
    }

    /** the settings arrow on the panel's first page: Main pauses, CameraSet opens */
    CameraSet settings() {
        ViewPager pager = (ViewPager) main.get().findViewById(R.id.View_Pager);
        // The pager keeps several pages as children. Only the arrow drawn with main_btn031 is
        // clicked.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView left = (ImageView) pager.getChildAt(i).findViewById(R.id.Img_Left);
            if (left.getDrawable() != null && shadowOf(left.getDrawable()).getCreatedFromResId() == R.drawable.main_btn031)
                left.performClick();
        }
        // Starting an activity does not pause Main here, so the test pauses it to run Main's pause
        // path.
        main.pause();
        return next(main.get(), CameraSet.class);
    }

    /** back in Main: it resumes and the live tab shows its camera again */
    TextView backToLive() {
        TextView title = (TextView) main.get().findViewById(R.id.Text_Information);
        // Cleared, so the wait below sees the title set again after resuming and not the old text.
        title.setText("");
        main.resume();
        waitFor("the live view", () -> title.getText().length() > 0);
        return title;
    }

    /** the panel button above that label */
    static View button(Main main, int label) {
        View text = find(main.findViewById(R.id.View_Pager), main.getString(label));
        assertNotNull(main.getString(label), text);
        // The button is the first child of its label's parent.
        return ((ViewGroup) text.getParent()).getChildAt(0);
    }

    /**
     * Depth-first, in child order. Returns the first TextView with exactly that text, or null.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** taps that button of the newest dialog showing one */
    static void tap(int button) {
        dialogWith(button).findViewById(button).performClick();
    }

    /** waits until the newest dialog showing a message says text */
    static void see(String text) {
        String[] last = new String[1];
        try {
            waitFor("the dialog " + text, () -> text.equals(last[0] = newest()));
        } catch (AssertionError e) {
            // On timeout, this fails with the last text seen instead of a bare timeout.
            assertEquals(text, last[0]);
        }
    }

    static String newest() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Goes from newest to oldest, counting only dialogs still showing that have a Text_Content
        // TextView.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.Text_Content) instanceof TextView)
                return ((TextView) shown.get(i).findViewById(R.id.Text_Content)).getText().toString();
        return null;
    }

    static void yes() {
        tap(R.id.Bt_YES);
    }

    static void toast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** while on, the app's HTTP calls time out as when the gateway doesn't answer in time */
    static void timeouts(boolean on) {
        // select throws for every URI, so every connection that uses the default selector fails as
        // a read timeout. Off puts back the selector saved at class load.
        ProxySelector.setDefault(on ? new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return LivePanel.<RuntimeException>raise(new SocketTimeoutException("Read timed out"));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        } : DEFAULT_PROXY);
    }

    /**
     * Taken once when the class loads, before any test swaps it.
     */
    static final ProxySelector DEFAULT_PROXY = ProxySelector.getDefault();
    static final String H111 = "網路連線逾時，請檢查網路後再試。(H111)";

    @SuppressWarnings("unchecked")
    static <E extends Throwable> List<Proxy> raise(Throwable t) throws E {
        throw (E) t;
    }
}

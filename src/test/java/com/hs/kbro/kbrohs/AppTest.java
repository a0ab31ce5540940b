package com.hs.kbro.kbrohs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hs.kbro.kbrohs.Informations.AppPreferences;
import com.hs.kbro.kbrohs.data.IpcamArray;
import com.hs.kbro.kbrohs.drawer.KbroMenuItem;
import com.hs.kbro.stubs.Gateway;
import com.hs.kbro.kbrohs.ui.Login;
import com.hs.kbro.kbrohs.ui.Main;
import com.selvetix.vsviewer.activity.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

// 測試共用: 閘道替身, 從登入頁登入到主畫面, 等待背景執行緒
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Gateway gateway;

    @Before
    public void resetApp() {
        // Each test starts from a reset stub.
        gateway = Gateway.start();
        gateway.reset();
        // These fields are static and outlive a test's activities, so every test puts them back to
        // the signed-out state.
        MyApplication.LoginMember = null;
        MyApplication.Operater = null;
        MyApplication.IpCam = null;
        MyApplication.IpcamAll = null;
        MyApplication.mainIpcamList.clear();
        MyApplication.sidekickIpcamList.clear();
        MyApplication.IpcamList = new IpcamArray();
        MyApplication.WarningNum = 0;
        MyApplication.Push_Type = "";
        MyApplication.ParentActivity = Login.class;
        Tool.ERROR_content = null;
        Tool.ERROR_logout = false;
        Tool.Open_Status = false;
        Main.Logout = false;
        com.obdenor.SkyView.whichipcam = 0;
        // With autologin on, signing in keeps the account for later screens.
        AppPreferences.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setAutologin(true);
    }

    /**
     * Background threads post their results to the paused main looper, so each poll runs it before
     * checking. The check is retried every 20 ms for up to 15 s, then the test fails, naming what
     * it waited for.
     */
    protected static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** a finger's tap: down and up at the middle of v, given to its window, which hands it to the view there */
    protected static void touch(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));    // a frame: the window lays out
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre in window coordinates: a 40×20 view at (100, 200) gives (120, 210).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Sent to the root view, not to v, so a view covering v at that point takes the touch,
        // just as it would take a finger.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, short enough to count as a click.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** after the first sign-in Main's first-use guide covers it, and the user's first tap puts it away */
    protected static void guideAway(Main main) {
        View guide = main.findViewById(R.id.Layout_First);
        waitFor("the first-use guide", guide::isShown);
        touch(guide);
        // One tap is enough to put the guide away.
        assertFalse(guide.isShown());
    }

    /**
     * Every activity these helpers build, kept so closeApp can end them. It is static and emptied
     * after each test.
     */
    private static final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

    protected static Login openLogin(Intent intent) {
        return open(Login.class, intent);
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        opened.add(c);
        // setup() creates, starts and resumes the activity.
        return c.setup().get();
    }

    /** the user leaves that screen: it pauses, stops and ends as Android would */
    protected static void leave(Activity a) {
        // Matched by instance, so only that screen ends. It stays in the list, and closeApp's
        // catch covers ending it a second time.
        for (ActivityController<?> c : opened) if (c.get() == a) c.pause().stop().destroy();
    }

    /** the app closes after each test: its screens end, and what its worker threads still post runs in this test */
    @After
    public void closeApp() {
        // End the newest screens first, as the back stack would.
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        opened.clear();
        // Drain the main looper until nothing has run for 500 ms, or for 3 s at most. Each batch
        // of work restarts the quiet period.
        long end = System.currentTimeMillis() + 3000, quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < 500) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                try {
                    shadowOf(Looper.getMainLooper()).idle();
                } catch (RuntimeException e) {
                    // a screen that has ended
                }
                quiet = System.currentTimeMillis();
            }
            SystemClock.sleep(20);
        }
    }

    protected static void typeAndSignIn(Login login, String user, String passwd) {
        ((EditText) login.findViewById(R.id.Edit_Account)).setText(user);
        ((EditText) login.findViewById(R.id.Edit_Password)).setText(passwd);
        login.findViewById(R.id.Bt_Login).performClick();
    }

    /** the activity that {@code from} starts next, created and resumed as Android would */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        // An array, because the lambda can only capture effectively final locals.
        final Intent[] started = new Intent[1];
        waitFor(cls.getSimpleName(), () -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            // Intents for other activities are taken off the queue and dropped.
            while (i != null && !i.getComponent().getClassName().equals(cls.getName()))
                i = shadowOf(from).getNextStartedActivity();
            started[0] = i;
            return i != null;
        });
        // Opened through open(), so closeApp ends it too.
        return open(cls, started[0]);
    }

    /** signs in as the user from the Login screen and returns Main */
    protected Main signIn(String user, String passwd) {
        Login login = openLogin(new Intent());
        typeAndSignIn(login, user, passwd);
        Main main = next(login, Main.class);
        // Main is ready once the alert count or the member's name has arrived.
        waitFor("the alert count", () -> MyApplication.WarningNum > 0 || !main.Text_Name.getText().toString().isEmpty());
        return main;
    }

    protected Main signInDemo() {
        return signIn("demo", "demo1234");
    }

    /** taps the drawer item with that title, as the user would; false when the drawer doesn't show it */
    protected static boolean clickDrawer(Main main, int title) {
        ListView list = (ListView) main.findViewById(R.id.List_Menu);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Titles are string resource ids, so == compares them.
            if (((KbroMenuItem) list.getAdapter().getItem(i)).title == title) {
                list.performItemClick(null, i, i);
                return true;
            }
        }
        return false;
    }

    /** the newest showing dialog that holds a view with that id, once it shows */
    protected static Dialog dialogWith(int id) {
        final Dialog[] found = new Dialog[1];
        waitFor("a dialog", () -> {
            java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Searched newest first, stopping at the first match.
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                // Dismissed dialogs stay in the shown list, so isShowing is checked too.
                if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) found[0] = shown.get(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** the text of the newest message dialog, once it shows */
    protected static String dialogText() {
        return ((TextView) dialogWith(R.id.Text_Content).findViewById(R.id.Text_Content)).getText().toString();
    }
}

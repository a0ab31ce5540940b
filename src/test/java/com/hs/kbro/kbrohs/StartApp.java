package com.hs.kbro.kbrohs;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.hs.kbro.kbrohs.ui.Login;
import com.hs.kbro.kbrohs.ui.Main;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the gateway stand-in runs, Android starts the launcher activity (Login), the demo account signs in
 * and reaches Main. Screenshots of both go to target/screenshots/. Run alone with: mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // Resolving the launch intent from the manifest checks that Login really is the launcher
        // activity.
        Intent launch = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.hs.kbro.kbrohs");
        assertNotNull(launch);
        Login login = openLogin(launch);
        screenshot(login, "login");
        typeAndSignIn(login, "demo", "demo1234");
        Main main = next(login, Main.class);
        waitFor("the badge", () -> main.Layout_Remindex.getVisibility() == View.VISIBLE);
        screenshot(main, "main");
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The decor view must already be laid out: createBitmap refuses a width or height of 0.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing yields real pixels only under the NATIVE graphics mode set on the class.
        view.draw(new Canvas(b));
        // The directory may already exist, so the result of mkdirs is not checked.
        new File("target/screenshots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshots/" + name + ".png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

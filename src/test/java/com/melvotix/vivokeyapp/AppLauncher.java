package com.melvotix.vivokeyapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): the host's part only. It starts the stand-in backend, points the
 * app at it, starts MainActivity, waits for the login machine's challenge, prints the screen and
 * writes a screenshot. Its name matches no test pattern, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppRun {
    @Test
    public void launch() throws Exception {
        start();
        waitForChallenge();

        System.out.println("MelvoTix against the stand-in backend at " + stub.url());
        System.out.println("Screen: " + top().getClass().getSimpleName()
                + ", waiting for a chip to answer challenge #" + openLoginChallenge().id);
        for (String text : texts()) {
            System.out.println("  " + text);
        }
        System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());

        View root = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}

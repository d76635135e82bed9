/*
 * Walks the app from its launcher intent through up to five screens. Each screen is started with
 * Screens.start, given 1.5 s of real and looper time, printed as its visible texts, and followed
 * by the next intent it started. The walk stops when a screen starts nothing or after five steps,
 * and the screen reached last is drawn to the PNG. It asserts nothing, so it only fails if a step
 * throws.
 */
package com.zenrarix.virtualsmoking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part, as Robolectric plays it: starts the app from its launcher intent, lets time
 * pass, follows the screens the app starts, prints each one, and saves the last as
 * target/screenshot.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = null;
        for (int step = 0; intent != null && step < 5; step++) {
            // The next activity class is taken from the started intent's component and loaded by
            // reflection.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Screens.start(type, intent);
            for (int tick = 0; tick < 6; tick++) {
                // Six ticks of 250 ms, each sleeping and then idling, let both java.util.Timer
                // tasks and looper messages run.
                Thread.sleep(250);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            }
            System.out.println("Screen: " + type.getSimpleName() + texts(screen.getWindow().getDecorView()));
            intent = shadowOf(screen).getNextStartedActivity();
        }
        View decor = screen.getWindow().getDecorView();
        // The bitmap takes the size the decor view was laid out at.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static String texts(View view) {
        // A hidden view adds nothing, and neither do its children. A TextView adds its text and
        // stops the descent. Other view groups gather from their children in order.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return " | " + ((TextView) view).getText();
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}

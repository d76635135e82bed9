package com.zenrarix.virtualsmoking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.Instant;

/** Plays the host's part in the tests: starts screens, lets time pass, delivers touches. */
final class Screens {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent intent(Class<?> screen) {
        return new Intent(app(), screen);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // A phone's clock shows today; Robolectric's, which the app reads, starts near 0.
        if (SystemClock.uptimeMillis() < 1000000) SystemClock.sleep(Instant.now().toEpochMilli());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
        // As Android does, an activity that finishes in onCreate is not started.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Lets time pass on the main looper's clock. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets real time pass as well, for the app's java.util.Timer tasks. */
    static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
        idle(ms);
    }

    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void install(String packageName) {
        PackageInfo installed = new PackageInfo();
        installed.packageName = packageName;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(installed);
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("SHARED_CIGARRTTE", 0);
    }

    static SimulatorSettings settings() {
        SimulatorSettings settings = new SimulatorSettings(app().getResources());
        settings.load(prefs(), app().getResources());
        return settings;
    }
}

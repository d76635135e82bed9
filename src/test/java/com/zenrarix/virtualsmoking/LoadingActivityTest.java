/*
 * Covers the loading screen reached from the launcher: the tip it shows, the interstitial ad and
 * the backup ad used in its place. launch() follows the launcher intent through GDPRCheckActivity
 * into LoadingActivity. The tests then call onInterstitialFailed and onInterstitialLoaded
 * directly, with a null interstitial, to play the ad SDK's part. LateInterstitial is a shadow
 * whose readiness the test sets and whose show calls it counts, so its static fields are reset at
 * the start of the test that uses it. Packages registered with Screens.install change which backup
 * ad is offered.
 */
package com.zenrarix.virtualsmoking;

import static com.zenrarix.virtualsmoking.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.zenrarix.virtualsmoking.gdpr.GDPRCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    /** An interstitial that becomes ready when the test says so. */
    @Implements(MoPubInterstitial.class)
    public static class LateInterstitial {
        /**
         * These fields are static so the test can reach the values that the shadow instance, which
         * Robolectric creates itself, reads and updates.
         */
        static boolean ready;
        static int shown;

        @Implementation
        public boolean isReady() {
            return ready;
        }

        @Implementation
        public boolean show() {
            // The count lets the test prove show() was never reached.
            shown++;
            return true;
        }
    }

    /** Starts the app from its launcher intent; outside the EEA and the UK it goes straight on. */
    private static LoadingActivity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // GDPRCheckActivity runs first, and the intent it starts next becomes the intent for
        // LoadingActivity.
        return start(LoadingActivity.class, started(start(GDPRCheckActivity.class, launcher)));
    }

    /** The ad SDK's failure, arriving after the minimum display time. */
    private static LoadingActivity launchWithLateFailure() {
        LoadingActivity loading = launch();
        idle(3100);
        loading.onInterstitialFailed(null, MoPubErrorCode.NO_FILL);
        return loading;
    }

    private static String storePageOfBackupAd(LoadingActivity loading) {
        click(loading, R.id.iv_backup_ad);
        // Clicking the backup image starts a store intent whose data string names the package
        // offered.
        return started(loading).getDataString();
    }

    @Test
    public void launcherIntentShowsATip() {
        LoadingActivity loading = launch();
        String tip = ((TextView) loading.findViewById(R.id.txt_tip)).getText().toString();
        assertTrue(tip, Arrays.asList(loading.getResources().getStringArray(R.array.loading_tips)).contains(tip));
    }

    @Test
    public void withoutAdsTheBackupAdShowsAfterTheMinimumTime() throws Exception {
        LoadingActivity loading = launch();
        View backUp = loading.findViewById(R.id.view_backUp);
        // Real time passes too, for the screen's java.util.Timer tasks. At 2 s the backup ad must
        // still be hidden, and at 4 s it must be shown.
        sleep(2000);
        assertNotEquals(View.VISIBLE, backUp.getVisibility());
        sleep(2000);
        assertEquals(View.VISIBLE, backUp.getVisibility());
        assertNotNull(((ImageView) loading.findViewById(R.id.iv_backup_ad)).getDrawable());

        // The 300x450 image fits 320x470 by its height: 313 wide from x 3. The close button (40 px)
        // is centred on (0.92, 0.06) of it.
        RelativeLayout.LayoutParams close = (RelativeLayout.LayoutParams) loading.findViewById(R.id.image_closebutton).getLayoutParams();
        // The image is scaled by 470/450, making it about 313 px wide with its left edge at (320 -
        // 313)/2, about 3. Then 0.92 × 313 is about 288 and 0.06 × 470 is about 28, and half the
        // 40 px button (20) is subtracted from each to centre it.
        assertEquals(3 + 288 - 20, close.leftMargin);
        assertEquals(28 - 20, close.topMargin);

        assertEquals("market://details?id=com.zenrarix.placeholder.app1", storePageOfBackupAd(loading));
        click(loading, R.id.image_closebutton);
        // Closing the backup ad moves on to the menu.
        assertEquals(MenuActivity.class.getName(), started(loading).getComponent().getClassName());
    }

    @Test
    public void secondEarlyFailureStillShowsTheBackupAd() throws Exception {
        LoadingActivity loading = launch();
        idle(100);
        // This failure arrives at 100 ms, before the minimum time. The backup ad must still appear
        // once 3.5 s of real and looper time have passed.
        loading.onInterstitialFailed(null, MoPubErrorCode.NO_FILL);
        sleep(3500);
        assertEquals(View.VISIBLE, loading.findViewById(R.id.view_backUp).getVisibility());
    }

    @Test
    public void backupAdSkipsInstalledAppsAndRotates() {
        // With app1 installed, the backup ad skips it and alternates between app2 and app3 over
        // successive launches. The rotation therefore carries over from one LoadingActivity
        // instance to the next.
        install("com.zenrarix.placeholder.app1");

        assertEquals("market://details?id=com.zenrarix.placeholder.app2", storePageOfBackupAd(launchWithLateFailure()));
        assertEquals("market://details?id=com.zenrarix.placeholder.app3", storePageOfBackupAd(launchWithLateFailure()));
        assertEquals("market://details?id=com.zenrarix.placeholder.app2", storePageOfBackupAd(launchWithLateFailure()));
    }

    @Test
    @Config(shadows = LateInterstitial.class, instrumentedPackages = "com.mopub")
    public void lateInterstitialNeverCoversTheBackupAd() {
        // The statics are reset because they outlive a single test.
        LateInterstitial.ready = false;
        LateInterstitial.shown = 0;
        LoadingActivity loading = launchWithLateFailure();
        assertEquals(View.VISIBLE, loading.findViewById(R.id.view_backUp).getVisibility());
        // An interstitial that loads after the backup ad is already up must not be shown over it.
        LateInterstitial.ready = true;
        loading.onInterstitialLoaded(null);
        assertEquals(0, LateInterstitial.shown);
    }

    @Test
    public void tipCounterCyclesThroughTheTips() {
        int[] tips = new int[4];
        for (int i = 0; i < tips.length; i++) {
            // nextTipIndex with a count of 3 advances a counter reached through the application
            // context. It returns 0, 1, 2 and then wraps back to 0 on the fourth call.
            tips[i] = LoadingActivity.nextTipIndex(app(), 3);
        }
        assertArrayEquals(new int[]{0, 1, 2, 0}, tips);
    }
}

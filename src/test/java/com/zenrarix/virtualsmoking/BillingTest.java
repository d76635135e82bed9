/*
 * Drives the remove-ads offer, purchase and GDPR consent flows through the real screens under
 * Robolectric, with the store's price and purchase outcome set in each test. Each test starts
 * activities and lets queued work run through idle. It then checks the stored ad-free flag and
 * consent answer against button texts and visibility, started intents and shown dialogs. One test
 * also counts the MoPub interstitials built while loading, through a shadow.
 */
package com.zenrarix.virtualsmoking;

import static com.zenrarix.virtualsmoking.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.BillingService;
import com.mopub.mobileads.MoPubInterstitial;
import com.zenrarix.virtualsmoking.billing.AdFreeCheck;
import com.zenrarix.virtualsmoking.gdpr.GDPRCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * This is the same store that AdFreeCheck connects to, since both get BillingService's
     * instance for the application context.
     */
    private static BillingService store() {
        return BillingService.getInstance(app());
    }

    private static Button button(SettingsActivity screen, int id) {
        return (Button) screen.findViewById(id);
    }

    /**
     * Saves settings with firstTimeRun false, then opens the menu with the remove-ads extra and
     * runs what is queued. After that, the offer dialog, if one shows, is the latest dialog.
     */
    private static MenuActivity menuWithOffer() {
        SimulatorSettings settings = settings();
        settings.firstTimeRun = false;
        settings.save(prefs().edit());
        MenuActivity menu = start(MenuActivity.class, intent(MenuActivity.class).putExtra("just4funmobile.removeadsdialog", true));
        idle(0);
        return menu;
    }

    @Test
    public void settingsShowThePriceAndAnUnpaidPurchaseChangesNothing() {
        // The price is set before the screen opens, so the button reads as the title with the
        // price in brackets.
        store().setPrice("1,99 €");
        SettingsActivity screen = start(SettingsActivity.class, intent(SettingsActivity.class));
        idle(0);
        assertEquals("Remove ads (1,99 €)", button(screen, R.id.button_removeAds).getText().toString());
        // Purchases are not set paid here, so the purchase ends unpaid: the flag stays false and
        // the button stays visible.
        click(screen, R.id.button_removeAds);
        idle(0);
        assertFalse(AdFreeCheck.isAdFree(app()));
        assertEquals(View.VISIBLE, button(screen, R.id.button_removeAds).getVisibility());
    }

    @Test
    public void offerShowsWithTheExtraAtMostOnceAnHourWithThePriceOnceKnown() {
        store().setPrice("1,99 €");
        menuWithOffer();
        // The first offer shows the message without the price, even though the store has one set.
        assertEquals(app().getString(R.string.removeads_msg_without_prize),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.reset();
        // A second open within the hour shows no dialog.
        menuWithOffer();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // After 61 minutes the offer shows again, now with the price.
        idle(61 * 60 * 1000);
        menuWithOffer();
        assertEquals(app().getString(R.string.removeads_msg_with_prize, "1,99 €"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void offerLeadsToAPurchaseThatMakesTheAppAdFree() {
        // Purchases come back paid, so onPurchaseFinished stores the ad-free flag.
        store().setPurchasesPaid(true);
        MenuActivity menu = menuWithOffer();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Agreeing to the offer opens the settings screen, where the purchase runs.
        Intent buy = started(menu);
        assertEquals(SettingsActivity.class.getName(), buy.getComponent().getClassName());

        SettingsActivity screen = start(SettingsActivity.class, buy);
        idle(0);
        assertTrue(AdFreeCheck.isAdFree(app()));
        // Once the app is ad-free, both the remove-ads and consent buttons are hidden.
        assertEquals(View.GONE, button(screen, R.id.button_removeAds).getVisibility());
        assertEquals(View.GONE, button(screen, R.id.button_consent).getVisibility());

        LoadingActivity loading = start(LoadingActivity.class, intent(LoadingActivity.class));
        // With ads removed, loading finishes at once and goes on to the menu.
        assertTrue(loading.isFinishing());
        assertEquals(MenuActivity.class.getName(), started(loading).getComponent().getClassName());
    }

    /** Counts the interstitials that the app makes. */
    @Implements(MoPubInterstitial.class)
    public static class CountedInterstitial {
        /**
         * This count is static, so the test sets it to zero before the step it measures.
         */
        static int made;

        @Implementation
        protected void __constructor__(Activity activity, String adUnitId) {
            made++;
        }
    }

    @Test
    @Config(qualifiers = "de-rDE", shadows = CountedInterstitial.class, instrumentedPackages = "com.mopub")
    public void consentIsAskedAtFirstStartAndAfterTheSettingsReset() {
        // The launcher intent opens the check as a first start does. Under de-rDE the locale
        // country is DE, which is in the GDPR list.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity check = start(GDPRCheckActivity.class, launcher);
        assertNull(started(check));
        // Refusing stores 1, and the loading screen that follows then builds no interstitial.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(1, GDPRCheckActivity.getConsentResponse(app()));
        assertTrue(check.isFinishing());
        CountedInterstitial.made = 0;
        start(LoadingActivity.class, started(check));
        assertEquals(0, CountedInterstitial.made);

        ShadowAlertDialog.reset();
        // With an answer stored, the check goes straight to loading without a dialog.
        check = start(GDPRCheckActivity.class, launcher);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(LoadingActivity.class.getName(), started(check).getComponent().getClassName());

        SettingsActivity screen = start(SettingsActivity.class, intent(SettingsActivity.class));
        // The consent button clears the stored answer and restarts the check with CLEAR_TOP, which
        // then asks again.
        click(screen, R.id.button_consent);
        assertEquals(-1, GDPRCheckActivity.getConsentResponse(app()));
        Intent restart = started(screen);
        assertEquals(GDPRCheckActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        start(GDPRCheckActivity.class, restart);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Under en-rUS the country is US, outside the list. So even with no answer stored, the
        // check goes straight on to loading.
        RuntimeEnvironment.setQualifiers("en-rUS");
        ShadowAlertDialog.reset();
        check = start(GDPRCheckActivity.class, launcher);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(LoadingActivity.class.getName(), started(check).getComponent().getClassName());
    }

    @Test
    public void billingNewsWhilePausedIsAppliedOnResume() {
        // The screen is set up and then paused before any billing news comes.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup().pause();
        SettingsActivity screen = controller.get();
        store().setPrice("3 €");
        AdFreeCheck.getInstance(app()).init();
        idle(0);
        // This is called directly, as if the store had reported the product owned. While paused,
        // the button keeps its plain title and stays visible.
        screen.onBillingStateChanged();
        assertEquals(View.VISIBLE, button(screen, R.id.button_removeAds).getVisibility());
        assertEquals(app().getString(R.string.removeads_title), button(screen, R.id.button_removeAds).getText().toString());
        // Resuming applies what came in while paused: the price in the title, and the button
        // hidden.
        controller.resume();
        assertEquals("Remove ads (3 €)", button(screen, R.id.button_removeAds).getText().toString());
        assertEquals(View.GONE, button(screen, R.id.button_removeAds).getVisibility());
    }
}

/*
 * Tests the menu screen: its buttons, the first-run instructions dialog, the rating prompt and the
 * outside links. Each test opens a MenuActivity and reads what it started from Robolectric's queue
 * of started intents. So a click must come before started(menu), and each started() call takes one
 * intent off the queue. Shared preferences persist across the activities in one test. That is why
 * the second menu in the first test shows no instructions and why the rating prompt depends on how
 * many starts came before.
 */
package com.zenrarix.virtualsmoking;

import static com.zenrarix.virtualsmoking.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * These are the buttons that must all be visible once the slide-in has had time to run.
     */
    private static final int[] BUTTONS = {R.id.button_start, R.id.button_info, R.id.button_settings,
            R.id.button_facebook, R.id.button_twitter, R.id.button_moreapps};

    private static MenuActivity menu() {
        return start(MenuActivity.class, intent(MenuActivity.class));
    }

    private static String startedName(MenuActivity menu) {
        return started(menu).getComponent().getClassName();
    }

    @Test
    public void buttonsSlideInAndInstructionsShowOnTheFirstRunOnly() {
        MenuActivity menu = menu();
        AlertDialog instructions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.instructions), shadowOf(instructions).getTitle());
        // The negative button of the instructions dialog opens a video page. idle(0) runs the
        // posted click before the intent is read.
        instructions.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("https://www.youtube.com/watch?v=kib5PKaLUSU", started(menu).getDataString());

        idle(600);
        // After 600 ms, drawing the whole window into a 320x470 bitmap gives the slide-in a frame
        // before visibility is checked.
        menu.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        for (int button : BUTTONS) {
            assertEquals(View.VISIBLE, menu.findViewById(button).getVisibility());
        }

        // Clearing the dialog record makes getLatestAlertDialog report only dialogs from the
        // second menu.
        ShadowAlertDialog.reset();
        menu = menu();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        click(menu, R.id.button_info);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        click(menu, R.id.button_settings);
        assertEquals(SettingsActivity.class.getName(), startedName(menu));
    }

    @Test
    public void startOpensTheBoxAndLaterAsksForARating() {
        MenuActivity menu = menu();
        click(menu, R.id.button_start);
        assertEquals(MainActivity.class.getName(), startedName(menu));
        // The second start shows RateDialog instead of starting MainActivity.
        click(menu, R.id.button_start);
        RateDialog rate = (RateDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        click(menu, R.id.button_start); // Right after a prompt: no other one.
        assertEquals(MainActivity.class.getName(), startedName(menu));
        rate.findViewById(R.id.rate_button_cancel).performClick();
        // Cancelling the prompt starts MainActivity after all.
        assertEquals(MainActivity.class.getName(), startedName(menu));

        // After 21 minutes the prompt returns. Accepting it opens the app's store page and records
        // appRated, and no further prompt may appear even after another 21 minutes.
        idle(21 * 60 * 1000);
        click(menu, R.id.button_start);
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.rate_button_ok).performClick();
        assertEquals("market://details?id=com.zenrarix.virtualsmoking", started(menu).getDataString());
        assertTrue(settings().appRated);

        idle(21 * 60 * 1000);
        click(menu, R.id.button_start);
        assertEquals(MainActivity.class.getName(), startedName(menu));
    }

    @Test
    public void linksOpenTheirPages() {
        MenuActivity menu = menu();
        click(menu, R.id.button_facebook);
        assertEquals(app().getString(R.string.facebook_www), started(menu).getDataString());
        click(menu, R.id.button_twitter);
        assertEquals(app().getString(R.string.twitter_www), started(menu).getDataString());
        click(menu, R.id.button_moreapps);
        assertEquals("market://search?q=pub:Just4Fun", started(menu).getDataString());
    }

    @Test
    public void otherAppIconsLeaveInstalledAppsOutAndOpenTheirStorePage() {
        // With app1 installed, the first two icons move on to app2 and app3, and the last two
        // slots are hidden.
        install("com.zenrarix.placeholder.app1");

        MenuActivity menu = menu();
        click(menu, R.id.otherapps_1);
        assertEquals("market://details?id=com.zenrarix.placeholder.app2", started(menu).getDataString());
        click(menu, R.id.otherapps_2);
        assertEquals("market://details?id=com.zenrarix.placeholder.app3", started(menu).getDataString());
        assertEquals(View.GONE, menu.findViewById(R.id.otherapps_3).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.otherapps_4).getVisibility());
    }
}

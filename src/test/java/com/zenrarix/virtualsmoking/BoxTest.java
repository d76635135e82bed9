/*
 * Drives the cigarette box on the main screen through Robolectric, using the Screens helpers to
 * start the activity, send synthetic touches and advance the looper clock. Each test starts a
 * fresh MainActivity and looks up the box view in it. Vertical swipes move the box between its
 * CLOSED and OPENED states, and a later drag pulls a cigarette out. That drag starts just above
 * capY, so the box must be opened first. Other tests cover the tutorial shown when the box sits
 * idle and the back button's route through LoadingActivity.
 */
package com.zenrarix.virtualsmoking;

import static com.zenrarix.virtualsmoking.Screens.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoxTest {
    private MainActivity activity;
    private CigaretteBoxView box;

    private void startBox() {
        activity = start(MainActivity.class, intent(MainActivity.class));
        box = (CigaretteBoxView) activity.findViewById(R.id.mainview_cigarette_box);
    }

    /** A finger from (x, fromY) to (x, toY) in 15 moves, 5 ms apart. */
    private void swipe(int x, int fromY, int toY) {
        touch(box, MotionEvent.ACTION_DOWN, x, fromY);
        for (int i = 1; i <= 15; i++) {
            idle(5);
            // Each move lands on a straight-line step with integer division. For a swipe from 400
            // to 250, move i is at 400 - 150*i/15, giving 390, 380 and so on down to 250.
            touch(box, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 15);
        }
        touch(box, MotionEvent.ACTION_UP, x, toY);
        // The 400 ms of looper time after the lift lets anything the view posted run before
        // state() reads the result.
        idle(400);
    }

    private String state() {
        // The cast to Object selects String.valueOf(Object), so the state is compared by its
        // toString text.
        return String.valueOf((Object) box.state);
    }

    @Test
    public void flingUpOpensTheBoxAndFlingDownClosesIt() {
        startBox();
        assertEquals("CLOSED", state());
        swipe(160, 400, 250);
        assertEquals("OPENED", state());
        swipe(160, 300, 450);
        assertEquals("CLOSED", state());
    }

    @Test
    public void cigaretteDraggedUpPastItsHeightOpensTheCigarette() {
        startBox();
        swipe(160, 400, 250);
        // The drag starts one pixel above capY at the horizontal centre, which grabs the
        // cigarette. Moving 400 px up takes it past its height, and the smoke view must then
        // exist.
        swipe(box.getWidth() / 2, box.capY - 1, box.capY - 400);
        assertNotNull(activity.findViewById(R.id.mainview_cigarette_smoke));
    }

    @Test
    public void idleBoxShowsTheTutorialAndSkipAfterEightSeconds() throws Exception {
        startBox();
        View skip = activity.findViewById(R.id.button_skip);
        View tutorial = activity.findViewById(R.id.tutorial_button);
        box.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        // This lets nine seconds of real and looper time pass, beyond the eight-second idle delay.
        // The draws before and after give the view a frame at each end.
        sleep(9000);
        box.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        assertEquals(View.VISIBLE, skip.getVisibility());
        tutorial.performClick();
        assertEquals(View.INVISIBLE, tutorial.getVisibility());
        skip.performClick();
        assertNotNull(activity.findViewById(R.id.mainview_cigarette_smoke));
    }

    @Test
    public void backGoesToTheMenuThroughTheLoadingScreen() {
        startBox();
        activity.onBackPressed();
        // Back must start LoadingActivity carrying the remove-ads extra and finish the box screen.
        Intent loading = started(activity);
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertTrue(loading.hasExtra("just4funmobile.removeadsdialog"));
        assertTrue(activity.isFinishing());
    }
}

/*
 * Checks the lit cigarette screen: how fast it burns under touch and microphone input, the smoke
 * particles, tilt, the burn sound and the exit to the loading screen once it burns out. Each test
 * starts MainActivity with the show_cigarette extra. Burning is measured by drawing the view onto
 * a 1x1 bitmap and reading how far ashRect.top has moved. Two Robolectric shadows replace
 * MediaRecorder: one always reports a loud amplitude and the other fails on start. Settings
 * changes are made by loading SimulatorSettings from shared preferences, editing a field and
 * passing the object to applySettings.
 */
package com.zenrarix.virtualsmoking;

import static com.zenrarix.virtualsmoking.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import app.particle.Particle;
import app.particle.ParticleSystem;

@RunWith(RobolectricTestRunner.class)
public class CigaretteTest {

    /** A microphone that hears a steady blow. */
    @Implements(MediaRecorder.class)
    public static class BlowingMicrophone extends ShadowMediaRecorder {
        @Implementation
        protected int getMaxAmplitude() {
            // 30000 sits near the top of the 16-bit range that getMaxAmplitude reports (up to
            // 32767), so every poll hears a loud blow.
            return 30000;
        }
    }

    /** A microphone that can't be opened, as when its permission is refused. */
    @Implements(MediaRecorder.class)
    public static class RefusedMicrophone extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            // Throwing from start() makes the view's recorder fail the way a refused permission
            // would, with no permission setup needed.
            throw new IllegalStateException();
        }
    }

    private MainActivity activity;
    private CigaretteSmokeView cigarette;

    private void startCigarette() {
        activity = start(MainActivity.class, intent(MainActivity.class).putExtra("show_cigarette", true));
        cigarette = (CigaretteSmokeView) activity.findViewById(R.id.mainview_cigarette_smoke);
    }

    /** How far the ash has moved down, as the view draws it. */
    private int burned() {
        // Drawing onto a throwaway 1x1 bitmap runs the view's onDraw, so ashRect.top reflects the
        // burn so far when it is read.
        cigarette.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        return cigarette.ashRect.top;
    }

    private int burnedIn(long ms) {
        int before = burned();
        idle(ms);
        // The result is positive while the ash moves down. A result of 0 means no burning happened
        // in that span.
        return burned() - before;
    }

    private void hold(int action) {
        // Touches land at the centre of cigaretteRect, so they hit the cigarette itself and count
        // as holding it.
        touch(cigarette, action, cigarette.cigaretteRect.centerX(), cigarette.cigaretteRect.centerY());
    }

    @Test
    public void burnsSlowlyAndFastWhileHeldThenGoesBackThroughLoading() {
        startCigarette();
        int slow = burnedIn(5000);
        assertTrue(slow > 0);
        hold(MotionEvent.ACTION_DOWN);
        // The idle burn over 5 s sets the baseline. While the cigarette is held it must burn more
        // than five times as far. After release it must drop back to the baseline, with 1 px of
        // slack for rounding.
        assertTrue(burnedIn(5000) > 5 * slow);
        hold(MotionEvent.ACTION_UP);
        assertTrue(burnedIn(5000) <= slow + 1);

        hold(MotionEvent.ACTION_DOWN);
        // Held for 21 s, the cigarette burns out. The activity must then start LoadingActivity
        // with the remove-ads extra and finish itself.
        idle(21000);
        Intent next = started(activity);
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("just4funmobile.removeadsdialog"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void puffRisesGrowsFadesAndIsRemovedAfterItsTimeToLive() {
        startCigarette();
        ViewGroup smoke = (ViewGroup) activity.findViewById(R.id.smoke_view);
        // After 100 ms the first puff must already be a child of smoke_view.
        idle(100);
        assertTrue(smoke.getChildCount() > 0);
        // The first ParticleView child holds the oldest puff. Its negative speedY means it moves
        // up the screen.
        Particle puff = ((ParticleSystem.ParticleView) smoke.getChildAt(0)).particles.get(0);
        assertTrue(puff.speedY < 0);
        float scale = puff.scale;
        // Two seconds later the same particle must have grown and lost some alpha from 255.
        idle(2000);
        assertTrue(puff.scale > scale);
        assertTrue(puff.alpha < 255);

        // Stopping the burn loop ends new puffs. After 4.1 s every existing puff must have
        // outlived its time to live, leaving the group empty.
        cigarette.stopBurnLoop();
        idle(4100);
        assertEquals(0, smoke.getChildCount());
    }

    @Test
    public void tiltTurnsTheSmoke() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's SensorManager has no accelerometer until one is added, and it is added
        // before startCigarette so it exists when the activity looks it up.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        startCigarette();
        ViewGroup smoke = (ViewGroup) activity.findViewById(R.id.smoke_view);
        for (float gravityX : new float[]{9.8f, -9.8f}) {
            Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            for (int i = 0; i < 30; i++) {
                shadowOf(sensors).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder(accelerometer, new float[]{gravityX, 0, 0}).build());
            }
            idle(300);
            ParticleSystem.ParticleView last = (ParticleSystem.ParticleView) smoke.getChildAt(smoke.getChildCount() - 1);
            // The same reading is sent thirty times, then 300 ms pass and the newest puff is
            // checked. Gravity +9.8 must give a puff with positive speedX, and -9.8 one with
            // negative speedX.
            assertEquals(Math.signum(gravityX), Math.signum(last.particles.get(0).speedX), 0);
        }
    }

    @Test
    public void burnSoundPlaysAboveHalfSpeedUnlessMuted() {
        // The info provider gives every data source an empty MediaInfo so ShadowMediaPlayer
        // accepts it. The create listener captures the player the view makes, for the checks
        // below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        final MediaPlayer[] sound = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound[0] = player);
        startCigarette();
        idle(100);
        // At the idle speed the sound is off. Holding raises the speed above half, which must
        // start it within 100 ms.
        assertFalse(sound[0].isPlaying());
        hold(MotionEvent.ACTION_DOWN);
        idle(100);
        assertTrue(sound[0].isPlaying());

        SimulatorSettings muted = settings();
        muted.soundMuted = true;
        // Muting through applySettings must stop the sound even while the touch is still held.
        cigarette.applySettings(muted);
        idle(100);
        assertFalse(sound[0].isPlaying());
    }

    @Test
    @Config(shadows = BlowingMicrophone.class)
    public void blowingIntoTheMicrophoneBurnsFaster() {
        startCigarette();
        int slow = burnedIn(5000);
        SimulatorSettings blowing = settings();
        blowing.blowEnabled = true;
        cigarette.applySettings(blowing);
        // Turning blow on must show the toast asking the user to blow near the microphone.
        assertEquals(app().getString(R.string.blow_near_microphone_to_smoke_faster), ShadowToast.getTextOfLatestToast());
        // With the loud microphone, burning must run at more than three times the idle rate.
        assertTrue(burnedIn(5000) > 3 * slow);
    }

    @Test
    @Config(shadows = RefusedMicrophone.class)
    public void liftingBurnsSlowlyAgainWhenTheMicrophoneCannotStart() {
        startCigarette();
        int slow = burnedIn(5000);
        SimulatorSettings blowing = settings();
        blowing.blowEnabled = true;
        cigarette.applySettings(blowing);
        // A press and release while the recorder cannot start must leave the burn rate at the idle
        // baseline, within 1 px.
        hold(MotionEvent.ACTION_DOWN);
        hold(MotionEvent.ACTION_UP);
        assertTrue(burnedIn(5000) <= slow + 1);
    }
}

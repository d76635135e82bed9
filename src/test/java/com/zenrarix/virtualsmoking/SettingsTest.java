/*
 * Tests the settings screen and the SimulatorSettings store behind it. settingsWith writes the
 * chosen values to shared preferences before starting SettingsActivity, so the screen opens on
 * stored values. After the screen saves, settings() reads them back. The slider maps noise levels
 * 20..80 to progress 0..100 and back again, and the sound checkbox shows the inverse of
 * soundMuted. The slider is enabled only while blow is on. Choosing blow requests the microphone
 * permission, and a refusal brings up a dialog that can turn blow off again.
 */
package com.zenrarix.virtualsmoking;

import static com.zenrarix.virtualsmoking.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SettingsActivity settingsWith(int noiseLevel, boolean soundMuted, boolean blowEnabled) {
        SimulatorSettings stored = settings();
        stored.noiseLevel = noiseLevel;
        stored.soundMuted = soundMuted;
        stored.blowEnabled = blowEnabled;
        stored.save(prefs().edit());
        return start(SettingsActivity.class, intent(SettingsActivity.class));
    }

    private static SeekBar slider(SettingsActivity screen) {
        return (SeekBar) screen.findViewById(R.id.bubbles_count_seekBar);
    }

    private static CheckBox box(SettingsActivity screen, int id) {
        return (CheckBox) screen.findViewById(id);
    }

    @Test
    public void storedSettingsAreShownSavedOnDoneAndBackAndAppliedByTheCigarette() {
        SettingsActivity screen = settingsWith(50, true, false);
        // Level 50 shows as progress 50. With blow off the slider is disabled, and the sound box
        // is unchecked because sound is muted.
        assertEquals(50, slider(screen).getProgress());
        assertFalse(slider(screen).isEnabled());
        assertFalse(box(screen, R.id.soundenabled_checkBox).isChecked());
        assertFalse(box(screen, R.id.blow_checkBox).isChecked());

        box(screen, R.id.soundenabled_checkBox).setChecked(true);
        box(screen, R.id.blow_checkBox).setChecked(true);
        slider(screen).setProgress(100);
        screen.onButtonDone(null);
        assertTrue(screen.isFinishing());
        // Progress 100 saves as level 80, the top of the mapped range.
        assertEquals(80, settings().noiseLevel);
        assertFalse(settings().soundMuted);
        assertTrue(settings().blowEnabled);

        screen = start(SettingsActivity.class, intent(SettingsActivity.class));
        box(screen, R.id.soundenabled_checkBox).setChecked(false);
        // Back saves just as Done does, so unchecking sound stores soundMuted as true.
        screen.onBackPressed();
        assertTrue(settings().soundMuted);

        // A cigarette started with blow stored as on must show the blow toast straight away.
        start(MainActivity.class, intent(MainActivity.class).putExtra("show_cigarette", true));
        assertEquals(app().getString(R.string.blow_near_microphone_to_smoke_faster), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blowAsksForTheMicrophoneAndARefusalOffersToAskAgain() {
        SettingsActivity screen = settingsWith(50, false, false);
        click(screen, R.id.blow_checkBox);
        assertTrue(slider(screen).isEnabled());
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The screen uses request code 333 for the RECORD_AUDIO request.
        assertEquals(333, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        screen.onRequestPermissionsResult(333, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog askAgain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.permission_title), shadowOf(askAgain).getTitle());
        // The negative button turns blow off and disables the slider. idle(0) lets the click's
        // work run before the checks.
        askAgain.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(box(screen, R.id.blow_checkBox).isChecked());
        assertFalse(slider(screen).isEnabled());
    }

    @Test
    public void sliderMapsToTheNoiseLevelBothWays() {
        // Progress is (level - 20) × 100/60, clamped to 0..100, so levels 10 and 95 clamp to 0 and
        // 100. The other way, progress 25 becomes 20 + 25 × 60/100 = 35.
        int[][] levelToProgress = {{20, 0}, {50, 50}, {80, 100}, {10, 0}, {95, 100}};
        for (int[] pair : levelToProgress) {
            assertEquals(pair[1], slider(settingsWith(pair[0], false, true)).getProgress());
        }
        SettingsActivity screen = settingsWith(50, false, true);
        slider(screen).setProgress(25);
        screen.onButtonDone(null);
        assertEquals(35, settings().noiseLevel);
    }

    @Test
    public void settingsKeepTheirDefaultsUntilSavedInThisVersion() {
        SimulatorSettings settings = settings();
        assertEquals(50, settings.noiseLevel);
        assertFalse(settings.blowEnabled);
        assertTrue(settings.firstTimeRun);
        assertEquals(-1, settings.appRatedTime);

        // A value stored under bundleVersion 2 is ignored, so loading keeps the default of 50.
        prefs().edit().putInt("cigaretteSimulator.bundleVersion", 2).putInt("cigaretteSimulator.noiseLevel", 70).commit();
        assertEquals(50, settings().noiseLevel);

        settings.noiseLevel = 70;
        settings.appRatedTime = 5;
        // save writes the current version along with the values, so they load back.
        settings.save(prefs().edit());
        assertEquals(70, settings().noiseLevel);
        assertEquals(5, settings().appRatedTime);
    }
}

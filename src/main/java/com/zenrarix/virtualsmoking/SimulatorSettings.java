/*
 * Holds the simulator's user settings as public fields, with defaults set in the constructor, and
 * moves them to and from SharedPreferences. load accepts stored values only when the saved format
 * version equals SETTINGS_VERSION. save always writes that version along with every field, so a
 * save followed by a load returns the same values.
 */
package com.zenrarix.virtualsmoking;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

public class SimulatorSettings {

	private static final int SETTINGS_VERSION = 1;

	// Settings
	public int noiseLevel;
	public boolean appRated;
	public boolean soundMuted;
	public boolean blowEnabled;
	public boolean firstTimeRun;
	public long    appRatedTime;

	public SimulatorSettings(Resources res) {
		noiseLevel = res.getInteger(R.integer.noise_detection_level_percent_default);
		appRated = false;
		soundMuted = false;
		// Blow detection defaults to on only below API 23, where the microphone needs no runtime
		// permission.
		blowEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
		firstTimeRun = true;
		// -1 marks that the start button was never pressed; MenuActivity.prepareNewCigarette
		// relies on this.
		appRatedTime = -1;
	}

	public boolean load(SharedPreferences preferences, Resources resources) {
		int bundleVersion = preferences.getInt("cigaretteSimulator.bundleVersion", 0);
		// On a mismatch every field keeps its value, so a new object keeps its constructor
		// defaults.
		if(bundleVersion != SETTINGS_VERSION) {
			// Settings saved in another format are ignored
			return false;
		}
		noiseLevel = preferences.getInt("cigaretteSimulator.noiseLevel", 0);
		appRated = preferences.getBoolean("cigaretteSimulator.appRated", false);
		soundMuted = preferences.getBoolean("cigaretteSimulator.soundMute", false);
		blowEnabled = preferences.getBoolean("cigaretteSimulator.blowOn", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
		firstTimeRun = preferences.getBoolean("cigaretteSimulator.menu.firstTimeRun", true);
		appRatedTime = preferences.getLong("cigaretteSimulator.appRatedTime", -1);
		return true;
	}

	public void save(SharedPreferences.Editor editor) {
		editor.putInt("cigaretteSimulator.bundleVersion", SETTINGS_VERSION);
		editor.putInt("cigaretteSimulator.noiseLevel", noiseLevel);
		editor.putBoolean("cigaretteSimulator.appRated", appRated);
		editor.putBoolean("cigaretteSimulator.soundMute", soundMuted);
		editor.putBoolean("cigaretteSimulator.blowOn", blowEnabled);
		editor.putBoolean("cigaretteSimulator.menu.firstTimeRun", firstTimeRun);
		editor.putLong("cigaretteSimulator.appRatedTime", appRatedTime);
		// commit writes synchronously before returning.
		editor.commit();
	}
}

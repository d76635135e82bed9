package com.zenrarix.virtualsmoking;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

/**
 * Settings stored under "cigaretteSimulator.*" keys, with a version stamp.
 */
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
		// Blow is on by default only below M, where RECORD_AUDIO needs no runtime request.
		blowEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
		firstTimeRun = true;
		appRatedTime = -1;
	}

	public boolean load(SharedPreferences a_PrefrencesHandle, Resources a_Resources) {
		int bundleVersion = a_PrefrencesHandle.getInt("cigaretteSimulator.bundleVersion", 0);
		// A missing version reads as 0, so a new file fails this check and the constructor
		// defaults stay.
		if(bundleVersion != SETTINGS_VERSION) {
			// Settings saved in another format are ignored
			return false;
		}
		// The fallback 0 applies only when this key is missing from a versioned file.
		noiseLevel = a_PrefrencesHandle.getInt("cigaretteSimulator.noiseLevel", 0);
		appRated = a_PrefrencesHandle.getBoolean("cigaretteSimulator.appRated", false);
		soundMuted = a_PrefrencesHandle.getBoolean("cigaretteSimulator.soundMute", false);
		blowEnabled = a_PrefrencesHandle.getBoolean("cigaretteSimulator.blowOn", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
		firstTimeRun = a_PrefrencesHandle.getBoolean("cigaretteSimulator.menu.firstTimeRun", true);
		// -1 marks "never stamped"; prepareNewCigarette relies on it.
		appRatedTime = a_PrefrencesHandle.getLong("cigaretteSimulator.appRatedTime", -1);
		return true;
	}

	public void save(SharedPreferences.Editor a_PrefrencesHandle) {
		a_PrefrencesHandle.putInt("cigaretteSimulator.bundleVersion", SETTINGS_VERSION);
		a_PrefrencesHandle.putInt("cigaretteSimulator.noiseLevel", noiseLevel);
		a_PrefrencesHandle.putBoolean("cigaretteSimulator.appRated", appRated);
		a_PrefrencesHandle.putBoolean("cigaretteSimulator.soundMute", soundMuted);
		a_PrefrencesHandle.putBoolean("cigaretteSimulator.blowOn", blowEnabled);
		a_PrefrencesHandle.putBoolean("cigaretteSimulator.menu.firstTimeRun", firstTimeRun);
		a_PrefrencesHandle.putLong("cigaretteSimulator.appRatedTime", appRatedTime);
		// commit() writes synchronously.
		a_PrefrencesHandle.commit();
	}
}

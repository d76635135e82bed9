/*
 * Runs the simulator's two screens: a cigarette box, and the cigarette itself with its smoke view.
 * switchScreen tears down the current screen's view, sensor listener and media, then builds the
 * new layout. Moving from the box to the cigarette may first show a box interstitial; the smoke
 * view is then set up once it is dismissed. Lifecycle methods pause and resume the active screen
 * and save simulator settings on each pause. The static instance field holds the activity between
 * onResume and onPause.
 */
package com.zenrarix.virtualsmoking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.zenrarix.virtualsmoking.billing.AdFreeCheck;
import com.zenrarix.virtualsmoking.util.AdUtils2;
import com.zenrarix.virtualsmoking.houseads.BannerAd;
import com.zenrarix.virtualsmoking.houseads.BoxInterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements  BoxInterstitialAd.Listener
{

	/**
	 * Switching to MAINMENU leaves for LoadingActivity at once rather than building a layout.
	 */
	public enum Screen { CIGARETTEBOX, CIGARETTE, MAINMENU }
	
	private Screen screen;	
	private CigaretteBoxView boxView;
	private CigaretteSmokeView smokeView;	
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private SimulatorSettings cigarettePrefs;
	private BannerAd bannerAd;
		
	private BoxInterstitialAd interstitialAd;
	
	Button tutorialButton;
	public boolean tutorialButtonShown = false;
	
	boolean tablet;
	/**
	 * Non-null while the skip hint is scheduled; onPause and SkipButtonTask both cancel and clear
	 * it.
	 */
	Timer pocketHintTimer;
	
	/**
	 * Set when launched with the show_cigarette extra, so the first switch to the cigarette skips
	 * a ready interstitial; cleared after that switch.
	 */
	boolean fromCigaretteExtra;
	
	/**
	 * Refers to this activity only while it is resumed; onPause sets it back to null.
	 */
	public static MainActivity instance;

	
	class SkipButtonTask extends TimerTask
    {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The skip button appears only if the box screen is still showing when the 8
                    // second delay ends.
                    if (screen == Screen.CIGARETTEBOX) {

                        // Show skip button
                        View skipBtn = findViewById(R.id.button_skip);
                        if (skipBtn != null) {
                            skipBtn.setVisibility(View.VISIBLE);
                        }
                    }

                    // Ended and cleared on the UI thread, so switchScreen can schedule a new hint
                    // next time the box screen is shown.
                    if (pocketHintTimer != null) {
                        pocketHintTimer.cancel();
                        pocketHintTimer = null;
                    }
                }
            });
        }
    }
	
	/**
	 * Builds the cigarette screen; the accelerometer listener registered here is removed in
	 * onPause and switchScreen.
	 */
	private void setupSmokeView() {
		setContentView(R.layout.mainview_cigarette_smoke);			
		
		smokeView = (CigaretteSmokeView) findViewById(R.id.mainview_cigarette_smoke);
		smokeView.activity = this;			
		if(accelerometer != null) {
			sensorManager.registerListener(smokeView, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
		smokeView.startBurning(true);
		smokeView.applySettings(cigarettePrefs);
	}
	
	public void startSmoking()
	{
		// Both smoking methods do nothing unless the cigarette screen is active and its view
		// exists, which is not yet so while an interstitial covers it.
		if(screen == Screen.CIGARETTE && smokeView != null) {			
			smokeView.startSmokingFast();
		}
	}
	
	public void stopSmoking()
	{
		if(screen == Screen.CIGARETTE && smokeView != null)	{			
			smokeView.stopSmokingFast();
		}
	}

	@Override
	public void onBackPressed() {	
		onButtonSettings(null);
	}

	/**
	 * Back and this button both restart through LoadingActivity with a clear-task launch. The
	 * remove-ads extra is passed, and LoadingActivity forwards it to the menu.
	 */
	public void onButtonSettings(View view)
	{
		Intent menuIntent = new Intent(this, LoadingActivity.class);
		menuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		menuIntent.putExtra("just4funmobile.removeadsdialog", true);
		startActivity(menuIntent);
		
		finish();
	}

	public void onButtonSkip(View view)
	{
		switchScreen(Screen.CIGARETTE);
	}
	
	public void onClickTutorialBoxOpen(View view) {		
		tutorialButtonShown = false;
		tutorialButton.setVisibility(View.INVISIBLE);
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Resources res = getResources();
		tablet = AdUtils2.getScreenWidthDp(this)>=600;
	
		interstitialAd = new BoxInterstitialAd(this, tablet?res.getString(R.string.mopub_interstitial_box_smoke_tablet_id):res.getString(R.string.mopub_interstitial_box_smoke_phone_id));
		interstitialAd.setListener(this);	
		
		if(cigarettePrefs == null)
			cigarettePrefs = new SimulatorSettings(res);

		// Same preferences file that onPause writes the settings back to.
		SharedPreferences pref = getSharedPreferences("SHARED_CIGARRTTE", Context.MODE_PRIVATE);
		cigarettePrefs.load(pref, res);
		
	    sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
	    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);	       
		
        // screen is assigned inside the call so switchScreen's teardown switch does not run on a
        // null field; the teardown then finds no view to release.
        if(getIntent().getBooleanExtra("show_cigarette", false)) {
        	fromCigaretteExtra = true;
	        switchScreen(screen = Screen.CIGARETTE);	        	
        }
	      else {
	        switchScreen(screen = Screen.CIGARETTEBOX);	
	      }
        
        Window window = getWindow();
		  // Keeps the display on while this activity is shown; on Lollipop and later the
		  // navigation bar is drawn black.
		  window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			  window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			  window.setNavigationBarColor(Color.BLACK);
		  }		  
		  
		  // Volume keys adjust the music stream while this activity is in front.
		  setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	protected void onDestroy()
	{
		if(bannerAd != null) {
			bannerAd.destroy();
		}
		if (interstitialAd != null) {
			interstitialAd.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		instance = null;
		
		if(pocketHintTimer != null) {
        	pocketHintTimer.cancel();
        	pocketHintTimer = null;
        }
		
		// Each screen releases only what it holds: the box stops taking input, and the cigarette
		// stops its burn loop and sensor updates.
		switch (screen)
		{
			case CIGARETTEBOX:
				if(boxView != null) {
					boxView.lockInput();
				}
				break;
			case CIGARETTE:
				if(smokeView != null) {
					smokeView.stopBurnLoop();
					if(accelerometer != null) {
						sensorManager.unregisterListener(smokeView);
					}
				}
				break;
			default:
		}
		
		cigarettePrefs.save(getSharedPreferences("SHARED_CIGARRTTE", Context.MODE_PRIVATE).edit());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		instance = this;
		
		switch (screen) {
		case CIGARETTEBOX:
			boxView.resetBox();

			// Preloads the box interstitial while the box is showing, so it may be ready when the
			// cigarette is chosen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !AdFreeCheck.isAdFree(this)) {
				if(!interstitialAd.isReady()) {
					interstitialAd.load();
				}
			}
			
			Toast toast = Toast.makeText(this, R.string.open_pocket, Toast.LENGTH_LONG);
			toast.show();

			tutorialButton.setVisibility(View.INVISIBLE);
			
			break;
		case CIGARETTE:
			if(smokeView != null) {
				smokeView.startBurning(false);	
				smokeView.applySettings(cigarettePrefs);
				
				if(accelerometer != null) {
					sensorManager.registerListener(smokeView, accelerometer, SensorManager.SENSOR_DELAY_GAME);
				}
			}
			break;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		switch (screen)
		{		
			case CIGARETTE:
				if(smokeView != null) {
					smokeView.releaseMedia();
				}
			break;
			default:
		}
	}
	
	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		// The smoke view is built only after the interstitial closes, so the cigarette starts with
		// no ad over it.
		setupSmokeView();
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
	}
	
	
	public void switchScreen(Screen newScreen)	{
		// Tears down the old screen: the box view reference is dropped, and the cigarette's sensor
		// listener and media are released.
		switch(screen) {
		case CIGARETTEBOX:
			boxView = null;
			break;
		case CIGARETTE:
			if(smokeView != null) {
				if(accelerometer != null) {
					sensorManager.unregisterListener(smokeView);
				}
				smokeView.releaseMedia();				
			}
			smokeView = null;
			break;
		}
			
		screen = newScreen;
		
		switch(screen)
		{
			case CIGARETTEBOX:
			{	
				setContentView(R.layout.mainview_cigarette_box);
				
				// A new banner is made each time the box layout is set. It loads only on Jelly
				// Bean and later unless AdFreeCheck reports ad-free, and is hidden otherwise.
				bannerAd = new BannerAd(this);
				bannerAd.setAdUnitId(tablet?getResources().getString(R.string.mopub_banner_tablet_id):getResources().getString(R.string.mopub_banner_phone_id));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !AdFreeCheck.isAdFree(this)) {		
					bannerAd.load();
				} else {
					bannerAd.setVisibility(View.GONE);
				}				
				
				tutorialButton = (Button)findViewById(R.id.tutorial_button);				
				
				boxView = (CigaretteBoxView )findViewById(R.id.mainview_cigarette_box);
				boxView.activity = this;
				boxView.resetBox();
				
				
				// Scheduled only when no hint is pending, so repeated switches do not stack
				// timers.
				if (pocketHintTimer == null) {
	                pocketHintTimer = new Timer();
	                pocketHintTimer.schedule(new SkipButtonTask(), 8000L);
	            }
				
				
				break;
			}
			case CIGARETTE:
			{
				// A ready interstitial is shown first, unless launched with show_cigarette; every
				// other case sets up the smoke view directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !AdFreeCheck.isAdFree(this)) {
					if(interstitialAd.isReady()) {
						if(!fromCigaretteExtra) {
							interstitialAd.show();
						} else {
							setupSmokeView();
						}
					}  else {
						setupSmokeView();
					}
				} else {
					setupSmokeView();
				}
				fromCigaretteExtra = false;
				break;
			}
			case MAINMENU:
			{
				onButtonSettings(null);				
				break;
			}
		}
	}


	
	public void showTutorialButton() {
		// The flag keeps the button from being shown again until onClickTutorialBoxOpen hides it
		// and clears the flag.
		if(!tutorialButtonShown) {
			tutorialButtonShown = true;
			tutorialButton.setVisibility(View.VISIBLE);
		}
	}
	
}

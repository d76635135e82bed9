/*
 * Shows a loading screen that puts up a MoPub interstitial, then opens MenuActivity. When ads are
 * off, or the interstitial fails or takes too long, it shows a backup ad for another app instead.
 * onCreate decides whether interstitials may run, starts loading one and arms either a timeout or
 * a backup timer. The load and failure callbacks and the three one-shot timer tasks hand off to
 * showInterstitial or showBackupAdOrInterstitial. The resumed, adPending and pendingMenu flags are
 * shared by the lifecycle methods and the timer tasks; they keep ads off screen in the background
 * and send the user to the menu on return if the wait was interrupted.
 */
package com.zenrarix.virtualsmoking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrarix.virtualsmoking.billing.AdFreeCheck;
import com.zenrarix.virtualsmoking.util.AdUtils2;
import com.zenrarix.virtualsmoking.gdpr.GDPRCheckActivity;
import com.zenrarix.virtualsmoking.houseads.HouseAds_InterstitialActivity;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends Activity implements MoPubInterstitial.InterstitialAdListener {

	/**
	 * Index into both backup package arrays for the backup ad on screen.
	 * showBackupAdOrInterstitial sets it; the store click handler and the close button placement
	 * read it.
	 */
	private int backupAdIndex;
	String[] backupAdPackages;
	String[] backupAdPackagesSamsung;
	/**
	 * True when no interstitial is requested at all; then only the backup ad path runs.
	 */
	private boolean adsDisabled;

	/**
	 * Set in onPause when the activity leaves before any ad was put up; onResume then goes
	 * straight to the menu.
	 */
	private boolean pendingMenu;
	/**
	 * True between onResume and onPause. Every timer task and late ad callback checks it, so
	 * nothing is shown while the activity is in the background.
	 */
	private boolean resumed;
	Timer timeoutTimer;
	Timer minDisplayTimer;
	boolean tablet = false;
	Timer backupAdTimer;
	Timer loadingTextTimer;
	int maxDisplayTimeMs;
	int minDisplayTimeMs;
	/**
	 * Time the interstitial wait began; the elapsed time against minDisplayTimeMs decides whether
	 * a ready or failed ad must still wait.
	 */
	private long startTimeMillis;
	private MoPubInterstitial interstitial;

	 /**
	  * Stays true until an interstitial or backup ad has been put up; both show methods clear it.
	  */
	 boolean adPending = true;
	 /**
	  * Set when the interstitial should load but the SDK is not initialized yet; the
	  * initialization listener then does the deferred load and clears it.
	  */
	 boolean loadPending = false;
	 private Resources resources;

	 
	 // Left, top, width and height of the backup ad image
	    private  int[] imageBounds = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
	            Integer.MIN_VALUE };
	private View backUpView;
	/**
	 * Once true, further show attempts and late interstitial loads are ignored, and the back key
	 * may leave for the menu.
	 */
	boolean backupAdShown;
	private AdUtils2 adUtils;
	private TextView tipText;
	private TextView loadingText;
	String [] loadingTexts;
	String [] tips;
	int dotsChangeTimeMs;
	
	 
	@Override
	public void onBackPressed() {
		// Back is ignored while waiting for an ad, so the loading screen cannot be skipped before
		// a backup ad appears.
		if(backupAdShown) {
			startMenu();
		}
	}

	public void onClickBackUpAd(View view) {
		// Opens the store page for the backup ad's package, passing the entry at the same index
		// from the second package array.
		adUtils.openStore(this, backupAdPackages[backupAdIndex], backupAdPackagesSamsung[backupAdIndex]);
	}

	public void onClickExitBackUpAd(View view) {
		// start menu
		startMenu();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ad-free users never see the layout: the menu is started and this activity finished
		// before any ad setup.
		if (AdFreeCheck.isAdFree(this)) {
			// App Non-Ad Unlocked
			startMenu();
			finish();
			return;
		}

		setContentView(R.layout.activity_loading);

		resources = getResources();
		adUtils = AdUtils2.getInstance(this);
		tablet = (AdUtils2.getScreenWidthDp(this) >= 600);
		
		// Runs before the ads decision, so the SDK starts initializing in every case. initMoPub
		// resets loadPending, which the lines below may set again.
		initMoPub();
		 // Any one of these turns interstitials off: a platform version below Jelly Bean, AdUtils2
		 // reporting that ads cannot be shown, or a stored consent response of 1.
		 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	            adsDisabled = true;
	        } else if (!AdUtils2.canShowAds(this)) {
	            adsDisabled = true;
	        } else if (GDPRCheckActivity.getConsentResponse(this) == 1) {
	            adsDisabled = true;
	        }
		
		if(!adsDisabled) {
			interstitial = new MoPubInterstitial(this, tablet?resources.getString(R.string.mopub_interstitial_smoke_menu_tablet_id):
				resources.getString(R.string.mopub_interstitial_smoke_menu_phone_id));
			
			interstitial.setInterstitialAdListener(this);

	        // On this one platform version the load is wrapped, so any Throwable from the SDK
	        // disables ads. The flow below then takes the backup ad timer instead of the timeout.
	        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
	            if (MoPub.isSdkInitialized()) {
	                try {
	                    interstitial.load();
	                } catch (Throwable mopubNotSupported) {
	                    adsDisabled = true;
	                }
	            } else {
	                loadPending = true;
	            }
	        } else {
	            if (MoPub.isSdkInitialized()) {
	                interstitial.load();
	            } else {
	                loadPending = true;
	            }
	        }
		}
		
		backUpView = findViewById(R.id.view_backUp);
		
		loadingTexts = resources.getStringArray(R.array.loading_txt);
		tips= resources.getStringArray(R.array.loading_tips);
		backupAdPackages = resources.getStringArray(R.array.loading_backupad_packages);
        backupAdPackagesSamsung = resources.getStringArray(R.array.loading_backupad_packages_samsung);
		
		dotsChangeTimeMs = resources.getInteger(R.integer.loadingScreen_DotsChangeTimeInMs);
		maxDisplayTimeMs = resources.getInteger(R.integer.loadingScreen_MaxTimeToDiplayLoading); 		
		minDisplayTimeMs = resources.getInteger(R.integer.loadingScreen_MinTimeToDiplayLoading);
		
		loadingText = (TextView)findViewById(R.id.txt_loading);
		tipText = (TextView)findViewById(R.id.txt_tip);
		
		// nextTipIndex rotates through the tips across launches, so each visit shows the next tip.
		tipText.setText(tips[nextTipIndex(this, tips.length)]);
		
		// Without an interstitial, the backup ad appears after the minimum display time. Otherwise
		// the timeout bounds how long the interstitial may take, and startTimeMillis opens the
		// minimum-time window.
		if(adsDisabled) {
		    // No Ads being displayed, go to backup ad
		    scheduleBackupAd(minDisplayTimeMs);
        } else {
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimeoutTask(), maxDisplayTimeMs);

            startTimeMillis = System.currentTimeMillis();
        }
		
		adPending = true;
	}

	@Override
    protected void onDestroy() {
        // Cancels the remaining timers so no task fires into a destroyed activity; the loading
        // text timer is already cancelled in onStop.
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        if (backupAdTimer != null)
            backupAdTimer.cancel();
        if (minDisplayTimer != null)
            minDisplayTimer.cancel();
        if(interstitial != null) {
            interstitial.destroy();
        }
        super.onDestroy();
    }
	
	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
		// do nothing
	}
	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		startMenu();
	}
	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		// Cancelling the timeout keeps it from racing with the path chosen here.
		if(timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		// Example: with a 3000 ms minimum and a failure after 1200 ms, the backup ad is scheduled
		// 1800 ms later. Past the minimum while paused, nothing happens here; the pendingMenu flag
		// set in onPause sends the user to the menu on resume.
		long t = System.currentTimeMillis() - startTimeMillis;
		
		if(t < minDisplayTimeMs) {
			// Show backup ad
    		scheduleBackupAd(minDisplayTimeMs - t);
		} else if(resumed) {
			showBackupAdOrInterstitial();
		}	
	}
	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
	    // A backup ad already on screen wins; a late interstitial is not shown over it.
	    if(backupAdShown) {
	        return;
	    }

		// A load callback without a ready ad is handled as a failure, so the backup timing rules
		// apply.
		if(this.interstitial.isReady()) {
		    if(timeoutTimer != null) {
		        timeoutTimer.cancel();
		    }

		    long t = System.currentTimeMillis() - startTimeMillis;
	    	// Showing waits until minDisplayTimeMs has passed. For example, an ad ready after 500
	    	// ms with a 2000 ms minimum waits 1500 ms more, and InterstitialReadyTask checks
	    	// readiness again then.
	    	if(t < minDisplayTimeMs)
	    	{
	    		minDisplayTimer = new Timer();
	    		minDisplayTimer.schedule(new InterstitialReadyTask(), minDisplayTimeMs - t);
	    	} else {
	    	    if(resumed) {
	    	        showInterstitial();
	    	    }
	    	}
		}
		else {
			onInterstitialFailed(interstitial, MoPubErrorCode.UNSPECIFIED);
		}
	}
	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
	}
	@Override
	protected void onPause() {
		resumed = false;
		// Both show methods clear adPending, so a pause after an ad is up leaves pendingMenu
		// unset. A pause during the wait abandons it in favour of the menu.
		if(adPending) {
			pendingMenu = true;
			adPending = false;
		}
		
		super.onPause();
		MoPub.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MoPub.onResume(this);
		
		resumed = true;
		if(pendingMenu) {
			startMenu();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
		// A fresh Timer is made on each start because a cancelled Timer cannot be scheduled again.
		// The text first changes after one period, then every period.
		loadingTextTimer = new Timer();
		loadingTextTimer.schedule(new LoadingTextTask(), dotsChangeTimeMs, dotsChangeTimeMs);
	}

	@Override
	protected void onStop() {
		if(loadingTextTimer != null) {
			loadingTextTimer.cancel();
		}
		
		super.onStop();

		MoPub.onStop(this);
	}
	
    private void scheduleBackupAd(long delay) {
        // Cancels any earlier backup timer so only one backup task is pending; the delay is in
        // milliseconds.
        if(backupAdTimer != null) {
            backupAdTimer.cancel();
        }
        backupAdTimer = new Timer();

        backupAdTimer.schedule(new BackupAdTask(), delay);
    }

	class InterstitialReadyTask extends TimerTask
	{
		/**
		 * TimerTasks run on the Timer's own thread, so each one hops to the UI thread before
		 * touching views or the interstitial; when not resumed, they do nothing.
		 */
		@Override
		public void run() {
			if(resumed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Readiness is checked again because it may have changed during the wait;
						// otherwise the backup path is taken.
						if(interstitial != null && interstitial.isReady()) {
							showInterstitial();
						} else {
							showBackupAdOrInterstitial();
						}
					}
				});
			}
		}
	}

	class TimeoutTask extends  TimerTask
	{
		@Override
		public void run() {
			if(resumed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showBackupAdOrInterstitial();
					}
				});
			}
		}
	}

    class BackupAdTask extends TimerTask {

        @Override
        public void run() {
            if (resumed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBackupAdOrInterstitial();
                    }
                });
            }
        }

    }

	class LoadingTextTask extends TimerTask {
		/**
		 * Starts at -1 so the first tick shows the first loading text; the index wraps to 0 after
		 * the last entry.
		 */
		private int textIndex = -1;
		
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					textIndex+=1;
					if (textIndex > loadingTexts.length - 1)
						textIndex = 0;
					loadingText.setText(loadingTexts[textIndex]);
				}
			});
		}
	}
	/**
	 * Initializes the SDK with the banner ad unit id, only when it is not initialized yet. The
	 * listener runs the interstitial load that onCreate deferred; loadPending stays false when ads
	 * are disabled, so the listener does not load then.
	 */
	private void initMoPub() {
		loadPending = false;
    	if(!MoPub.isSdkInitialized())
    	{
    		
			MoPub.initializeSdk(this, new SdkConfiguration.Builder(
					getString(R.string.mopub_banner_phone_id)).build(), new SdkInitializationListener() {

				@Override
				public void onInitializationFinished() {
					if(loadPending) {
						loadPending = false;
						interstitial.load();
					}
				}
			});
        }
    }
	
    /**
     * Called from the timers and callbacks: shows a ready interstitial, otherwise the backup ad.
     * The backupAdShown guard makes the backup branch run at most once.
     */
    private void showBackupAdOrInterstitial() {
        // Ad-free status is checked again because it may change during the wait.
        if (AdFreeCheck.isAdFree(this)) {
            startMenu();
            return;
        }

        if (backupAdShown) {
            return;
        }

        if (interstitial != null && interstitial.isReady()) {
            showInterstitial();
        } else {
            backupAdShown = true;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // Starts at the stored rotation index, then skips packages that are already installed.
            backupAdIndex = prefs.getInt("loading.backupadindex", 0);

            // j allows at most length - 1 advances, so each package is tested once; if all are
            // installed, the loop stops on the last one tried. Example: three packages, stored
            // index 1, package 1 installed and package 2 not, gives index 2.
            int j = backupAdPackages.length - 1;
            while (AdUtils2.isAppInstalled(backupAdPackages[backupAdIndex], this) && j > 0) {
                backupAdIndex++;
                if (backupAdIndex > backupAdPackages.length - 1)
                    backupAdIndex = 0;
                j--;
            }

            ImageView backupAdImage = (ImageView) backUpView.findViewById(R.id.iv_backup_ad);
            // The drawable is found by name: the prefix string resource followed by the index.
            int resID = resources.getIdentifier(resources.getString(R.string.loadingScreen_backupad_res_prefix) + this.backupAdIndex, "drawable", getPackageName());
            backupAdImage.setImageResource(resID);

            ImageView closeBtn = (ImageView) findViewById(R.id.image_closebutton);

            Rect drawableBounds = AdUtils2.getDrawableBounds(this, resID);
            positionCloseButton(backupAdImage, closeBtn, drawableBounds);

            // Stores the index after the one shown, wrapping to 0, so the next visit starts with
            // the next package. With three packages, showing index 2 stores 0.
            SharedPreferences.Editor editor = prefs.edit();
            int nextBackupAd = backupAdIndex + 1;
            if (nextBackupAd > backupAdPackages.length - 1) {
                nextBackupAd = 0;
            }
            editor.putInt("loading.backupadindex", nextBackupAd);
            editor.commit();

            backUpView.setVisibility(View.VISIBLE);
        }

        adPending = false;
    }

	private void showInterstitial() {
	    if (AdFreeCheck.isAdFree(this)) {
            startMenu();
            return;
        }

		interstitial.show();
		adPending = false;
	}
    private void startMenu() {
		// NEW_TASK with CLEAR_TASK removes this activity from the task as the menu starts. The
		// remove-ads extra is forwarded only when this activity's launch intent carried it.
		Intent menuIntent = new Intent(this, MenuActivity.class);
		menuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("just4funmobile.removeadsdialog")) {
			menuIntent.putExtra("just4funmobile.removeadsdialog", true);
		}
		startActivity(menuIntent);
	}
    /**
     * Positions the close button over the ad images
     */
    private void positionCloseButton(ImageView adImage, ImageView closeBtn, Rect drawableBounds) {
        // Works out where the drawable is actually drawn inside the ImageView, taking it as scaled
        // uniformly and centered. It then centers the button on the fraction of that area stored
        // for this backup ad in closeButtonPositions.
        int left = adImage.getLeft();
        int top = adImage.getTop();
        int width = imageBounds[2];
        int height = imageBounds[3];

        if (adImage.getDrawable() != null) {
            Bitmap bitmap = ((BitmapDrawable)adImage.getDrawable()).getBitmap();
            if (bitmap != null) {
                width = adImage.getWidth();
                height = adImage.getHeight();
            }
        }

        // imageBounds caches the last size, and the placement is recomputed only when width or
        // height changes. The MIN_VALUE start makes the first size read from the view always
        // count.
        if (imageBounds[2] != width || imageBounds[3] != height) {
            imageBounds[0] = left;
            imageBounds[1] = top;
            imageBounds[2] = width;
            imageBounds[3] = height;

            // Per-axis scale of view over drawable; the smaller is the uniform scale, and the gap
            // left on the other axis is split evenly. Example: view 1000x800, drawable 500x500
            // gives 2.0 and 1.6, so height bound, w = 800, xOffset = 100.
            final float boundedWidth = (float) imageBounds[2] / (float) drawableBounds.width();
            final float boundedHeight = (float) imageBounds[3] / (float) drawableBounds.height();

            float w = width;
            float h = height;

            float xOffset = 0;
            float yOffset = 0;

            if (boundedWidth < boundedHeight) {
                // Image is width bound
                h = drawableBounds.height() * boundedWidth;
                yOffset = (imageBounds[3] - h) / 2f;
            }
            else if (boundedWidth > boundedHeight) {
                // Image is height bound
                w = drawableBounds.width() * boundedHeight;
                xOffset = (imageBounds[2] - w) / 2f;
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) closeBtn.getLayoutParams();
            // Subtracting half the button size centers it on the target point. With w = 800, a 0.9
            // fraction and a 60 px button, leftMargin = 100 + left + 720 - 30.
            params.leftMargin = (int)xOffset + imageBounds[0]
                    + (int)(w * HouseAds_InterstitialActivity.closeButtonPositions[backupAdIndex][0]) - params.width / 2;
            params.topMargin = (int)yOffset + imageBounds[1]
                    + (int)(h * HouseAds_InterstitialActivity.closeButtonPositions[backupAdIndex][1]) - params.height / 2;

            // Make sure its not off-screen
            if (params.leftMargin - params.width > ((View) closeBtn.getParent()).getWidth()) {
                params.leftMargin = ((View) closeBtn.getParent()).getWidth() - params.width;
            }
            if (params.leftMargin < 0) {
                params.leftMargin = 0;
            }
            if (params.topMargin - params.height > ((View) closeBtn.getParent()).getHeight()) {
                params.topMargin = ((View) closeBtn.getParent()).getHeight() - params.height;
            }
            if (params.topMargin < 0) {
                params.topMargin = 0;
            }
            closeBtn.setLayoutParams(params);
        }
    }
 /**
  * Returns the stored tip index and stores the next one, wrapping at length; with length 3, a
  * stored 2 returns 2 and stores 0. The counter is kept in a named shared preferences file, so it
  * persists across activities and launches.
  */
 public static final int nextTipIndex(Context context, int length) {
        SharedPreferences prefs = context.getSharedPreferences("virtualbeer.shared.name", Context.MODE_PRIVATE);

        int counter = prefs.getInt("virtualbeer.tip.counter", 0);
        int newCounter = counter + 1;
        if (newCounter > length - 1) {
            newCounter = 0;
        }

        // Save
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("virtualbeer.tip.counter", newCounter);
        editor.commit();

        return counter;
    }


}

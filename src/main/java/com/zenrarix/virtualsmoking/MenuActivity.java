/*
 * Runs the main menu. It loads SimulatorSettings from the "SHARED_CIGARRTTE" preferences, slides
 * its six buttons into view, and routes taps to the smoking screen, the settings, the
 * instructions, and the social and more-apps links. Each onResume reloads the settings, then shows
 * either the instructions on first run or, when the intent carries the remove-ads extra, the
 * remove-ads dialog at most once an hour. The start button goes through prepareNewCigarette, which
 * may show the reused RateDialog before MainActivity. The resumed flag is shared by the animation
 * listeners and IconShakeThread, which posts a random icon shake to the main-thread handler every
 * five seconds.
 */
package com.zenrarix.virtualsmoking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.zenrarix.virtualsmoking.ads.AdUtils;
import com.zenrarix.virtualsmoking.ads.AppLinks;
import com.zenrarix.virtualsmoking.billing.AdFreeCheck;
import com.zenrarix.virtualsmoking.billing.PurchaseListener;

import java.util.Random;

public class MenuActivity extends Activity implements PurchaseListener {
    // Variables
    private SimulatorSettings settings;
    Resources resources;
    /**
     * Created on the first showRateDialog call and reused after that.
     */
    RateDialog rateDialog;

    // Layout elements
    private LinearLayout startButton;
    private LinearLayout infoButton;
    private LinearLayout facebookButton;
    private LinearLayout twitterButton;
    private LinearLayout settingsButton;
    private LinearLayout moreAppsButton;

    /**
     * Each animation object is shared by three buttons, so one listener reveals all three
     * together.
     */
    private Animation slideInAnimation, slideOutAnimation;

    /*
     * Lifecycle
     */
    private          boolean  resumed;
    /**
     * Loop flag of IconShakeThread; onDestroy clears it to end the loop.
     */
    private          boolean  running   = true;
    /**
     * Created with the activity on the main thread, so runnables posted from IconShakeThread run
     * on the UI thread.
     */
    Handler  handler   = new Handler();
    IconShakeThread shakeThread;
    /**
     * View ids of the four other-app icons, passed to AdUtils.showOtherApps in onResume and picked
     * from at random by IconShakeThread.
     */
    private final int[] iconIds = {
            R.id.otherapps_1,
            R.id.otherapps_2,
            R.id.otherapps_3,
            R.id.otherapps_4
    };
    /**
     * Set to this in onCreate and read by the runnable that IconShakeThread posts.
     */
    MenuActivity activity;

    /*
     * Ads
     */
    AppLinks appLinks;

    /**
     * Tries the intent from AppLinks.getFacebookIntent first. If no installed activity can handle
     * it, the page URL opens in a browser instead. Only ActivityNotFoundException is caught here.
     */
    public void onButtonFacebook(View view) {
        // Open the Facebook page
        String facebookUrl = resources.getString(R.string.facebook_www);
        String facebookPageID = resources.getString(R.string.facebook_pageID);
        try {
            startActivity(AppLinks.getFacebookIntent(getPackageManager(), facebookUrl, facebookPageID));
        } catch (ActivityNotFoundException e) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
            startActivity(browserIntent);
        }
    }

    public void onButtonInstructions(View view) {
        showInstructions();
    }

    public void onButtonMoreApps(View view) {
        appLinks.showMoreApps(this, "Just4Fun");
    }

    public void onButtonSettings(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void onButtonTwitter(View view) {
        AppLinks.openTwitter(this);
    }

    /*
     * Lifecycle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.mainview_main_menu);
        resources = getResources();

        // Init Billing
        AdFreeCheck adFreeCheck = AdFreeCheck.getInstance(this);
        adFreeCheck.setListener(this);
        adFreeCheck.init();

        appLinks = AppLinks.getInstance(this);

        // Init Ads
        AppLinks.init(this);

        // Init settings
        settings = new SimulatorSettings(getResources());
        // Starts from the constructor defaults; load keeps them when the stored settings version
        // does not match.
        settings.load(getSharedPreferences("SHARED_CIGARRTTE", Context.MODE_PRIVATE), getResources());

        // Init layout elements
        startButton = (LinearLayout) findViewById(R.id.button_start);
        settingsButton = (LinearLayout) findViewById(R.id.button_settings);
        infoButton = (LinearLayout) findViewById(R.id.button_info);
        facebookButton = (LinearLayout) findViewById(R.id.button_facebook);
        twitterButton = (LinearLayout) findViewById(R.id.button_twitter);
        moreAppsButton = (LinearLayout) findViewById(R.id.button_moreapps);

        // Animations
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slidein);
        // Each button set waits 500 ms, then slides for 700 ms.
        slideInAnimation.setStartOffset(500);
        slideInAnimation.setDuration(700);
        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                DebugLog.log("animation ended");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Buttons are revealed only while the activity is resumed. A button whose
                // animation starts while paused stays INVISIBLE until the next resume runs the
                // animation again.
                if (resumed) {
                    DebugLog.log("animation started. visable");
                    startButton.setVisibility(View.VISIBLE);
                    infoButton.setVisibility(View.VISIBLE);
                    twitterButton.setVisibility(View.VISIBLE);
                } else {
                    buttonsAnimated = false;
                }
            }
        });
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slideout);
        slideOutAnimation.setStartOffset(500);
        slideOutAnimation.setDuration(700);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                DebugLog.log("animation ended");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Same rule as the slide-in listener, applied to the other three buttons.
                if (resumed) {
                    DebugLog.log("animation started. visable");
                    settingsButton.setVisibility(View.VISIBLE);
                    facebookButton.setVisibility(View.VISIBLE);
                    moreAppsButton.setVisibility(View.VISIBLE);
                } else {
                    buttonsAnimated = false;
                }
            }
        });

        appLinks = AppLinks.getInstance(this);
        // All buttons start hidden and appear only when their animation starts while the activity
        // is resumed.
        startButton.setVisibility(View.INVISIBLE);
        settingsButton.setVisibility(View.INVISIBLE);
        infoButton.setVisibility(View.INVISIBLE);
        facebookButton.setVisibility(View.INVISIBLE);
        twitterButton.setVisibility(View.INVISIBLE);
        moreAppsButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the remove-ads dialog for id 0, requested from onResume through showDialog(0);
        // any other id returns null.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        switch (id) {
            case 0: {
                // A null prize selects the message without a price in buildRemoveAdsMessage.
                String prize = AdFreeCheck.getStoredPrize(this);

                // Set the title and text
                builder.setTitle(R.string.removeads_title);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(buildRemoveAdsMessage(prize));

                // Remove ads button
                builder.setPositiveButton(R.string.removeads_possitive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(MenuActivity.this, SettingsActivity.class);
                        // SettingsActivity looks for this key in onCreate and starts the
                        // remove-ads purchase at once.
                        intent.putExtra("just4funmobile.removeadsdialog", true);
                        MenuActivity.this.startActivity(intent);
                    }
                });

                // Cancel button
                builder.setNegativeButton(R.string.removeads_negative, null);

                AlertDialog dialog = builder.create();
                return dialog;
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This version check matches the one in onResume that starts the thread. The interrupt
        // wakes the thread from its sleep, so it sees the cleared running flag without waiting out
        // the five seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            running = false;
            if (shakeThread != null) {
                shakeThread.interrupt();
                shakeThread = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, the animation listeners do not reveal buttons and the shake runnable does
        // nothing.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // Load settings
        settings.load(getSharedPreferences("SHARED_CIGARRTTE", Context.MODE_PRIVATE), getResources());

        // Init Ads
        AdUtils.showOtherApps(this, iconIds);
        AdUtils.updateAds(this);

        Bundle bundle = getIntent().getExtras();
        // On first run the instructions are shown and the cleared flag is saved at once, so they
        // appear only once. On that resume the remove-ads dialog is skipped because of the else.
        if (settings.firstTimeRun) {
            settings.firstTimeRun = false;
            SharedPreferences.Editor settingsEditor = this.getSharedPreferences("SHARED_CIGARRTTE", Context.MODE_PRIVATE).edit();
            settings.save(settingsEditor);
            showInstructions();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && (System.currentTimeMillis() - loadAdsRemoveTime(this)) > 3600000L &&
                bundle != null &&
                !AdFreeCheck.isAdsRemoved(this) &&
                bundle.containsKey("just4funmobile.removeadsdialog")) {
            // Removing the extra keeps later resumes of this same intent from showing the dialog
            // again. The saved time then blocks it for 3600000 ms, one hour. loadAdsRemoveTime
            // returns 0 when nothing is saved, so the first check always passes the time test.
            getIntent().removeExtra("just4funmobile.removeadsdialog");
            saveAdsRemoveTime(this);
            showDialog(0);
        }

        // Runs once per activity instance, unless it started while paused; buttonsAnimated guards it.
        animateButtonsIn();
        // One shake thread per instance; a resume after a pause keeps the thread that is already
        // running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (shakeThread == null) {
                shakeThread = new IconShakeThread();
                shakeThread.start();
            }
        }
    }

    /*
     * Misc
     */
    public void prepareNewCigarette(View view) {
        // appRatedTime -1 means the start button was never pressed. Trace: the first press turns
        // -1 into 0, saves it and opens MainActivity. The second press sees now - 0 > 1200000 ms,
        // stamps the current time and shows the rate dialog instead. Declining calls this method
        // again, which now finds under 20 minutes passed and opens MainActivity. The prompt
        // returns only after 20 more minutes, until appRated is set. The view argument is unused
        // and may be null.
        long appRatedTime = settings.appRatedTime;
        if (!settings.appRated && appRatedTime != -1 && (System.currentTimeMillis() - appRatedTime) > 1200000) {
            settings.appRatedTime = System.currentTimeMillis();
            SharedPreferences.Editor settingsEditor = getSharedPreferences("SHARED_CIGARRTTE", Context.MODE_PRIVATE).edit();
            settings.save(settingsEditor);
            showRateDialog();
        } else {
            if (appRatedTime == -1) {
                settings.appRatedTime = 0;
                SharedPreferences.Editor settingsEditor = getSharedPreferences("SHARED_CIGARRTTE", Context.MODE_PRIVATE).edit();
                settings.save(settingsEditor);
            }
            Intent cigaretteActivityIntent = new Intent(this, MainActivity.class);
            this.startActivity(cigaretteActivityIntent);
        }
    }

    /**
     * The with-price resource is a format string that takes the price as its one argument.
     */
    private String buildRemoveAdsMessage(String prize) {
        String removeAdsMsg;
        if (prize == null) {
            removeAdsMsg = resources.getString(R.string.removeads_msg_without_prize);
        } else {
            removeAdsMsg = String.format(resources.getString(R.string.removeads_msg_with_prize), prize);
        }
        return removeAdsMsg;
    }

    private void showInstructions() {
        // The negative button opens a web URL; if no app can view it, the click does nothing.
        new AlertDialog.Builder(MenuActivity.this).setMessage(R.string.informations_msg).setTitle(R.string.instructions).setIcon(R.mipmap.ic_launcher_round).setNegativeButton(R.string.video, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent openVideoUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=kib5PKaLUSU"));
                    startActivity(openVideoUrl);
                } catch (ActivityNotFoundException e) {

                }
            }
        }).setPositiveButton(R.string.ok, null).create().show();
    }

    /**
     * Reset only when the animation started while paused, so the buttons animate on the first
     * resume of this instance and again after such a pause.
     */
    boolean buttonsAnimated = false;

    /**
     * Hides all six buttons again before starting them, so they stay invisible through the 500 ms
     * start offset until the listeners reveal them.
     */
    private void animateButtonsIn() {
        if (buttonsAnimated == false) {
            startButton.setVisibility(View.INVISIBLE);
            settingsButton.setVisibility(View.INVISIBLE);
            infoButton.setVisibility(View.INVISIBLE);
            facebookButton.setVisibility(View.INVISIBLE);
            twitterButton.setVisibility(View.INVISIBLE);
            moreAppsButton.setVisibility(View.INVISIBLE);

            startButton.startAnimation(slideInAnimation);
            infoButton.startAnimation(slideInAnimation);
            twitterButton.startAnimation(slideInAnimation);

            settingsButton.startAnimation(slideOutAnimation);
            facebookButton.startAnimation(slideOutAnimation);
            moreAppsButton.startAnimation(slideOutAnimation);

            buttonsAnimated = true;
        }

    }

    public void showRateDialog() {
        // Built once. RateDialog reads its texts and listeners only in its own onCreate, so they
        // must be set before the first show.
        if (rateDialog == null) {
            rateDialog = new RateDialog(this);

            rateDialog.setPositiveButton(getString(R.string.dialog_on_run_button_positive), new View.OnClickListener() {
                public void onClick(View v) {
                    settings.appRated = true;
                    SharedPreferences.Editor settingsEditor = getSharedPreferences("SHARED_CIGARRTTE", Context.MODE_PRIVATE).edit();
                    settings.save(settingsEditor);
                    // Marking the app rated stops further prompts from prepareNewCigarette. This
                    // button does not go on to MainActivity.
                    appLinks.openApp(MenuActivity.this, AdUtils.getAppLink(302), AdUtils.getAppWebLink(302));
                }
            });
            rateDialog.setNegativeButton(getString(R.string.dialog_on_run_button_negative), new View.OnClickListener() {
                public void onClick(View v) {
                    // Declining retries the start press. appRatedTime was just stamped, so this
                    // call goes straight to MainActivity.
                    prepareNewCigarette(null);
                }
            });
            String storeName = StoreInfo.getStoreName();
            // The message resource takes the app name and the store name as its two format
            // arguments.
            rateDialog.setMessage(resources.getString(
                    R.string.dialog_on_run_message,
                    resources.getString(R.string.app_name),
                    storeName));
        }
        rateDialog.show();
    }

    /**
     * Every 5000 ms, posts a runnable to the main-thread handler that shakes one random other-app
     * icon, but only while the activity is resumed and that icon is visible. Every exception is
     * caught, including the InterruptedException from onDestroy, so the loop then rechecks
     * running.
     */
    public class IconShakeThread extends Thread {
        @Override
        public void run() {
            running = true;
            while (running) {
                try {
                    Thread.sleep(5000);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (resumed) {
                                // nextInt(4) gives an index from 0 to 3 into iconIds.
                                int index = new Random().nextInt(iconIds.length);
                                View icon = MenuActivity.this.activity.findViewById(iconIds[index]);
                                // Null or non-visible icons are skipped.
                                if (icon != null && icon.getVisibility() == View.VISIBLE) {
                                    icon.startAnimation(AnimationUtils.loadAnimation(MenuActivity.this, R.anim.icon_shake));
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns 0 when no time was saved, which makes the one-hour check in onResume pass.
     */
    public static final long loadAdsRemoveTime(Context context) {
        return context.getSharedPreferences("just4funmobile.virtualcola.shared", Context.MODE_PRIVATE).getLong("just4funmobile.virtualcola.lastTimeAdsRemove", 0);
    }

    /**
     * commit writes synchronously, so the new time is stored before the dialog is shown.
     */
    public static final void saveAdsRemoveTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences("just4funmobile.virtualcola.shared", Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putLong("just4funmobile.virtualcola.lastTimeAdsRemove", System.currentTimeMillis());
        settingsEditor.commit();
    }

    /**
     * The menu takes no action on billing events. It reads the remove-ads state through
     * AdFreeCheck.isAdsRemoved when it needs it.
     */
    @Override
    public void onAdsRemoved() {

    }

    @Override
    public void onPrizeUpdate(String prize) {

    }

    @Override
    public void onBillingStateChanged() {

    }

    @Override
    public void onRemoveAdsEnabled() {

    }

    @Override
    public void onBillingReady() {

    }

    @Override
    public void onRemoveAdsDisabled() {

    }

    @Override
    public void onConsentNeeded() {

    }
}

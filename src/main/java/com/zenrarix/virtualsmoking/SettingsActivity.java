/*
 * Edits the sound, blow-detection and noise-level settings and saves them to the
 * "SHARED_CIGARRTTE" preferences on Done or Back. It also hosts the remove-ads purchase and
 * consent-reset buttons. onCreate loads SimulatorSettings into the controls, converts noiseLevel
 * to a seek-bar position, and registers the activity with AdFreeCheck. Billing callbacks that
 * arrive while the activity is not resumed set static pending flags, which onResume then applies.
 * Turning blow detection on asks for the microphone permission; a denial brings up a dialog that
 * either asks again or turns blow detection off.
 */
package com.zenrarix.virtualsmoking;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenrarix.virtualsmoking.ads.AdUtils;
import com.zenrarix.virtualsmoking.billing.AdFreeCheck;
import com.zenrarix.virtualsmoking.billing.PurchaseListener;
import com.zenrarix.virtualsmoking.gdpr.GDPRCheckActivity;

public class SettingsActivity extends Activity implements PurchaseListener {
    /**
     * Static, so a deferred change outlives the instance that received the callback and is applied
     * by the next onResume of any SettingsActivity.
     */
    static boolean  removeAdsHidePending;
    static boolean  consentHidePending;
    static boolean  prizePending;
    /**
     * True between onResume and onPause; callbacks check it to choose between changing the views
     * now and deferring.
     */
    boolean resumed;

    Button removeAdsButton;
    private Button consentButton;
    private SimulatorSettings settings;
    private Resources resources;
    private SeekBar noiseSeekBar;
    private CheckBox soundCheckBox;
    private CheckBox blowCheckBox;
    AlertDialog permissionDialog;

    private AdFreeCheck billing;

    /**
     * Returns false only when the permission is already granted on API 23 or later. Otherwise it
     * returns true, after sending a request with code 333 on those versions. Below API 23 no
     * runtime request is made. The answer arrives in onRequestPermissionsResult.
     */
    private boolean requestRecordPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    333
            );
            return true;
        }
        return true;
    }

    private void saveSettings() {
        // Maps the seek bar to a level as base + progress * range / max, in integer math. Say base
        // is 20, range 60 and max 100: progress 50 gives 20 + 3000 / 100 = 50.
        settings.noiseLevel = resources.getInteger(R.integer.noise_detection_level_percent_base) +
                (noiseSeekBar.getProgress() * resources.getInteger(R.integer.noise_detection_level_percent_range) / noiseSeekBar.getMax());
        // The checkbox shows sound as enabled while the setting stores muted, hence the negation.
        settings.soundMuted = !soundCheckBox.isChecked();
        settings.blowEnabled = blowCheckBox.isChecked();
        SharedPreferences.Editor settingsEditor = getSharedPreferences("SHARED_CIGARRTTE", Context.MODE_PRIVATE).edit();
        settings.save(settingsEditor);
    }

    @Override
    public void onRemoveAdsDisabled() {
        // Hides the button now when resumed; otherwise it defers to onResume through the static
        // flag.
        if (resumed) {
            removeAdsButton.setVisibility(View.GONE);
        } else {
            removeAdsHidePending = true;
        }
    }

    @Override
    public void onConsentNeeded() {
        removeAdsButton.setVisibility(View.VISIBLE);
        if(GDPRCheckActivity.isConsentRequired(this)){
            consentButton.setVisibility(View.VISIBLE);
        }
    }

    public void showPermissionDialog() {
        // Built once and reused. The isShowing check stops a second denial from stacking another
        // copy.
        if (permissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.permission_title);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(R.string.permission_msg);

            // Ask for the permission again
            builder.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    requestRecordPermission();
                }
            });
            builder.setNegativeButton(R.string.permission_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Giving up turns blow detection off in the UI only. The stored settings
                    // change only when saveSettings runs on Done or Back.
                    blowCheckBox.setChecked(false);
                    noiseSeekBar.setEnabled(false);
                }
            });

            permissionDialog = builder.create();
        }
        if (!permissionDialog.isShowing())
            permissionDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back and Done are the only paths here that save changes; leaving any other way does not
        // store them.
        saveSettings();
        super.onBackPressed();
    }


    public void onButtonDone(View view) {
        saveSettings();
        finish();
    }

    public void onClickRemoveAds(View view) {
        // When billing is not available, the tap does nothing.
        if (billing.isBillingAvailable()) {
            billing.purchase("com.just4funmobile.virtualcigarette.purchase.removeads");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        setContentView(R.layout.commonview_settings);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        noiseSeekBar = (SeekBar) findViewById(R.id.bubbles_count_seekBar);
        soundCheckBox = (CheckBox) findViewById(R.id.soundenabled_checkBox);
        blowCheckBox = (CheckBox) findViewById(R.id.blow_checkBox);

        if (settings == null) {
            settings = new SimulatorSettings(resources);
        }
        settings.load(getSharedPreferences("SHARED_CIGARRTTE", Context.MODE_PRIVATE), getResources());
        soundCheckBox.setChecked(!settings.soundMuted);
        blowCheckBox.setChecked(settings.blowEnabled);
        // The seek bar follows the checkbox. Checking it asks for the microphone permission, and a
        // denial is handled in onRequestPermissionsResult.
        blowCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                noiseSeekBar.setEnabled(checkBox.isChecked());
                if (checkBox.isChecked()) {
                    requestRecordPermission();
                }
            }
        });
        if (!settings.blowEnabled) {
            noiseSeekBar.setEnabled(false);
        }
        int max = noiseSeekBar.getMax();
        // Inverse of saveSettings. Say base is 20, range 60 and max 100: noiseLevel 50 gives 100 *
        // 30 / 60 = 50. Results outside 0..max are clamped, so a noiseLevel below base gives a
        // negative value that becomes 0.
        int progress = (((max * (settings.noiseLevel - resources.getInteger(R.integer.noise_detection_level_percent_base))) / resources
                .getInteger(R.integer.noise_detection_level_percent_range)));
        if (progress < 0) {
            progress = 0;
        } else if (progress > max) {
            progress = max;
        }
        noiseSeekBar.setProgress(progress);

        // Other
        removeAdsButton = (Button) findViewById(R.id.button_removeAds);
        consentButton = (Button) findViewById(R.id.button_consent);

        // Billing
        billing = AdFreeCheck.getInstance(this);
        billing.setListener(this);
        billing.init();
        // A price that is already known goes through onPrizeUpdate. resumed is still false in
        // onCreate, so that call sets prizePending and onResume writes the button text.
        final String prize = billing.getPrize();
        if (prize != null) {
            onPrizeUpdate(prize);
        }

        // Same API 16 cutoff as the menu's remove-ads dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || AdFreeCheck.isAdsRemoved(this)) {
            removeAdsButton.setVisibility(View.GONE);
        }
        if (GDPRCheckActivity.isConsentRequired(this) && !AdFreeCheck.isAdsRemoved(this)) {
            consentButton.setVisibility(View.VISIBLE);
            consentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After consent is reset, the app restarts from its launch intent.
                    // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing instance of
                    // the launch activity.
                    GDPRCheckActivity.resetConsent(SettingsActivity.this);
                    Context context = getBaseContext();
                    Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    finish();
                    startActivity(i);
                }
            });
        }

        Bundle bundle = getIntent().getExtras();
        // The menu's remove-ads dialog sets this extra, so arriving from that dialog starts the
        // purchase at once.
        if (bundle != null && bundle.containsKey("just4funmobile.removeadsdialog")) {
            onClickRemoveAds(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 333:
                boolean permissionGiven = true;
                // Any denied entry counts as a refusal. An empty result array, as when the request
                // is interrupted, leaves permissionGiven true and shows nothing.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        permissionGiven = false;
                        break;
                    }
                }
                if (!permissionGiven) {
                    showPermissionDialog();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        AdUtils.showOtherApps(this, new int[]{R.id.settings_othergames_button_0, R.id.settings_othergames_button_1, R.id.settings_othergames_button_2, R.id.settings_othergames_button_3, R.id.settings_othergames_button_4, R.id.settings_othergames_button_5,
                R.id.settings_othergames_button_6, R.id.settings_othergames_button_7});
        AdUtils.updateAds(this);

        // Applies the view changes that billing callbacks deferred while the activity was not
        // resumed.
        if (removeAdsHidePending) {
            removeAdsHidePending = false;
            removeAdsButton.setVisibility(View.GONE);
        }

        if (consentHidePending) {
            consentHidePending = false;
            consentButton.setVisibility(View.GONE);
        }

        if (prizePending) {
            prizePending = false;
            // Reads the price again from billing rather than keeping a deferred value.
            setRemoveAdsText(billing.getPrize());
        }
    }

    @Override
    public void onAdsRemoved() {
        // Hides both buttons right away, even when the activity is not resumed.
        removeAdsButton.setVisibility(View.GONE);
        consentButton.setVisibility(View.GONE);
    }

    /**
     * Unlike onAdsRemoved, this defers the hiding while the activity is paused.
     */
    @Override
    public void onBillingStateChanged() {
        if (resumed) {
            removeAdsButton.setVisibility(View.GONE);
            consentButton.setVisibility(View.GONE);
        } else {
            removeAdsHidePending = true;
            consentHidePending = true;
        }
    }

    @Override
    public void onRemoveAdsEnabled() {
        removeAdsButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPrizeUpdate(String prize) {
        DebugLog.log("[Billing] MainMenu.onPrizeUpdate(" + prize + ")");
        // A null price is ignored, and the button keeps its current text.
        if (prize != null) {
            if (resumed) {
                setRemoveAdsText(prize);
            } else {
                prizePending = true;
            }
        }
    }

    private void setRemoveAdsText(String prize) {
        removeAdsButton.setText(String.format(getResources().getString(R.string.removeads_title_withprize), prize));
        DebugLog.log("[Billing] Button txt was changed to: " + removeAdsButton.getText());
    }

    @Override
    public void onBillingReady() {

    }
}

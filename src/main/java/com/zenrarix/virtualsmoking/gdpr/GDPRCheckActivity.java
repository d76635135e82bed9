package com.zenrarix.virtualsmoking.gdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.zenrarix.virtualsmoking.LoadingActivity;
import com.zenrarix.virtualsmoking.R;
import com.zenrarix.virtualsmoking.billing.AdFreeCheck;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's start: asks the user's ad consent where the GDPR applies and no answer is stored,
 * then goes on to the loading screen. Also holds the stored answer, and whether the GDPR applies.
 */
public class GDPRCheckActivity extends Activity {
    private static final String PREFS = "gdpr.consent";
    private static final String KEY_RESPONSE = "gdpr.consent.response";

    /** The EEA and the UK. */
    private static final List<String> GDPR_COUNTRIES = Arrays.asList(
            "at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie",
            "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se",
            "is", "li", "no", "gb");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isConsentRequired(this) || getConsentResponse(this) != -1 || AdFreeCheck.isAdsRemoved(this)) {
            startLoading();
            return;
        }
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 0 agrees to ads; 1 refuses them, which LoadingActivity reads as ads off.
                getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putInt(KEY_RESPONSE, which == DialogInterface.BUTTON_POSITIVE ? 0 : 1).commit();
                startLoading();
            }
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_msg)
                .setPositiveButton(R.string.consent_agree, answer)
                .setNegativeButton(R.string.consent_refuse, answer)
                .setCancelable(false)
                .show();
    }

    private void startLoading() {
        startActivity(new Intent(this, LoadingActivity.class));
        finish();
    }

    /**
     * The stored consent answer, -1 when none is stored. 1 turns the ads off.
     */
    public static int getConsentResponse(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_RESPONSE, -1);
    }

    public static void resetConsent(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_RESPONSE).commit();
    }

    /**
     * Whether the device's country, the SIM's or else the locale's, lies in the EEA or the UK.
     */
    public static boolean isConsentRequired(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony != null ? telephony.getSimCountryIso() : null;
        if (country == null || country.isEmpty()) {
            country = context.getResources().getConfiguration().locale.getCountry();
        }
        return GDPR_COUNTRIES.contains(country.toLowerCase(Locale.US));
    }
}

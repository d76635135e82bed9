package com.zenrarix.virtualsmoking.gdpr;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The user's ad consent under the GDPR: the stored answer, and whether the GDPR applies.
 */
public class GDPRCheckActivity {
    private static final String PREFS = "gdpr.consent";
    private static final String KEY_RESPONSE = "gdpr.consent.response";

    /** The EEA and the UK. */
    private static final List<String> GDPR_COUNTRIES = Arrays.asList(
            "at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie",
            "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se",
            "is", "li", "no", "gb");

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

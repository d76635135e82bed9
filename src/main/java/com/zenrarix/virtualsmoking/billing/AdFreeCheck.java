/*
 * Tracks whether the remove-ads product is owned and sells it through BillingService, passing each
 * billing result to one PurchaseListener. init connects, and onConnected then reports
 * availability, records an owned product or else the price, and asks for consent where the GDPR
 * applies. onPurchaseFinished records a paid purchase. The ad-free flag and the last price live in
 * SharedPreferences, which the static readers use without any connection.
 */
package com.zenrarix.virtualsmoking.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.vending.billing.BillingService;
import com.zenrarix.virtualsmoking.gdpr.GDPRCheckActivity;

/**
 * Whether the remove-ads product was bought, and its purchase through the store's billing. The
 * answer is remembered in SharedPreferences, so every screen and the next launch know it.
 */
public class AdFreeCheck implements BillingService.Listener {
    static final String REMOVE_ADS = "com.just4funmobile.virtualcigarette.purchase.removeads";
    private static final String PREFS = "billing.adfree";
    private static final String KEY_AD_FREE = "billing.adfree.removed";
    private static final String KEY_PRIZE = "billing.adfree.prize";

    private static AdFreeCheck instance;
    private final Context context;
    private final BillingService store;
    private PurchaseListener listener;
    private boolean billingAvailable;
    private String prize;

    private AdFreeCheck(Context context) {
        this.context = context;
        store = BillingService.getInstance(context);
    }

    /** One for each running app. */
    public static AdFreeCheck getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new instance is made whenever the application context differs from the held one, which
        // drops the previous listener and price.
        if (instance == null || instance.context != app) {
            instance = new AdFreeCheck(app);
        }
        return instance;
    }

    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }

    /** Connects to the store's billing; the listener hears the answer. */
    public void init() {
        // setListener must be called first, since onConnected calls the listener with no null
        // check.
        store.connect(this);
    }

    public boolean isBillingAvailable() {
        return billingAvailable;
    }

    /** The remove-ads price once the store gave it, else null. */
    public String getPrize() {
        return prize;
    }

    public void purchase(String productId) {
        store.purchase(productId, this);
    }

    public static boolean isAdFree(Context context) {
        return prefs(context).getBoolean(KEY_AD_FREE, false);
    }

    public static boolean isAdsRemoved(Context context) {
        return isAdFree(context);
    }

    /** The last price seen, else null. */
    public static String getStoredPrize(Context context) {
        return prefs(context).getString(KEY_PRIZE, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void onConnected(boolean available) {
        billingAvailable = available;
        if (!available) {
            listener.onRemoveAdsDisabled();
            return;
        }
        listener.onBillingReady();
        // An owned product is written to the flag, and onBillingStateChanged fires only when the
        // stored flag was still false. The return skips the price and consent steps.
        if (store.isOwned(REMOVE_ADS)) {
            if (!isAdFree(context)) {
                // commit writes before it returns, so isAdFree answers true at once.
                prefs(context).edit().putBoolean(KEY_AD_FREE, true).commit();
                listener.onBillingStateChanged();
            }
            return;
        }
        listener.onRemoveAdsEnabled();
        String price = store.getPrice(REMOVE_ADS);
        // A null price leaves both the field and the stored price as they were.
        if (price != null) {
            prize = price;
            prefs(context).edit().putString(KEY_PRIZE, price).commit();
            listener.onPrizeUpdate(price);
        }
        if (GDPRCheckActivity.isConsentRequired(context)) {
            listener.onConsentNeeded();
        }
    }

    @Override
    public void onPurchaseFinished(String productId, boolean paid) {
        // Unpaid results and other products change nothing, and the listener hears nothing.
        if (paid && REMOVE_ADS.equals(productId)) {
            prefs(context).edit().putBoolean(KEY_AD_FREE, true).commit();
            listener.onAdsRemoved();
        }
    }
}

package com.zenrarix.virtualsmoking.billing;

/**
 * Billing events of AdFreeCheck, on the main thread.
 */
public interface PurchaseListener {
    /** Connected to the store's billing. */
    void onBillingReady();

    /** Connected, and the remove-ads product is not owned. */
    void onRemoveAdsEnabled();

    /** The store's billing is unavailable. */
    void onRemoveAdsDisabled();

    /** The store gave the remove-ads price. */
    void onPrizeUpdate(String prize);

    /** A purchase of the remove-ads product completed. */
    void onAdsRemoved();

    /** The store reports the product owned, which the stored state did not know. */
    void onBillingStateChanged();

    /** Ads stay on where the GDPR asks for consent. */
    void onConsentNeeded();
}

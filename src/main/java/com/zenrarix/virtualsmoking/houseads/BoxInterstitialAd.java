/*
 * Wraps one MoPubInterstitial for an ad unit and passes each call straight through, so callers
 * deal only with this class and its Listener.
 */
package com.zenrarix.virtualsmoking.houseads;

import android.app.Activity;

import com.mopub.mobileads.MoPubInterstitial;

/**
 * The box screen's interstitial, shown before the cigarette screen.
 */
public class BoxInterstitialAd {

    /** The interstitial's callbacks, handed on as they come. */
    public interface Listener extends MoPubInterstitial.InterstitialAdListener {
    }

    private final MoPubInterstitial interstitial;

    public BoxInterstitialAd(Activity activity, String adUnitId) {
        interstitial = new MoPubInterstitial(activity, adUnitId);
    }

    /**
     * The listener is handed to the interstitial itself, so its callbacks come from MoPub
     * directly, with nothing here in between.
     */
    public void setListener(Listener listener) {
        interstitial.setInterstitialAdListener(listener);
    }

    public boolean isReady() {
        return interstitial.isReady();
    }

    public void load() {
        interstitial.load();
    }

    public void show() {
        interstitial.show();
    }

    public void destroy() {
        interstitial.destroy();
    }
}

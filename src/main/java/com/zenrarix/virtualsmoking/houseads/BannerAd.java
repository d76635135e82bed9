package com.zenrarix.virtualsmoking.houseads;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mopub.mobileads.MoPubView;

/**
 * The box screen's banner. It places itself at the bottom of the activity's content.
 */
public class BannerAd extends MoPubView {

    public BannerAd(Activity activity) {
        super(activity);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void load() {
        loadAd();
    }
}

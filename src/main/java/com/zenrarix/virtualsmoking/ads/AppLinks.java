package com.zenrarix.virtualsmoking.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenrarix.virtualsmoking.R;

/**
 * Opens the maker's pages: social pages, the store's pages of its apps, and of the publisher.
 */
public class AppLinks {
    private static AppLinks instance;

    public static AppLinks getInstance(Context context) {
        if (instance == null) {
            instance = new AppLinks();
        }
        return instance;
    }

    /** Makes the links ready before the first tap on a screen. */
    public static void init(Activity activity) {
        getInstance(activity);
    }

    /** The page in the Facebook app where that app is installed, else the web page. */
    public static Intent getFacebookIntent(PackageManager packageManager, String url, String pageId) {
        try {
            packageManager.getPackageInfo("com.facebook.katana", 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
        } catch (PackageManager.NameNotFoundException e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
    }

    public static void openTwitter(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.twitter_www))));
    }

    /** The store's page of that publisher. */
    public void showMoreApps(Activity activity, String publisher) {
        openApp(activity, "market://search?q=pub:" + publisher,
                "https://play.google.com/store/search?q=pub:" + publisher);
    }

    /** The store link, or the web link where nothing handles it. */
    public void openApp(Activity activity, String appLink, String webLink) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)));
        }
    }
}

package com.zenrarix.virtualsmoking.ads;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.zenrarix.virtualsmoking.R;
import com.zenrarix.virtualsmoking.util.AdUtils2;

/**
 * The maker's apps: their store links, and their icons on the menu and settings screens.
 */
public class AdUtils {
    /** This app. */
    private static final int THIS_APP = 302;
    /** The maker's apps by id; but this app, placeholders for those loading_backupad_packages lists. */
    private static final int[] APP_IDS = {THIS_APP, 303, 304, 305};
    private static final String[] APP_PACKAGES = {
            "com.zenrarix.virtualsmoking",
            "com.zenrarix.placeholder.app1",
            "com.zenrarix.placeholder.app2",
            "com.zenrarix.placeholder.app3"};
    private static final int[] APP_ICONS = {R.mipmap.ic_launcher, R.drawable.loading_backupad_0,
            R.drawable.loading_backupad_1, R.drawable.loading_backupad_2};

    /** The views that showOtherApps was last given. */
    private static int[] otherAppViewIds;

    public static String storeLink(String packageName) {
        return "market://details?id=" + packageName;
    }

    public static String webLink(String packageName) {
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    public static String getAppLink(int appId) {
        return storeLink(APP_PACKAGES[indexOf(appId)]);
    }

    public static String getAppWebLink(int appId) {
        return webLink(APP_PACKAGES[indexOf(appId)]);
    }

    private static int indexOf(int appId) {
        for (int i = 0; i < APP_IDS.length; i++) {
            if (APP_IDS[i] == appId) return i;
        }
        throw new IllegalArgumentException("Unknown app " + appId);
    }

    /**
     * Each of these views shows one of the maker's other apps: an icon whose click opens its store
     * page. Apps already installed are left out, and spare views hidden.
     */
    public static void showOtherApps(Activity activity, int[] viewIds) {
        otherAppViewIds = viewIds;
        updateAds(activity);
    }

    /** Brings the icons that showOtherApps set up to date, as apps may have been installed since. */
    public static void updateAds(final Activity activity) {
        int view = 0;
        for (int i = 0; i < APP_IDS.length && view < otherAppViewIds.length; i++) {
            if (APP_IDS[i] == THIS_APP || AdUtils2.isAppInstalled(APP_PACKAGES[i], activity)) {
                continue;
            }
            ImageView icon = (ImageView) activity.findViewById(otherAppViewIds[view++]);
            final int appId = APP_IDS[i];
            icon.setImageResource(APP_ICONS[i]);
            icon.setVisibility(View.VISIBLE);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLinks.getInstance(activity).openApp(activity, getAppLink(appId), getAppWebLink(appId));
                }
            });
        }
        for (; view < otherAppViewIds.length; view++) {
            activity.findViewById(otherAppViewIds[view]).setVisibility(View.GONE);
        }
    }
}

package com.zenrarix.virtualsmoking.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenrarix.virtualsmoking.StoreInfo;
import com.zenrarix.virtualsmoking.ads.AdUtils;
import com.zenrarix.virtualsmoking.ads.AppLinks;

/**
 * Device checks for the ads, and the store page of a promoted app.
 */
public class AdUtils2 {
    private static final AdUtils2 instance = new AdUtils2();

    public static AdUtils2 getInstance(Context context) {
        return instance;
    }

    /** 600 and more is a tablet. */
    public static int getScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    /** An ad can load only with a network connection up. */
    public static boolean canShowAds(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The drawable's own size. */
    public static Rect getDrawableBounds(Context context, int resId) {
        Drawable drawable = context.getResources().getDrawable(resId);
        return new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    /** Opens the app's page in the store that StoreInfo names; samsungPackage is its id there. */
    public void openStore(Activity activity, String packageName, String samsungPackage) {
        String appLink = StoreInfo.getStoreName().startsWith("Samsung")
                ? "samsungapps://ProductDetail/" + samsungPackage
                : AdUtils.storeLink(packageName);
        AppLinks.getInstance(activity).openApp(activity, appLink, AdUtils.webLink(packageName));
    }
}

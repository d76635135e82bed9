package com.android.vending.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the store's billing service, which no registry here serves. It answers unpaid: it
 * connects, reports no product owned and no price, and a purchase ends without payment. Only a
 * test's own call to setPrice or setPurchasesPaid gives it a price or lets a purchase through.
 * Answers come later on the main thread, as the store's do.
 */
public class BillingService {

    public interface Listener {
        void onConnected(boolean available);

        void onPurchaseFinished(String productId, boolean paid);
    }

    private static BillingService instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<String> owned = new HashSet<String>();
    private String price;
    private boolean purchasesPaid;

    private BillingService(Context context) {
        this.context = context;
    }

    /** One service for each running app. */
    public static BillingService getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BillingService(app);
        }
        return instance;
    }

    public void connect(final Listener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected(true);
            }
        });
    }

    public boolean isOwned(String productId) {
        return owned.contains(productId);
    }

    public String getPrice(String productId) {
        return price;
    }

    public void purchase(final String productId, final Listener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (purchasesPaid) {
                    owned.add(productId);
                }
                listener.onPurchaseFinished(productId, purchasesPaid);
            }
        });
    }

    /** For tests: the price the store then reports. */
    public void setPrice(String price) {
        this.price = price;
    }

    /** For tests: whether a purchase is then paid. */
    public void setPurchasesPaid(boolean paid) {
        this.purchasesPaid = paid;
    }
}

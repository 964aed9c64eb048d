/*
 * Stand-in for the in-app billing v3 helper util (com.android.vending.billing.util, the
 * TrivialDrive-style IabHelper that talks to Google Play's IInAppBillingService). Only the members
 * the app calls. There is no Play store here: setup succeeds, every queried sku is listed as a
 * subscription, and the user owns nothing (unpaid). Only tests put owned purchases into the store,
 * through addOwnedPurchase. Listeners are called on the main thread, as the real helper does.
 */
package com.android.vending.billing.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final String TAG = "IabHelper";

    private static final List<Purchase> sOwnedPurchases = new ArrayList<Purchase>();

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private boolean mSetupDone;

    /**
     * The key is ignored here; the real helper keeps it to verify purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
    }

    /** Test use only: the store reports this purchase as owned from now on. */
    public static void addOwnedPurchase(Purchase purchase) {
        synchronized (sOwnedPurchases) {
            sOwnedPurchases.add(purchase);
        }
    }

    /** Test use only: the store owns nothing again. */
    public static void clearOwnedPurchases() {
        synchronized (sOwnedPurchases) {
            sOwnedPurchases.clear();
        }
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup for " + mContext.getPackageName());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSetupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IabResult result;
                final Inventory inventory;
                // Before setup this stub reports BILLING_UNAVAILABLE to the listener, where the
                // real helper throws IllegalStateException.
                if (!mSetupDone) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IAB helper is not set up.");
                    inventory = null;
                } else {
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                    inventory = queryInventory(querySkuDetails, moreSkus);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }, "iab-query-inventory").start();
    }

    private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
        Inventory inventory = new Inventory();
        synchronized (sOwnedPurchases) {
            for (Purchase purchase : sOwnedPurchases) {
                inventory.addPurchase(purchase);
            }
        }
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                inventory.addSkuDetails(new SkuDetails(sku));
            }
        }
        logDebug("Inventory: " + (moreSkus == null ? 0 : moreSkus.size()) + " skus queried");
        return inventory;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }
}

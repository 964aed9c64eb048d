/*
 * Stand-in for the in-app billing v3 helper util (com.android.vending.billing.util, the
 * TrivialDrive-style IabHelper that talks to Google Play's IInAppBillingService). Only the members
 * the app calls. The store's listing of one product.
 */
package com.android.vending.billing.util;

public class SkuDetails {

    private final String mSku;

    public SkuDetails(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}

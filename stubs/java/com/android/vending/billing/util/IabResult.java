/*
 * Stand-in for the in-app billing v3 helper util (com.android.vending.billing.util, the
 * TrivialDrive-style IabHelper that talks to Google Play's IInAppBillingService). Only the members
 * the app calls. The outcome of a billing call: a Play response code and a message.
 */
package com.android.vending.billing.util;

public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}

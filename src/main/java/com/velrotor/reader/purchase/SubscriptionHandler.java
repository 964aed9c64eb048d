package com.velrotor.reader.purchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.billing.utilities.PurchaseState;
import com.velrotor.reader.model.content.Product;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The subscription handler is responsible for the initial handling of subscriptions.
 * Upon completion of the registration process the onRegistrationFinished listener will be informed
 * which receives true if an existing subscription was saved to the server, and false if none was
 * found or an error has occurred.
 *
 */
public class SubscriptionHandler {

    /**
     * The tag for the log.
     */
    private static final String TAG = SubscriptionHandler.class.getSimpleName();

    /**
     * The Iab helper.
     */
    private IabHelper mHelper;

    /**
     * The current provisional.
     */
    private Provisional mProvisional;

    /**
     * The listener for registration event.
     */
    private OnRegistrationFinishedListener mRegistrationFinishedListener;

    /**
     * Listener that's called when we finish querying the items we own.
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            L.v(TAG, "Query inventory finished.");

            // The helper is cleared nowhere here, but a null helper still ends the registration as
            // unsuccessful so the listener is always told.
            if (mHelper == null) {
                finish();
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                finish();
                return;
            }

            L.v(TAG, "Query inventory was successful.");

            // No finish() call follows this, because registerOwnedSubscriptions reports the result
            // itself, either directly or after the server call.
            registerOwnedSubscriptions(inventory);
        }
    };

    /**
     * Starts the registration of owned subscriptions through the Google Play store.
     * Note that the skus in the provisional is typically configured in the config
     * files but the actual availability is controlled using the Google Play store.
     * Only skus that has been configured as subscriptions in the Google Play store
     * and which the owner is authorized for will be returned in the on query inventory
     * callback.
     * @param provisional The current provisional.
     * @param listener The registration finished listener.
     */
    public void registerOwnedSubscriptions(Provisional provisional, OnRegistrationFinishedListener listener) {

        mProvisional = provisional;
        mRegistrationFinishedListener = listener;

        // Create the helper, passing it our context and the public key to verify signatures with.
        L.d(TAG, "Creating IAB helper.");
        // The helper verifies purchase signatures against this public key string, so it must match
        // the key of the app in the Play store.
        mHelper = new IabHelper(Application.getAppContext(), Application.getAppContext().getString(R.string.base64_encoded_public_key));

        // Enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(Application.getAppContext().getResources().getBoolean(R.bool.log_level_verbose));

        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        L.d(TAG, "Starting setup.");
        // Setup runs asynchronously; the listener is only called from the callbacks, never from
        // this method.
        mHelper.startSetup(getSetupFinishedListener());
    }

    /**
     * Called following inventory setup.
     * @return Returns an inventory finished listener.
     */
    protected IabHelper.OnIabSetupFinishedListener getSetupFinishedListener() {

        return new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                L.d(TAG, "Setup finished.");

                if (mHelper == null) {
                    finish();
                    return;
                }

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    L.e(TAG, "Problem setting up in-app billing: " + result);
                    finish();
                    return;
                }

                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                ArrayList<String> skuList = new ArrayList<String> ();
                // Products stay null when no provisional was given, and this leads to an empty sku
                // list and an unsuccessful finish.
                List<Product> products = null;
                if (mProvisional != null) {
                    products = mProvisional.getProducts();
                }
                if (products != null && products.size() > 0) {
                    for (int i=0; i < products.size(); i++) {
                        skuList.add(products.get(i).getProductId());
                    }
                }

                // Querying with an empty list is skipped, and the listener receives false straight
                // away.
                if (skuList.size() > 0) {
                    L.d(TAG, "Setup successful. Querying inventory.");
                    // Passing true also requests the sku details, which registerOwnedSubscriptions
                    // needs to match owned purchases to products.
                    mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
                } else {
                    finish();
                }
            }
        };
    }

    /**
     * Informs the listener that no purchases were found in the Google Play store
     * or that an error has occurred.
     */
    private void finish() {
        // Every failure path comes through here, and it always reports false.
        if (mRegistrationFinishedListener != null) {
            mRegistrationFinishedListener.onRegistrationFinished(false);
        }
    }

    /**
     * Called when the list of owned items has been retrieved from Google Play store.
     * This is where we find out which of the subscriptions (and hence which registered
     * skus) the owner is authorized for.
     * @param inventory The inventory.
     */
    private void registerOwnedSubscriptions(Inventory inventory) {
        boolean foundSubscription = false;
        List<Product> products = null;
        if (mProvisional != null) {
            products = mProvisional.getProducts();
        }
        if (products != null && products.size() > 0) {
            for (int i=0; i < products.size(); i++) {
                // Skus that the store does not know or return have no details and are skipped.
                SkuDetails skuDetails = inventory.getSkuDetails(products.get(i).getProductId());
                if (skuDetails != null && skuDetails.getSku() != null) {
                    Purchase purchase = inventory.getPurchase(skuDetails.getSku());
                    // Only items of type "subs" count, so owned one-time products are never
                    // registered here.
                    if (purchase != null && "subs".equals(purchase.getItemType())) {
                        L.d(TAG, "Owned subscription: " + purchase.getOriginalJson());
                        foundSubscription = true;
                        // Each owned subscription starts its own server call, and each one calls
                        // the listener, so the listener can be called once per subscription.
                        savePurchase(purchase);
                    }
                }
            }
        }
        // The listener receives false only when no subscription matched; otherwise the server
        // calls report the result.
        if (!foundSubscription) {
            // No subscriptions
            L.d(TAG, "No subscriptions found to register");
            finish();
        }
    }

    /**
     * Saves the purchase.
     * @param purchase The purchase object for which to enable the order in the server.
     */
    protected void savePurchase(Purchase purchase) {

        // Get the unique id and the google account email
        SharedPreferences prefs = Application.getAppContext().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
        // This is null when no unique id has been stored, and it is then passed to the URL as it
        // stands.
        String uniqueId = prefs.getString("preference_unique_id", null);
        List<String> emails = User.getGoogleAccountEmails();
        // The first Google account email is used; without one, the unique id is used in its place.
        String email = emails.size() > 0 ? emails.get(0) : uniqueId;

        // Get the purchase state name
        String payload = getPayload(purchase);
        String orderId = purchase.getOrderId();
        String productId = purchase.getSku();
        // This throws if the store reports a state that PurchaseState has no value for.
        PurchaseState purchaseState = PurchaseState.valueOf(purchase.getPurchaseState());
        String purchaseStateName = purchaseState.getName();
        // Concatenating with an empty string turns the purchase time in millis into a decimal
        // string for the URL.
        String purchaseTime = "" + purchase.getPurchaseTime();

        // Register purchase with the web-app server
        String orderURL = Application.getAppContext().getString(R.string.url_update_order, orderId, productId,
                purchaseStateName, purchaseTime, payload, uniqueId, Uri.encode(email));

        // Only the email is URI-encoded here; the payload was already URL-encoded by getPayload,
        // and the other values go in as they are.
        executeUpdatePurchaseTask(orderURL, purchase);
    }

    /**
     * The update purchase task is called after a successful purchase to ensure that the server knows about the purchase.
     * @param orderURL The server URL to be used in order to ensure that the server handles the purchases.
     * @param purchase The actual Purchase object to be processed.
     */
    protected void executeUpdatePurchaseTask(final String orderURL, final Purchase purchase) {
        AsyncTask <Void, Void, Boolean> updateOrderTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return callUpdateOrderUrl(orderURL);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // A null result from the task would throw when unboxed here; callUpdateOrderUrl
                // only ever returns true or false.
                if (success) {
                    L.d(TAG, "Subscription saved to server!");
                }
                if (mRegistrationFinishedListener != null) {
                    mRegistrationFinishedListener.onRegistrationFinished(success);
                }
            }
        };
        // The thread pool executor lets several purchase updates run in parallel instead of
        // running one after another on the serial executor.
        updateOrderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Calls the url to update the provisional on the server.
     * @param orderURL The URL for the purchase order.
     * @return true if the server accepted the order, false in case of errors.
     */
    protected Boolean callUpdateOrderUrl(String orderURL) {
        L.d(TAG, "callUpdateOrderUrl with url " + orderURL);
        OkHttpClient client = OkHttpClientFactory.getInstance();
        // noCache forces a fresh request to the server so that a cached response cannot report the
        // order as already handled.
        Request request = new Request.Builder()
                .cacheControl(new CacheControl.Builder()
                        .noCache()
                        .build())
                .url(orderURL)
                .build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                // A non-2xx reply is thrown so it is logged by the IOException handler and ends as
                // false.
                throw new IOException("Unexpected code " + response);
            } else {
                JSONObject updateOrderResponse = new JSONObject(response.body().string());
                L.d(TAG, "Order update response: " + updateOrderResponse);
                // The server accepts the order only when the reply has a quantity and no error
                // field.
                if (!updateOrderResponse.has("error") && updateOrderResponse.has("quantity")) {
                    return true;
                }
                L.e(TAG, "Error from update order " + updateOrderResponse.optString("error"));
            }
        } catch (IOException e) {
            L.e(TAG, "IOException: " + e.getMessage(), e);
        } catch (JSONException e) {
            L.e(TAG, "JSONException: " + e.getMessage(), e);
        } finally {
            // The response is closed on every path, including early returns and exceptions.
            Utils.closeResponse(response);
        }
        return false;
    }

    /**
     * Get the payload (developer specific data) that was present in the purchase.
     * @param purchase - Purchase object used to fetch developer payload (if available)
     * @return String with payload (or null)
     */
    private String getPayload(Purchase purchase) {
        String payload = null;
        if (purchase.getDeveloperPayload() != null) {
            try {
                // The payload is URL-encoded so it can be placed in the order URL as a query
                // value; with no payload the result is null.
                payload = URLEncoder.encode(purchase.getDeveloperPayload(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported by Java, so this exception is not expected in
                // practice.
                throw new IllegalArgumentException("Error with encoding", e);
            }
        }
        return payload;
    }

    /**
     * Called when we are finished with the registration of any existing subscriptions.
     */
    public interface OnRegistrationFinishedListener {
        /**
         * Called when registration has been completed.
         * @param registeredSubscriptions True if an existing subscription was saved to the server, false if none was found or an error has occurred.
         */
        public void onRegistrationFinished(boolean registeredSubscriptions);
    }
}

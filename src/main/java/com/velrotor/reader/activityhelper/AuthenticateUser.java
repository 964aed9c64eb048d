/*
 * Authenticates the user against the backend on a background thread and hands the result to a
 * callback on the main thread. doInBackground settles customer and catalog, taking both from the
 * first stored provisional when they are missing, calls Authenticate.authenticate and, after a
 * failure, looks up the provisional that matches. onPostExecute records whether the credentials
 * worked and starts a template package update when the response names a source. It then either
 * reports, or registers the provisional's owned subscriptions and starts a second AuthenticateUser
 * with the flag cleared. That second task sends forcenew and always reports, so the chain runs at
 * most twice.
 */
package com.velrotor.reader.activityhelper;

import android.content.Context;
import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.purchase.SubscriptionHandler;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.network.UpdateTemplatePackageTask;

import java.io.IOException;
import java.util.List;

public class AuthenticateUser extends AsyncTask<Void, Void, AuthenticateResponse> {

    private static final String TAG = AuthenticateUser.class.getSimpleName();

    private final  String mEmail;
    private final  String mPassword;
    private final  String mSubscriptionNumber;
    private final  String mVoucher;
    private final  AuthenticateUserResponse mAuthenticateUserCallback;

    /**
     * Not final because doInBackground may replace customer and catalog with the provisional's
     * values, and the retry reuses whatever they end up as.
     */
    private String mCustomer;
    private int mCatalog;
    private Provisional mProvisional;

    //When authentication fails and a provisional is known, its owned subscriptions are registered first and the
    //authentication is retried afterwards. This flag makes sure the retry only happens once.
    private boolean mRegisterOwnedSubscriptions;

    public AuthenticateUser(String customer, int catalog, String email, String password, String subscriptionNumber, String voucher, AuthenticateUserResponse authenticateUserCallback) {
        L.d(TAG, "AuthenticateUser for " + customer + "/" + catalog);

        mCustomer = customer;
        mCatalog = catalog;
        mEmail = email;
        mPassword = password;
        mSubscriptionNumber = subscriptionNumber;
        mVoucher = voucher;
        mRegisterOwnedSubscriptions = true;
        mAuthenticateUserCallback = authenticateUserCallback;
    }

    @Override
    protected AuthenticateResponse doInBackground(Void... params) {
        // Clearing the flag first means a failed or unfinished attempt never leaves an earlier
        // success standing; onPostExecute sets it again from the result.
        User.setCredentialsBeenUsedWithSuccess(false);

        AuthenticateResponse authenticateResponse;
        try {
            // A catalog below 1 counts as unset, so customer "abc" with catalog 0 makes both
            // values come from the provisional at index 0.
            if((mCustomer == null) || (mCatalog < 1)) {
                //Without customer and catalog, take them from the first available provisional instead.
                List<Provisional> provisionalList = Provisional.getProvisionals();

                // With no provisionals stored, the values stay unset and the else branch below
                // returns an error response without calling the network.
                if(!provisionalList.isEmpty()) {
                    mProvisional = provisionalList.get(0);

                    mCustomer = mProvisional.getCustomer();
                    mCatalog = mProvisional.getCatalog();
                }
            }

            if ((mCustomer != null) && (mCatalog > 0)) {
                String entitlementString = "";

                //The retry after registering owned subscriptions forces a new authentication.
                if(!mRegisterOwnedSubscriptions) {
                    entitlementString = "&forcenew=true";
                }

                authenticateResponse = Authenticate.authenticate(mCustomer, mCatalog, mEmail, mPassword, mSubscriptionNumber, mVoucher, entitlementString, Screen.getScreenSize().getName());

                // A null response is treated like a failure and falls through to the provisional
                // lookup.
                if ((authenticateResponse != null) && authenticateResponse.isSuccessful()) {
                    return authenticateResponse;
                }

                //A provisional is already known, so there is no need to look one up
                if(mProvisional != null) {
                    // Returning here keeps the provisional chosen above, so onPostExecute can
                    // register its subscriptions and retry.
                    return authenticateResponse;
                }

                // The match must be exact on both customer and catalog; without one, mProvisional
                // stays null and onPostExecute reports the failure directly.
                List<Provisional> provisionalList = Provisional.getProvisionals();

                if (!provisionalList.isEmpty()) {
                    for (Provisional provisional : provisionalList) {
                        if (provisional.getCustomer().equals(mCustomer) && (provisional.getCatalog() == mCatalog)) {
                            mProvisional = provisional;
                            break;
                        }
                    }
                }
            } else {
                Context context = Application.getAppContext();
                String errorMessage = context.getString(R.string.error_parsing_xml_data);
                // Builds a failed response from the parsing-error string, with no network call,
                // when neither the arguments nor a provisional supplied a customer and catalog.
                authenticateResponse = new AuthenticateResponse(context, errorMessage, errorMessage, "Customer or catalog was empty");
                return authenticateResponse;
            }
        } catch (IOException e) {
            // Only IOException is turned into a response, using the network error text; any other
            // exception is not caught here.
            L.e(TAG, "IOException from auth: " + e.getMessage(), e);
            String errorMessage = Application.getAppContext().getString(R.string.network_error);
            authenticateResponse = new AuthenticateResponse(Application.getAppContext(), errorMessage, errorMessage, null);
        }

        // Can still be null when authenticate returned null and no provisional was found, so
        // callbacks must handle a null response.
        return authenticateResponse;
    }

    @Override
    protected void onPostExecute(AuthenticateResponse authenticateResponse) {
        // A null response counts as a failure.
        User.setCredentialsBeenUsedWithSuccess(authenticateResponse != null && authenticateResponse.isSuccessful());
        // Running on the thread-pool executor lets the package update run alongside other
        // AsyncTasks instead of queuing behind them on the default serial executor.
        if (authenticateResponse != null && authenticateResponse.isSuccessful() && authenticateResponse.getSource() != null) {
            // The kiosk's customer and folder own the package; the task keeps one of the same or a newer generation
            new UpdateTemplatePackageTask(StringHelper.getCustomerPrefix(), StringHelper.getFolderId(), authenticateResponse.getGeneration(),
                    authenticateResponse.getSource(), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if(mAuthenticateUserCallback != null) {
            // Success, or a failure on the retry (flag false), is reported directly. A first
            // failure with a known provisional goes to registration; without one it is reported.
            // With no callback nothing is reported and no retry starts.
            if (((authenticateResponse != null) && authenticateResponse.isSuccessful()) || !mRegisterOwnedSubscriptions) {
                L.d(TAG, "AuthenticateUser responding " + ((authenticateResponse != null) ? authenticateResponse.isSuccessful() : null));
                mAuthenticateUserCallback.onResponse(authenticateResponse);
            } else if(mProvisional != null) {
                //Try to register this as an owned subscription in the background before retrying to authenticate
                registerOwnedSubscriptions(mProvisional, authenticateResponse);
            } else {
                L.d(TAG, "AuthenticateUser responding " + ((authenticateResponse != null) ? authenticateResponse.isSuccessful() : null));
                mAuthenticateUserCallback.onResponse(authenticateResponse);
            }
        }
    }

    /**
     * Called from onPostExecute only once the callback is known to be non-null. If registration
     * succeeds, a retry runs with the possibly resolved customer and catalog and with the
     * subscription number and voucher read again from User, which can differ from the ones first
     * passed in. If it fails, the original failed response is reported.
     */
    protected void registerOwnedSubscriptions(Provisional provisional, final AuthenticateResponse authenticateResponse) {
        new SubscriptionHandler().registerOwnedSubscriptions(provisional, new SubscriptionHandler.OnRegistrationFinishedListener() {
            @Override
            public void onRegistrationFinished(boolean didRegister) {
                if(didRegister) {
                    AuthenticateUser authenticateUser = new AuthenticateUser(mCustomer, mCatalog, mEmail, mPassword, User.getSubscriptionNumber(), User.getVoucher(), mAuthenticateUserCallback);
                    authenticateUser.setRegisterOwnedSubscriptions(false);
                    authenticateUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    L.d(TAG, "AuthenticateUser responding " + ((authenticateResponse != null) ? authenticateResponse.isSuccessful() : null));
                    mAuthenticateUserCallback.onResponse(authenticateResponse);
                }
            }
        });
    }

    /**
     * Setting this to false before execute marks the task as the retry: it adds forcenew to the
     * request and makes onPostExecute report the outcome whatever it is.
     */
    public void setRegisterOwnedSubscriptions(boolean registerOwnedSubscriptions) {
        mRegisterOwnedSubscriptions = registerOwnedSubscriptions;
    }

    /**
     * Called once per chain on the main thread, with the final response, which may be null.
     */
    public interface AuthenticateUserResponse {
        void onResponse(AuthenticateResponse authenticateResponse);
    }
}

/*
 * Runs a user validation off the main thread and reports the outcome back on it. doInBackground
 * first clears the shared success flag on User. When the use_validate_user resource is false it
 * returns a fixed succeeding response without asking any provider. Otherwise it URI-encodes the
 * four inputs and passes them to the provider obtained from ValidateFactory. onPostExecute gives a
 * non-null response to the optional callback first, and then shows a toast if access was granted.
 */
package com.velrotor.reader.activityhelper;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;

public class ValidateUser extends AsyncTask<Void, Void, ValidationResponse> {
    private static final String TAG = ValidateUser.class.getSimpleName();

    /**
     * Callback invoked from onPostExecute, so it runs on the main thread after the background work
     * has finished.
     */
    public interface ValidateUserResponse {
        public void onResponse(ValidationResponse response);
    }

    private final String mEmail;
    private final String mPassword;
    private final String mSubscriptionNumber;
    private final String mVoucher;
    private final ValidateUserResponse mResponseCallback;

    public ValidateUser(final String email, final String password, final String subscriptionNumber, final String voucher, final ValidateUserResponse responseCallback) {
        mEmail = email;
        mPassword = password;
        mSubscriptionNumber = subscriptionNumber;
        mVoucher = voucher;
        mResponseCallback = responseCallback;
    }

    @Override
    protected ValidationResponse doInBackground(final Void... parameters) {
        // Reset the success flag before validating
        User.setCredentialsBeenUsedWithSuccess(false);

        // By pass call
        if (!Application.getAppContext().getResources().getBoolean(R.bool.use_validate_user)) {
            // Returned before any encoding or provider lookup, so the callback still receives a
            // successful result.
            return new ValidationResponse(true, "", "");
        }

        final String email = Uri.encode(mEmail);
        final String password = Uri.encode(mPassword);
        final String subscriptionNumber = Uri.encode(mSubscriptionNumber);
        final String voucherCode = Uri.encode(mVoucher);

        // The factory chooses the provider at call time, on the background thread.
        final ValidationProvider validationProvider = ValidateFactory.getValidationProvider();
        final ValidationResponse validationResponse = validationProvider.validateUser(email, password, subscriptionNumber, voucherCode);
        L.d(TAG, "Validation response: " + validationResponse);
        return validationResponse;
    }

    @Override
    protected void onPostExecute(final ValidationResponse validationResponse) {
        // Only a null provider result lands here; the bypass never produces one. A null result
        // skips both the callback and the toast.
        if (validationResponse != null) {
            // The callback is optional and fires before the toast, whether or not validation
            // succeeded.
            if (mResponseCallback != null) {
                mResponseCallback.onResponse(validationResponse);
            }

            boolean accessGranted = validationResponse.isValidationSucceded();

            final StringBuilder numberAndUser = new StringBuilder(validationResponse.getMessage());
            final String loginSuccessful = Application.getAppContext().getResources().getString(R.string.login_successful);
            // If the app is configured to display then show a successful message
            if (accessGranted) {
                // A non-empty login_successful resource takes precedence with a short toast. Only
                // when it is empty does the server message show, for longer. If both are empty, no
                // toast appears.
                if (loginSuccessful.length() > 0) {
                    Toast.makeText(Application.getAppContext(), loginSuccessful, Toast.LENGTH_SHORT).show();
                } else if (numberAndUser.length() > 0) {
                    Toast.makeText(Application.getAppContext(), numberAndUser.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}

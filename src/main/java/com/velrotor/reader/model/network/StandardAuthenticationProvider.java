/*
 * Signs a reader in by sending their credentials to an authentication url and parsing the reply
 * into an AuthenticateResponse. It also supplies the login and buy screens, and clears the stored
 * credentials on logout. authenticate reads the app version and a stored unique id, and has
 * composeExtra build an optional trailing url part. It then fills the url template and POSTs the
 * e-mail address and password as form fields through the shared OkHttp client. A reply without a
 * success code closes its body and becomes an IOException, which is logged and rethrown.
 */
package com.velrotor.reader.model.network;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.ui.BuyFragment;
import com.velrotor.reader.ui.LoginFragment;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.MissingFormatArgumentException;

public class StandardAuthenticationProvider implements AuthenticationProvider {

    private static final String TAG = Authenticate.class.getSimpleName();

    @Override
    public AuthenticateResponse authenticate(String customer, int catalog, String email, String password, String subscriptionsNumber, String voucher, String alternativeInput, String display) throws IOException {
        Context context = Application.getAppContext();
        String appVersion = Application.getVersionName();
        // This is null when the preference has never been stored, and that null is passed to the
        // url template unchanged.
        String unique_id = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE).getString(
                "preference_unique_id", null);

        String extraAuth;
        extraAuth = composeExtra(context, alternativeInput);

        // The template's placeholders must match this argument order: customer, catalog, email,
        // password, subscription number, voucher, app version, unique id, display, OS release,
        // platform and extra part. The e-mail address and password go in the POST body instead.
        String authUrl = String.format(context.getString(R.string.url_authenticate), customer, catalog, "", "", subscriptionsNumber, voucher, appVersion, unique_id, display, Build.VERSION.RELEASE, "android", extraAuth);

        // Only the template is logged, the filled in url holds the credentials
        L.d(TAG, "Auth with url: " + context.getString(R.string.url_authenticate));

        // noCache keeps any stored response from answering a login without the server. addEncoded
        // adds the values as already encoded, so they get no further percent-encoding.
        Request request = new Request.Builder().cacheControl(
                new CacheControl.Builder().noCache().build()).url(authUrl)
                .post(new FormEncodingBuilder().addEncoded("email", email).addEncoded("password", password).build()).build();

        OkHttpClient client = OkHttpClientFactory.getInstance();
        try {
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                // Closing the body before throwing releases the connection, since nothing else
                // will read it.
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            // The stream is handed open to AuthenticateResponse; this method never closes it on
            // success.
            final InputStream in = response.body().byteStream();
            return new AuthenticateResponse(context, in);
        } catch (IOException e) {
            L.e(TAG, e.getMessage(), e);
            throw e;
        }
    }


    @Override
    public Fragment getLoginFragment() {
        return new LoginFragment();
    }

    @Override
    public Fragment getBuyFragment() {
        return new BuyFragment();
    }

    @Override
    public boolean logout() {
        boolean loggedOut = User.clearCredentials();
        // The tracker hears of a login change only when clearCredentials reports that something
        // was cleared.
        if(loggedOut) {
            TrackingUtilities.getTracker().userLoginChanged();
        }
        return loggedOut;
    }

    /**
     * Returns the empty-string resource when input is null or the template needs more than one
     * argument. Returns input unchanged when the extra template is empty. Otherwise input is
     * formatted into it, so a template "&x=%s" with input "ab" gives "&x=ab".
     */
    private static String composeExtra(Context context, String input) {
        Resources resources = context.getResources();

        try {
            String extraAuth = resources.getString(R.string.url_authenticate_extra);
            if (input != null) {
                if (!"".equals(extraAuth)) {
                    input = String.format(extraAuth, input);
                }
                return input;
            }
        } catch (MissingFormatArgumentException e) {
            L.e(TAG, "Missing format exception: " + e.getMessage());
        }
        return resources.getString(R.string.empty);
    }
}

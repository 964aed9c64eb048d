/*
 * The default validation provider. It posts the e-mail address and password as form fields to a
 * validate-user URL built from a string resource with the customer prefix, subscription number and
 * voucher. It then reads access_granted, reason and message from the JSON reply into a
 * ValidationResponse. Network and JSON errors never leave the method: they become a response with
 * access denied and a localized error message.
 */
package com.velrotor.reader.activityhelper;

import android.content.Context;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class StandardValidationProvider implements ValidationProvider {
    private static final String TAG = ValidateUser.class.getSimpleName();

    @Override
    public ValidationResponse validateUser(String email, String password, String subscriptionNumber, String voucher) {
        StringBuilder userMessage = new StringBuilder();
        boolean accessGrantedResponse = false;
        String reason = null;

        Context context = Application.getAppContext();
        try {
            String customer = StringHelper.getCustomerPrefix();
            // The e-mail address and password, already encoded, go in the POST body, not the URL.
            String urlString = context.getString(R.string.url_validate_user, customer, "", "", subscriptionNumber, voucher, context.getString(R.string.android), context.getString(R.string.url_authenticate_extra));
            // addEncoded sends the values exactly as given, so the caller must pass them already
            // form-encoded.
            RequestBody form = new FormEncodingBuilder().addEncoded("email", email).addEncoded("password", password).build();
            Response response = OkHttpClientFactory.getInstance().newCall(new Request.Builder().url(urlString).post(form).build()).execute();
            if (!response.isSuccessful()) {
                // The body is closed before throwing so OkHttp can release the connection.
                response.body().close();
                throw new HttpException(response.code(), "Unexpected code " + response);
            }
            InputStream is = response.body().byteStream();
            JSONObject result = new JSONObject(StreamHandling.getContent(is));
            // access_granted is required: if it is missing, getBoolean throws, the JSON handler
            // runs, and access stays false.
            accessGrantedResponse = result.getBoolean("access_granted");

            // reason and message are optional and come back null when absent.
            reason = getString(context, result, "reason");

            String message = getString(context, result, "message");
            if (message != null) {
                userMessage.append(message);
            }

        } catch (IOException e) {
            L.e(TAG, e.getMessage(), e);
            // The message is appended only after all parsing succeeds, so on any failure
            // userMessage holds just the error text, for example the login error string after a
            // network failure.
            userMessage.append(context.getString(R.string.error_logging_in));
        } catch (JSONException e) {
            L.e(TAG, e.getMessage(), e);
            userMessage.append(context.getString(R.string.error_parsing_xml_data));
        }

        return new ValidationResponse(accessGrantedResponse, userMessage.toString(), reason);
    }

    /**
     * Returns the value for the key, or null when JSONObject.getString throws because the key is
     * missing, logging the key name at debug level.
     */
    private String getString(Context context, JSONObject result, String stringIdentifier) {
        String value = null;

        try {
            value = result.getString(stringIdentifier);
        } catch (JSONException jsonException) {
            L.d(TAG, context.getString(R.string.log_debug_invalid_json_identifier, stringIdentifier));
        }

        return value;
    }
}

/*
 * Keeps the user's email, password, subscription number, voucher, display name, a
 * used-with-success flag and custom entries in one private SharedPreferences file, which each
 * method reopens by name. Getters return "" for anything never stored or since removed. The email,
 * password, subscription and voucher setters write with commit and report whether it succeeded.
 * The display name, the flag and the custom entries are written with apply and report nothing.
 * After clearCredentials, hasCredentials is false.
 */
package com.velrotor.reader.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Patterns;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class User {
    private static final String TAG = User.class.getSimpleName();

    private static final String PREFERENCES_FILE_NAME = "user_preferences";
    private static final String USER_EMAIL = "user_email";
    private static final String USER_PASSWORD = "user_password";
    private static final String USER_SUBSCRIPTION_NUMBER = "user_subscription_number";
    private static final String USER_VOUCHER = "user_voucher";
    private static final String USER_CREDENTIALS_USED = "user_credentials_used";
    private static final String USER_DISPLAYNAME = "user_display_name";
    /**
     * Each custom entry is stored under this prefix followed by a name from
     * R.array.authenticate_user_data_custom. No fixed key above starts with this prefix, so custom
     * keys never equal them.
     */
    private static final String USER_DATA_CUSTOM_PREFIX = "user_data_custom_";

    public static String getUsername() {
        final SharedPreferences preferences = Application.getAppContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        final String email = preferences.getString(USER_EMAIL, "");
        return email;
    }

    public static String getPassword() {
        final SharedPreferences preferences = Application.getAppContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        final String password = preferences.getString(USER_PASSWORD, "");
        return  password;
    }

    public static String getSubscriptionNumber() {
        final SharedPreferences preferences = Application.getAppContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        final String subscriptionNumber = preferences.getString(USER_SUBSCRIPTION_NUMBER, "");
        return subscriptionNumber;
    }

    public static String getVoucher() {
        final SharedPreferences preferences = Application.getAppContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        final String voucher = preferences.getString(USER_VOUCHER, "");
        return  voucher;
    }

    /**
     * Both values go through one editor and one synchronous commit, and the commit result is
     * returned. A null value removes its key, because Editor.putString treats null like remove.
     */
    public static boolean setCredentials(final String email, final String password) {
        final SharedPreferences preferences = Application.getAppContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(USER_EMAIL, email);
        editor.putString(USER_PASSWORD, password);
        final boolean credentialsSaved = editor.commit();
        return credentialsSaved;
    }

    public static boolean setSubscription(final String subscriptionNumber) {
        final SharedPreferences preferences = Application.getAppContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(USER_SUBSCRIPTION_NUMBER, subscriptionNumber);
        final boolean credentialsSaved = editor.commit();
        return credentialsSaved;
    }

    public static boolean setVoucher(final String voucher) {
        final SharedPreferences preferences = Application.getAppContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(USER_VOUCHER, voucher);
        final boolean credentialsSaved = editor.commit();
        return credentialsSaved;
    }

    /**
     * Removes the four credential values and the display name by writing null, and resets the flag
     * to false. Every custom entry is set to "" rather than removed. The result combines only the
     * three commit calls: &= runs all of them even after a failure, and the apply writes are not
     * counted. So if only setSubscription fails, the result is false but the voucher is still
     * cleared.
     */
    public static boolean clearCredentials() {
        boolean success = true;
        success &= setCredentials(null, null);
        success &= setSubscription(null);
        success &= setVoucher(null);
        setCredentialsBeenUsedWithSuccess(false);
        setDisplayName(null);

        final SharedPreferences preferences = Application.getAppContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        // Only custom entries whose names are listed in the string array resource are reset.
        Resources res = Application.getAppContext().getResources();
        String[] customUserDataKeys = res.getStringArray(R.array.authenticate_user_data_custom);
        for (String key : customUserDataKeys) {
            final String prefKey = USER_DATA_CUSTOM_PREFIX + key;
            editor.putString(prefKey, "");
        }
        editor.apply();
        return success;
    }

    /**
     * True when any of the four credential values is non-empty; the display name, the flag and the
     * custom entries do not count.
     */
    public static boolean hasCredentials() {
        return (getUsername().length() > 0 ||
                 getPassword().length() > 0 ||
                                 getSubscriptionNumber().length() > 0 ||
                                 getVoucher().length() > 0);
    }

    public static boolean hasCredentialsBeenUsedWithSuccess() {
        final SharedPreferences preferences = Application.getAppContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        final boolean used = preferences.getBoolean(USER_CREDENTIALS_USED, false);
        return used;
    }

    /**
     * Written with apply, so the call returns before the file is saved, though later reads through
     * the same preferences see the new value at once.
     */
    public static void setCredentialsBeenUsedWithSuccess(final boolean used) {
        final SharedPreferences preferences = Application.getAppContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(USER_CREDENTIALS_USED, used);
        editor.apply();
    }

    public static String getDisplayName() {
        final SharedPreferences preferences = Application.getAppContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        final String displayname = preferences.getString(USER_DISPLAYNAME, "");
        return displayname;
    }

    public static void setDisplayName(String displayName) {
        final SharedPreferences preferences = Application.getAppContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(USER_DISPLAYNAME, displayName);
        editor.apply();
    }

    /**
     * Collects the names of Google-type accounts that match Patterns.EMAIL_ADDRESS and skips the
     * others. The list is empty when there are none.
     */
    public static List<String> getGoogleAccountEmails() {
        final ArrayList<String> accounts = new ArrayList<String>();

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(Application.getAppContext());
        final Account[] accountsArray = accountManager.getAccountsByType("com.google");
        for (Account account : accountsArray) {
            if (emailPattern.matcher(account.name).matches()) {
                accounts.add(account.name);
            }
        }
        return accounts;
    }
}

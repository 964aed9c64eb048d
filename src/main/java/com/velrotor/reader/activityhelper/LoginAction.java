/*
 * Names for the user preference store and the keys under which login data, the display name and
 * login messages are kept.
 */
package com.velrotor.reader.activityhelper;

public interface LoginAction {

    String USER_PREFERENCES = "user_preferences";

    String USER_EMAIL = "user_email";
    String USER_PASSWORD = "user_password";
    String USER_SUBSCRIPTION_NUMBER = "user_subscription_number";
    String USER_VOUCHER = "user_voucher";
    String USER_ALTERNATIVE_INPUT = "user_alternative_input";

    String USER_DISPLAY_NAME = "user_display_name";

    String USER_CREDENTIALS_USED = "user_credentials_used";
    /**
     * The value ends in an underscore, unlike the other keys here.
     */
    String USER_DATA_CUSTOM = "user_data_custom_";

    /**
     * The stored key is "catalog_id_key", not a name built from the word provisional.
     */
    String PROVISIONAL_KEY = "catalog_id_key";

    String ERROR_LOGIN_KEY = "error_login_key";
    String LOGIN_MESSAGE_KEY = "login_message_key";
}

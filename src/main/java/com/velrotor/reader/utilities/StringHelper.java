package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.StructureParser;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class StringHelper {

    private final static String TAG = StringHelper.class.getSimpleName();

    private StringHelper() {
    }

    /**
     * Returns the md5 hash of a string
     */
    public static String md5(String s) {
        String digest = null;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed as that
            // charset encodes it.
            m.update(s.getBytes());
            byte[] msgDigest = m.digest();
            
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < msgDigest.length; i++) {
                // Masking turns the signed byte into 0..255, and the loop pads to two digits. Byte
                // 10 gives "0a" and byte -1 gives "ff", so the result is 32 lowercase hex
                // characters.
                String h = Integer.toHexString(0xFF & msgDigest[i]);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            digest = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            L.d(TAG, "MD5 not available");
            // The fallback is the decimal hashCode, which may be negative and is not 32 characters
            // long.
            digest = "" + s.hashCode();
        }
        return digest;
    }

    /**
     * Upper cases the first letter in a string.
     *
     * @param str String to capitalize
     * @return same object with first letter of first word to upper case
     */
    public static String upperCaseFirstLetter(final String str) {
        // Null and empty input are returned unchanged. Only the first char is changed; the rest is
        // kept as is.
        if (str == null || str.length() == 0) {
            return str;
        }

        Character letter = str.charAt(0);
        letter = Character.toUpperCase(letter);
        final String newString;
        if (str.length() == 1) {
            newString = letter.toString();
        } else {
            newString = letter.toString() + str.subSequence(1, str.length());
        }
        return newString;
    }

    /**
     * Lower cases the first letter in a string.
     *
     * @param str String to modify
     * @return same object with first letter of first word to lower case
     */
    public static String lowerCaseFirstLetter(final String str) {
        // Same rules as upperCaseFirstLetter: null and empty pass through, and only the first char
        // changes.
        if (str == null || str.length() == 0) {
            return str;
        }

        Character letter = str.charAt(0);
        letter = Character.toLowerCase(letter);
        final String newString;
        if (str.length() == 1) {
            newString = letter.toString();
        } else {
            newString = letter.toString() + str.subSequence(1, str.length());
        }
        return newString;
    }

    /**
     * Checks if a string is non-null and has a length above zero.
     *
     * @param string the string to check
     * @return boolean whether or not string is non-null and non-empty
     */
    public static boolean isStringNonEmpty(String string) {
        return string != null && string.length() > 0;
    }

    /**
     * Return a string for a zero-prefixed integer
     *
     * @param value to zero-prefixed the string
     * @return string for value prefixed with zero if less than 10
     */
    public static String addLeadingZero(int value) {
        String ret;
        // Any value below 10 gets the prefix: 7 gives "07", 12 gives "12", and -5 gives "0-5".
        if (value < 10) {
            ret = String.format("0%d", value);
        } else {
            ret = String.valueOf(value);
        }
        return ret;
    }

    /**
     * Return the string left-padded with padChar up to minimumLength
     */
    public static String addLeading(String str, int minimumLength, char padChar) {
        // Pads on the left only and never truncates. "7" with 3 and '0' gives "007", while "1234"
        // stays "1234". A null str throws.
        if (str.length() < minimumLength) {
            StringBuilder sb = new StringBuilder();
            int i = str.length() + 1;
            while (i <= minimumLength) {
                sb.append(padChar);
                i++;
            }
            sb.append(str);
            str = sb.toString();
        }
        return str;
    }

    /**
     * Replace a couple of values in a string based on a couple of patterns.
     * WARNING: may fail if some replacement results in a new pattern (probably at least add some checking to assure
     * this).
     *
     * @param static_page_template    The to be modified String
     * @param contentReplacements     The String to replace with
     * @param contentReplacementsKeys The keys (patterns) of the values to replace with
     * @return The String with values replaced
     */
    public static String replaceConstants(String static_page_template,
                                         String[] contentReplacements,
                                         String[] contentReplacementsKeys) {
        // The two arrays pair up by index. Keys are applied in order and only the first occurrence
        // of each is replaced, so a value that contains a later key gets replaced too. A null
        // value simply removes its key.
        assert contentReplacementsKeys.length == contentReplacements.length;

        StringBuilder sb = new StringBuilder(static_page_template);

        for (int i = 0; i < contentReplacementsKeys.length; i++) {
            final int replacement_start = sb.indexOf(contentReplacementsKeys[i]);
            if (replacement_start >= 0) {
                String content = contentReplacements[i] != null ? contentReplacements[i] : "";
                sb.replace(replacement_start, replacement_start + contentReplacementsKeys[i].length(), content);
            }
        }
        return sb.toString();
    }

    /**
     * Joins the elements of an array with a delimiter.
     *
     * @param array     The array to be joined
     * @param delimiter The delimiter that will appear between each element of the array
     * @return The joined array as a string
     */
    public static String join(Object[] array, String delimiter) {
        // Elements are appended in their string form, so ["a", 1, null] with ", " gives "a, 1,
        // null". An empty array gives "".
        return join(Arrays.asList(array), delimiter);
    }

    public static String join(List<Object> list, String delimiter) {
        StringBuilder stringBuilder = new StringBuilder();
        boolean first = true;

        for (Object element : list) {

            if (!first) {
                stringBuilder.append(delimiter);
            }

            first = false;
            stringBuilder.append(element);

        }

        return stringBuilder.toString();
    }

    /**
     * Concatenates two string arrays.
     *
     * @param a The first string array
     * @param b The second string array
     * @return The combined string arrays
     */
    public static String[] concat(String[] a, String[] b) {
        // When one side is null or empty, the other array itself is returned, not a copy. If both
        // are null, the result is null.
        if (a == null || a.length == 0) {
            return b;
        } else if (b == null || b.length == 0) {
            return a;
        } else {
            int aLen = a.length;
            int bLen = b.length;
            String[] c = new String[aLen + bLen];
            System.arraycopy(a, 0, c, 0, aLen);
            System.arraycopy(b, 0, c, aLen, bLen);
            return c;
        }
    }

    /**
     * Removes all html tags from the provided string.
     */
    public static String stripHtml(final String string) {
        // Null gives "". HTML entities are decoded as well as tags removed.
        return string == null ? "" : Html.fromHtml(string).toString();
    }

    /**
     * Strips all non letters and numbers from the provided string.
     */
    public static String stripNonAlphaNumeric(String string) {
        // The dot is kept along with ASCII letters and digits, while non-ASCII letters are
        // removed. A null string throws.
        return string.replaceAll("[^A-Za-z0-9.]", "");
    }

    /**
     * First, never {@code null} is returned from here today. The rules to get
     * the customer prefix follows:
     * <p/>
     * 1. Use the prefix from preferences.
     * 2. If not set, use the prefix from strings.xml
     * 3. If no app prefix is set, perform an initial fetch to get the prefix.
     * If this fetch fails, an exception is thrown.
     *
     * @return the customer prefix to be used in various places.
     */
    public static String getCustomerPrefix() {

        // Checks the preference first, then R.string.customer_prefix. The network fetch runs only
        // when both are empty and R.string.main_prefix is set.
        String prefix = ReaderPreferenceUtilities.getPreferencesString("com.velrotor.reader.default_customer_prefix", "");
        if (TextUtils.isEmpty(prefix)) {
            prefix = Application.getAppContext().getString(R.string.customer_prefix);
        }

        if (TextUtils.isEmpty(prefix) && !TextUtils.isEmpty(Application.getAppContext().getString(R.string.main_prefix))) {
            AsyncTask<Void, Void, String> loadRegionDataTask = new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        Edition structure = StructureParser.getStructure("");
                        final List<Edition> editions = structure.getEditions();
                        // No editions gives null, which ends in the exception below.
                        if (editions == null || editions.size() <= 0) {
                            return null;
                        } else {
                            final Edition firstEdition;

                            // Takes the first child of the first edition when it has children,
                            // otherwise the first edition itself. Customer and folder are also
                            // stored through Provisional.
                            if(editions.get(0).getEditions().size() > 0) {
                                firstEdition = editions.get(0).getEditions().get(0);
                            } else {
                                firstEdition = editions.get(0);
                            }

                            Provisional.saveCustomerPrefix(firstEdition.getCustomer());
                            Provisional.saveCustomerFolder(firstEdition.getFolderId());

                            return firstEdition.getCustomer();
                        }
                    } catch (IOException e) {
                        L.e(TAG, e.getMessage(), e);
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Maximum wait for this fetch is 20 secs.
            try {
                // Blocks the calling thread for up to 20 seconds. A timeout leaves the prefix
                // empty while the task keeps running.
                prefix = loadRegionDataTask.get(20, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                // The fetch failed; the empty prefix check below handles it.
                L.d(TAG, e.getMessage(), e);
            }

        }
        // Never returns null or empty; every failure surfaces as InvalidConfigurationException.
        if (TextUtils.isEmpty(prefix)) {
            throw new InvalidConfigurationException(Application.getAppContext().getString(R.string.app_prefix_not_set));
        }
        return prefix;
    }

    /**
     * Unlike getCustomerPrefix, this never fetches and never throws. An empty preference falls
     * back to R.string.customer_prefix, giving null if that is empty too. A null preference is
     * returned as is.
     */
    public static String getUserSelectedCustomerPrefix() {
        String customerPrefix = ReaderPreferenceUtilities.getPreferencesString("com.velrotor.reader.default_customer_prefix");
        if (customerPrefix != null && customerPrefix.length() == 0) {
            customerPrefix = Application.getAppContext().getString(R.string.customer_prefix);
            if (customerPrefix != null && customerPrefix.length() == 0) {
                customerPrefix = null;
            }
        }
        return customerPrefix;
    }

    /**
     * The rules to get the primary customer prefix follows:
     * <p/>
     * 1. Use the main prefix from strings.xml
     * 2. If not set, use the customer prefix from strings.xml
     *
     * @return the customer prefix to be used in various places.
     */
    public static String getPrimaryCustomerPrefix() {
        return getPrimaryCustomerPrefix(Application.getAppContext());
    }

    public static String getPrimaryCustomerPrefix(Context context) {
        String prefix = context.getString(R.string.main_prefix);
        // main_prefix wins. The result can still be empty when both resources are empty.
        if (prefix == null || prefix.length() <= 0) {
            prefix = context.getString(R.string.customer_prefix);
        }
        return prefix;
    }

    public static boolean isDate(String date) {
        // Checks shape only, so "9999-99-99" passes.
        if (date != null && date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return true;
        }
        return false;
    }

    public static String getFolderId() {
        // Resource first, preference second, the reverse of getCustomerPrefix. Gives "" when both
        // are empty.
        String folderId = Application.getAppContext().getString(R.string.folder_id);
        if (folderId == null || folderId.length() == 0) {
            folderId = ReaderPreferenceUtilities.getPreferencesString("com.velrotor.reader.default_folder_id", "");
        }
        return folderId;
    }

    public static String getSearchLanguage(Context context) {
        String language = context.getString(R.string.search_language);
        if (language != null && language.length() > 0) {
            boolean found = false;
            // A configured language must appear in R.array.searchable_languages or an exception is
            // thrown. An unset language only logs a warning and yields R.string.empty.
            for (String stringCode : context.getResources().getStringArray(R.array.searchable_languages)) {
                if (language.equals(stringCode)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new InvalidConfigurationException(context.getString(R.string.log_error_invalid_search_language) + language);
            }
        } else {
            L.w(TAG, context.getString(R.string.log_warning_missing_search_language_set_up));
            language = context.getString(R.string.empty);
        }
        return language;
    }

    /**
     * Return the URL for the Kiosk Source resource.
     *
     * @param context used to get the resource string
     * @return the URL used to get
     * informations about the available publications
     */
    public static String getKioskSourceLog(Context context) {
        // Can block and throw, because it goes through getCustomerPrefix.
        return getKioskSourceLog(context, getCustomerPrefix());
    }

    public static String getKioskSourceLog(Context context, String customerPrefix) {
        final String empty = context.getString(R.string.empty);

        // Eight positional arguments, of which only the seventh carries a value. The rest are
        // R.string.empty.
        return context.getString(R.string.url_kiosksource, empty, empty, empty, empty, empty, empty, customerPrefix, empty);
    }

    /**
     * Return the forgotten password URL for the given email address.
     *
     * @param context used to get the resource string
     * @param emailAddress the email address of the user
     * @return the forgotten password URL
     */
    public static String getForgottenPasswordSource(Context context, String emailAddress) {
        // Uses the primary prefix, not the customer prefix. The email is Uri-encoded so characters
        // such as @ and + survive in the URL.
        return context.getString(R.string.forgotten_password_login_url, getPrimaryCustomerPrefix(), Uri.encode(emailAddress));
    }

    /**
     * @param string The string to check for validity
     * @return {@code true} if the string is a valid email address, else {@code false}.
     */
    public static boolean isValidEmail(CharSequence string) {
        return string != null && Patterns.EMAIL_ADDRESS.matcher(string).matches();
    }

    public static String getAvailableSource(int sourceID, String frontPage, Bias newBias, String prefix, String folderId) {
        final String udid = ReaderPreferenceUtilities.getPreferencesString("preference_unique_id");
        final String empty = Application.getAppContext().getString(R.string.empty);

        final SharedPreferences pref = Application.getAppContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        // Stored user values are Uri-encoded. udid, frontPage, newBias, prefix and folderId are
        // inserted unencoded, with newBias in its string form.
        final String user_password = Uri.encode(pref.getString("user_password", empty));
        final String user_email = Uri.encode(pref.getString("user_email", empty));
        final String user_subscription_number = Uri.encode(pref.getString("user_subscription_number", empty));

        // Argument order must match the placeholders of the resource named by sourceID.
        final String source = Application.getAppContext().getString(sourceID, udid, frontPage, newBias, user_email, user_password, user_subscription_number, prefix, folderId);
        return source;
    }
}

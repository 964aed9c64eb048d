package com.velrotor.reader.model.content.parsers;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.TrackingUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the fields of a JSON authentication reply. URL templates contain PAGE, which the get...URL
 * methods replace with a page number.
 */
public class AuthenticateResponse implements Serializable {

  private static final long serialVersionUID = 2958425402147064999L;

  private static final String TAG = AuthenticateResponse.class.getSimpleName();

  private static final String TEASER = "teaser";

  private static final String BACKDROP = "backdrop";

  private static final String VECTOR = "vector";

  private static final String ARCHIVE = "archive";

  private static final String ERROR = "error";

  private static final String MESSAGE = "message";

  private static final String REASON = "reason";

  private static final String URLS = "urls";

  private static final String USER_DATA = "user_data";

  private static final String ACCESS_TYPE = "access_type";

  private static final String GENERATION = "generation";

  private static final String SOURCE = "source";

  private static final String TEMPLATE = "template";

  private static final String TEMPLATE_PACKAGE = "template_package";

  private static final String BACKDROP_WEBP_SMALL = "backdrop_1024webp";

  private static final String BACKDROP_WEBP_LARGE = "backdrop_2048webp";

  public static final String PAGE = "[PAGE]";

  private String mTeaser = null;

  private String mBackdrop = null;

  private String mBackdropWebpSmall = null;

  private String mBackdropWebpLarge = null;

  private String mVector = null;

  private String mArchive = null;

  private String mError = null;

  private String mMessage = null;

  private String mReason = null;

  private boolean mAuthorized;

  private String mSource = null;

  private int mGeneration;

  /**
   * @param context used to set preferences
   * @param is      response input
   * @throws IOException only on IO error
   */
  public AuthenticateResponse(final Context context, final InputStream is) throws IOException {
    // A malformed reply is logged and reported as an error, so isSuccessful() reports false.
    final String data = StreamHandling.getContent(is);
    try {
      final JSONObject object = new JSONObject(data);
      L.d(TAG, "Auth response: " + object.toString());
      // optString with a null fallback keeps absent keys as null rather than empty strings, which
      // isSuccessful() depends on.
      this.mError = object.optString(ERROR, null);
      this.mMessage = object.optString(MESSAGE, null);
      this.mReason = object.optString(REASON, null);

      final JSONObject urls = object.optJSONObject(URLS);
      if (urls != null) {
        this.mTeaser = urls.optString(TEASER, null);
        this.mBackdrop = urls.optString(BACKDROP, null);
        this.mBackdropWebpSmall = urls.optString(BACKDROP_WEBP_SMALL, null);
        this.mBackdropWebpLarge = urls.optString(BACKDROP_WEBP_LARGE, null);
        this.mVector = urls.optString(VECTOR, null);
        this.mArchive = urls.optString(ARCHIVE, null);
      }

      final JSONObject userData = object.optJSONObject(USER_DATA);
      if (userData != null) {
        // The access_type in user_data takes precedence over the top-level reason when it is
        // present.
        this.mReason = userData.optString(ACCESS_TYPE, this.mReason);
      }

      // The template key wins over template_package, and only template turns on the
      // dynamic_enabled preference.
      JSONObject dynamicPackage = object.optJSONObject(TEMPLATE);
      if (dynamicPackage != null) {
        // Set dynamic enabled
        ReaderPreferenceUtilities.applyPreferenceValue("dynamic_enabled", true);
      } else {
        dynamicPackage = object.optJSONObject(TEMPLATE_PACKAGE);
      }

      if (dynamicPackage != null) {
        this.mGeneration = dynamicPackage.optInt(GENERATION, 0);
        this.mSource = dynamicPackage.optString(SOURCE, null);
      }

      final SharedPreferences preferences = context.getSharedPreferences("user_preferences", 0);
      final SharedPreferences.Editor editor = preferences.edit();
      final String[] custom_user_data = context.getResources().getStringArray(R.array.authenticate_user_data_custom);
      // With no user_data present nothing is written, but the commit and tracker notification
      // still run. With user_data, an absent key is stored as an empty string.
      for (final String de : custom_user_data) {
        if (userData != null) {
          final String value = userData.optString(de);
          editor.putString("user_data_custom_" + de, value);
        }
      }
      // commit() writes synchronously on the calling thread.
      editor.commit();
      TrackingUtilities.getTracker().userLoginChanged();
    } catch (JSONException e) {
      L.e(TAG, "JSONException: " + e.getMessage(), e);
      L.e(TAG, "JSON data was : " + data);
      this.mError = context.getString(R.string.error_parsing_xml_data);
      this.mMessage = this.mError;
    }
  }

  /**
   * Create a mock AuthenticateResponse but intentionally not set any url's that can be fetched with
   * getXXXURL() calls.
   *
   * @param context running context
   * @param error   error value
   * @param message message value
   * @param reason  reason value
   */
  public AuthenticateResponse(final Context context, final String error, final String message, final String reason) {
    this.mError = error;
    this.mMessage = message;
    this.mReason = reason;
  }

  /**
   * Query if this is a successful authentication
   *
   * @return true if this is a successful authentication
   */
  public boolean isSuccessful() {
    // Success means only that no error key was present; a reply without any URLs still counts as
    // successful.
    return this.mError == null;
  }

  /**
   * Get generated teaser URL - {@link #PAGE} is replaced by {@code page}
   *
   * @param page the page to use as index
   * @return generated URL or null
   */
  public final String getTeaserURL(final int page) {
    return this.mTeaser == null ? null : this.mTeaser.replace(PAGE, String.valueOf(page));
  }

  /**
   * Get generated backdrop URL - {@link #PAGE} is replaced by {@code page}.
   *
   * If the screen density is set to support {@code useWebP} and {@code useLargeWebP}
   * a webp image will be generated instead.
   *
   * @param page the page to use as index
   * @return generated URL or null
   */
  public final String getBackdropURL(final int page) {
    if (this.mBackdrop == null) {
      return null;
    }
    if (Screen.useWebP()) {
      if (this.mBackdropWebpLarge != null && Screen.useLargeWebP()) {
        return this.mBackdropWebpLarge.replace(PAGE, String.valueOf(page));
      } else if (this.mBackdropWebpSmall != null) {
        return this.mBackdropWebpSmall.replace(PAGE, String.valueOf(page));
      }
    }
    // For example, with page 3, "x/[PAGE].jpg" becomes "x/3.jpg"; every occurrence of the marker
    // is replaced.
    return this.mBackdrop.replace(PAGE, String.valueOf(page));
  }

  /**
   * Get generated vector URL - {@link #PAGE} is replaced by {@code page}
   *
   * @param page the page to use as index
   * @return generated URL or null
   */
  public final String getVectorURL(final int page) {
    return this.mVector == null ? null : this.mVector.replace(PAGE, String.valueOf(page));
  }

  /**
   * Get generated archive URL - {@link #PAGE} is replaced by {@code page}
   *
   * @param page the page to use as index
   * @return generated URL or null
   */
  public final String getArchiveURL(final int page) {
    return this.mArchive == null ? null : this.mArchive.replace(PAGE, String.valueOf(page));
  }

  /**
   * Get teaser URL
   *
   * @return teaser URL or null
   */
  public final String getTeaser() {
    return this.mTeaser;
  }

  /**
   * Get backdrop URL
   *
   * @return backdrop URL or null
   */
  public final String getBackdrop() {
    return this.mBackdrop;
  }

  /**
   * Get WebP backdrop URL
   *
   * @return WebP backdrop URL or null
   */
  public final String getWebpBackdrop() {
    if (Screen.useWebP()) {
      if (this.mBackdropWebpLarge != null && Screen.useLargeWebP()) {
        return this.mBackdropWebpLarge;
      } else if (this.mBackdropWebpSmall != null) {
        return this.mBackdropWebpSmall;
      }
    }
    return null;
  }

  /**
   * Get vector URL
   *
   * @return vector URL or null
   */
  public final String getVector() {
    return this.mVector;
  }

  /**
   * Get archive URL
   *
   * @return archive URL or null
   */
  public final String getArchive() {
    return this.mArchive;
  }

  public final String getError() {
    return this.mError;
  }

  public final String getMessage() {
    return this.mMessage;
  }

  public String getReason() {
    return this.mReason;
  }

  public int getGeneration() {
    return this.mGeneration;
  }

  public String getSource() {
    return this.mSource;
  }

  public void setAuthorized(boolean authorized) {
    this.mAuthorized = authorized;
  }

  public boolean isAuthorized() {
    return mAuthorized;
  }
}

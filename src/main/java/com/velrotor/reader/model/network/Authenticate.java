/*
 * Authenticates a user against a catalog server through the AuthenticationProvider that the
 * factory selects. The lookup overloads take the server and catalog number from a search result or
 * a catalog object. They read stored credentials from the private "user_preferences" store and add
 * the current screen type's name. All of them funnel into the eight-argument authenticate, which
 * URI-encodes the free-text credentials before handing them to the provider.
 */
package com.velrotor.reader.model.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.utilities.Screen;

import java.io.IOException;

public final class Authenticate {
  private static final String TAG = Authenticate.class.getSimpleName();
  
  private Authenticate() {}
  
  /**
   * Email, password, subscription number and voucher are percent-encoded with Uri.encode here, so
   * providers receive them already encoded; alternativeLogin and screenSize are forwarded as
   * given.
   */
  public static AuthenticateResponse authenticate(String catalogServer, int catalogNumber, String email, String password, String subscriptionsNumber, String voucher, String alternativeLogin, String screenSize) throws IOException {
	    String encodedEmail = Uri.encode(email);
	    String encodedPassword = Uri.encode(password);
	    String encodedSubscriptionsNumber = Uri.encode(subscriptionsNumber);
	    String encodedVoucher = Uri.encode(voucher);
	    return AuthenticationFactory.getAuthenticationProvider().authenticate(catalogServer, catalogNumber, encodedEmail, encodedPassword, encodedSubscriptionsNumber, encodedVoucher, alternativeLogin, screenSize);
  }
  
  /**
   * A credential that was never saved reads as an empty string rather than null. appName is
   * forwarded in the screenSize position, and the callers here pass the screen type's name.
   */
  public static AuthenticateResponse authenticateWithSavedCredentials(String catalogServer, int catalogNumber, String appName) throws IOException {
    SharedPreferences prefs = Application.getAppContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    String email = prefs.getString("user_email", "");
    String password = prefs.getString("user_password", "");
    String subscriptionsNumber = prefs.getString("user_subscription_number", "");
    String voucher = prefs.getString("user_voucher", "");
    String alternativeLogin = prefs.getString("user_alternative_input", "");
	return authenticate(catalogServer, catalogNumber, email, password, subscriptionsNumber, voucher, alternativeLogin, appName);
  }
  
  public static AuthenticateResponse authenticate(String catalogServer, int catalogNumber) throws IOException {
    Screen.ScreenTypes screenType = Screen.getScreenSize();
    return authenticateWithSavedCredentials(catalogServer, catalogNumber, screenType.getName());
  }

  /**
   * Uses the result's customer as the catalog server and goes straight to the saved-credentials
   * path with the current screen type.
   */
  public static AuthenticateResponse authenticate(ArchiveSearchResult result) throws IOException {
    String catalogServer = result.getCustomer();
    int catalogNumber = result.getCatalogNumber();
    Screen.ScreenTypes screenType = Screen.getScreenSize();
    return authenticateWithSavedCredentials(catalogServer, catalogNumber, screenType.getName());
  }

  public static AuthenticateResponse authenticate(AbstractCatalogData catalog) throws IOException {
    return authenticate(catalog.getCustomer(), catalog.getCatalog());
  }
  
  /**
   * Delegates to logout on a newly selected provider instance and returns its result.
   */
  public static boolean clearUserLoginPreferences(Context context) {
    return AuthenticationFactory.getAuthenticationProvider().logout();
  }
}

/*
 * Chooses the authentication implementation at run time from a debug preference. SPID is checked
 * before INFOSOFT. For the selected one, the wrapper class is loaded by name and created with its
 * no-argument constructor. If loading, creating or casting fails, the failure is only logged and
 * the next choice is tried. StandardAuthenticationProvider is the fallback, and each call builds a
 * new instance, so no provider state is kept between calls.
 */
package com.velrotor.reader.model.network;

import com.velrotor.reader.Application;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;

public class AuthenticationFactory {

    private static final String TAG = AuthenticationFactory.class.getSimpleName();

    public static AuthenticationProvider getAuthenticationProvider(){
        if (DebugPrefsUtil.isAuthProvider(Application.getAppContext(), "SPID")) {
            try {
                Class cls = Class.forName("com.velrotor.reader.spid.AuthenticateWrapper");
                AuthenticationProvider authenticationProvider;
                authenticationProvider = (AuthenticationProvider) cls.newInstance();
                return authenticationProvider;
            } catch (Exception e) {
                L.d(TAG, "No SPiD authentication wrapper available");
            }
        }
        if (DebugPrefsUtil.isAuthProvider(Application.getAppContext(), "INFOSOFT")) {
            try {
                Class cls = Class.forName("com.velrotor.reader.infosoft.AuthenticateWrapper");
                AuthenticationProvider authenticationProvider;
                authenticationProvider = (AuthenticationProvider) cls.newInstance();
                return authenticationProvider;
            } catch (Exception e) {
                L.d(TAG, "No Infosoft authentication wrapper available");
            }
        }
        return new StandardAuthenticationProvider();
    }

    /**
     * Returns true only when SPID is the configured provider and its wrapper class can actually be
     * loaded and instantiated; the instance is discarded after the check.
     */
    public static boolean isSpid() {
    	if (DebugPrefsUtil.isAuthProvider(Application.getAppContext(), "SPID")) {
            try {
	            Class cls = Class.forName("com.velrotor.reader.spid.AuthenticateWrapper");
	            AuthenticationProvider authenticationProvider = (AuthenticationProvider) cls.newInstance();
	            if (authenticationProvider != null) {
	                return true;
	            }
			} catch (Exception e) {
                L.d(TAG, "No SPiD authentication wrapper available");
			}
    	}
    	return false;
    }
}

/*
 * Picks the validation provider from the auth provider named in the debug preferences. Each of the
 * two named providers is loaded by class name through reflection and checked in a fixed order, so
 * the first name that matches and loads wins. Any failure falls through to the next check and
 * finally to StandardValidationProvider.
 */
package com.velrotor.reader.activityhelper;

import com.velrotor.reader.Application;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;

public class ValidateFactory {
    private static final String TAG = ValidateFactory.class.getSimpleName();

    public static ValidationProvider getValidationProvider() {
        if(DebugPrefsUtil.isAuthProvider(Application.getAppContext(), "SPID")) {
            try {
                // Loading by name means the build needs no compile-time link to this class.
                // newInstance needs a public no-argument constructor.
                Class<?> validateWrapperClass = Class.forName("com.velrotor.reader.spid.ValidateWrapper");
                return (ValidationProvider) validateWrapperClass.newInstance();
            } catch (Exception e) {
                L.d(TAG, "No SPiD validation wrapper available");
            }
        }

        if(DebugPrefsUtil.isAuthProvider(Application.getAppContext(), "INFOSOFT")) {
            try {
                Class<?> validateWrapperClass = Class.forName("com.velrotor.reader.infosoft.ValidateWrapper");
                return (ValidationProvider) validateWrapperClass.newInstance();
            } catch (Exception e) {
                L.d(TAG, "No Infosoft validation wrapper available");
            }
        }

        // Reached when neither name matches or neither class could be loaded, so a provider is
        // always returned.
        return new StandardValidationProvider();
    }
}

package com.velrotor.reader.providers;

/**
 * Looks up the optional ad SDKs; a build without an SDK has no such class.
 */
public final class AdProviderFactory {

    private static final String CXENSE_CLASS = "com.cxense.cxensesdk.CxenseSdk";
    private static final String ADTECH_CLASS = "com.adtech.mobilesdk.publisher.view.AdtechBannerView";

    private AdProviderFactory() {
    }

    /**
     * Throws ClassNotFoundException when the SDK is not in the build. Class.forName also runs the
     * class's static initializer on the first lookup.
     */
    public static Class<?> getCxenseClass() throws ClassNotFoundException {
        return Class.forName(CXENSE_CLASS);
    }

    public static Class<?> getAdtechClass() throws ClassNotFoundException {
        return Class.forName(ADTECH_CLASS);
    }
}

/*
 * Stand-in for the SpringMobile (TNS / Kantar "spring") measurement SDK, which no registry serves.
 * It logs every committed event, tagged with the site and application, instead of sending it to
 * the measurement server.
 */
package de.spring.mobile;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SpringMobile {

    private static final String TAG = "SpringMobile";

    private final String mSite;
    private final String mApplication;

    public SpringMobile(String site, String application, Context context) {
        mSite = site;
        mApplication = application;
    }

    public void commit(Map<String, Object> data) {
        Map<String, Object> event = new HashMap<>(data);
        event.put("site", mSite);
        event.put("application", mApplication);
        Log.d(TAG, "commit " + event);
    }
}

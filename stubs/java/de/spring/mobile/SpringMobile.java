package de.spring.mobile;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the SpringMobile (TNS / Kantar "spring") measurement SDK, which no registry serves.
 * It keeps every committed event, tagged with the site and application, instead of sending it to
 * the measurement server.
 */
public class SpringMobile {

    private static final String TAG = "SpringMobile";

    private static final List<Map<String, Object>> sCommitted = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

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
        sCommitted.add(event);
        Log.d(TAG, "commit " + event);
    }
}

/*
 * Reports app start, foreground and background events to a SpringMobile measurement session. Each
 * event is a map with an "ac" action value and a "login" value read from the user's preferences,
 * and it is sent with commit. A lazily created singleton builds the SpringMobile instance from the
 * site and application string resources. The instance is kept in a static field, so every commit
 * goes through the one instance created by getInstance.
 */
package com.velrotor.reader.tns;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.AbstractTracker;

import de.spring.mobile.SpringMobile;

import java.util.HashMap;
import java.util.Map;

public class TNSTracker extends AbstractTracker {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	static TNSTracker mTracker;

	/**
	 * Assigned only in the constructor, so the event methods need getInstance to have run first.
	 */
	private static SpringMobile spring = null;

	private TNSTracker() {
		Context context = Application.getAppContext();
		spring = new SpringMobile(context.getString(R.string.tns_site), context.getString(R.string.tns_application), context);
	}

	public static TNSTracker getInstance() {
		if (mTracker == null) {
			mTracker = new TNSTracker();
		}
		return mTracker;
	}

	@Override
	public void applicationStarted(boolean isFirstStartThisSession, StartingMethods type, boolean updated) {
		Map<String, Object> data = new HashMap<>();
        String startingMethod = type.getText();
		// Only the User starting method counts as a fresh start; every other starting method is
		// reported as a return to the foreground.
		if (startingMethod.equals(StartingMethods.User.toString())) {
			data.put("ac", "spring.STARTED");
		} else {
			data.put("ac", "spring.FOREGROUND");
		}

		String tnsUserId = getLoginValue();
		data.put("login", tnsUserId);
		spring.commit(data);
	}

	@Override
	public void applicationStopped(long milliSecondsOnScreen) {
		Map<String, Object> data = new HashMap<>();
		// Time on screen is not sent; only the background action and the login are committed.
		data.put("ac", "spring.BACKGROUND");

        String tnsUserId = getLoginValue();
		data.put("login", tnsUserId);

		spring.commit(data);
	}

	private static String getLoginValue() {
		Context context = Application.getAppContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
		// Falls back to "null-user" when no id is stored, so the login entry is never null.
		return sharedPreferences.getString("user_data_custom_tns_user_id", "null-user");
	}
}

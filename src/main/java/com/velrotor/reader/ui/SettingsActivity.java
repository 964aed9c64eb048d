/*
 * Sets up the settings screen: it inflates the layout, sets up the toolbar from BaseActivity, sets
 * the title and puts a SettingsFragment into its container.
 */
package com.velrotor.reader.ui;

import android.os.Bundle;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.fragment.SettingsFragment;

/**
 * Shows the SettingsFragment. Signing out there finishes this screen with RESULT_OK.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getActionBarToolbar();
        setTitle(R.string.settings);
        // This runs only on a fresh start. After re-creation the fragment manager restores the
        // fragment already in place, so it is not added a second time.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
        }
    }
}

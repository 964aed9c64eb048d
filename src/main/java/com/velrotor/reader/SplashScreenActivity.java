package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velrotor.reader.utilities.ActivityUtility;

/**
 * The launcher: hands its extras (a push message, started from a notification) on to the main
 * screen and finishes.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = ActivityUtility.getMainActivityIntent();
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}

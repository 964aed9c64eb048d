/*
 * Shows a full-screen image view while the ads are read off the main thread, then opens the main
 * screen and finishes. doneAds shows the first ad that fits the screen class and waits for a
 * duration taken from resources. With no fitting ad it waits 0 ms. The delayed start and onDestroy
 * share mHandler, so closing the splash early also drops the start.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.velrotor.reader.fragments.helper.GetAdsFromDatabase;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.AdUtility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.android.AsyncTask;

import java.util.List;

/**
 * The launcher: shows the splash ad for the screen size, if there is one, for a while, then hands
 * its extras (a push message, started from a notification) on to the main screen and finishes.
 */
public class SplashScreenActivity extends Activity implements GetAdsFromDatabase.Callback {

    /**
     * Created with the activity on the main thread, so the delayed start runs there; it is also
     * passed to GetAdsFromDatabase.
     */
    private final Handler mHandler = new Handler();
    private ImageView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdView = new ImageView(this);
        setContentView(mAdView);
        // Reading the ads runs on the thread pool instead of in onCreate; the list comes back
        // through doneAds.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new GetAdsFromDatabase(this, this, mHandler, null, StringHelper.getFolderId(), null));
    }

    @Override
    public void doneAds(List<Ad> adList) {
        // Both the splash for this screen class and a general SPLASH qualify, and the first in
        // list order wins: on a phone, [SPLASH_TABLET, SPLASH] shows the SPLASH ad.
        final AdTypes screenType = Screen.isBigScreen() ? AdTypes.SPLASH_TABLET : AdTypes.SPLASH_PHONE;
        // Stays 0 when no ad matches, so the main screen is posted without delay.
        int duration = 0;
        for (Ad ad : adList) {
            if (ad.getType() == screenType || ad.getType() == AdTypes.SPLASH) {
                AdUtility.showAd(mAdView, ad, null);
                duration = getResources().getInteger(R.integer.splash_ad_duration);
                break;
            }
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startMainActivity();
            }
        }, duration);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending start, so a splash closed early does not open the main screen
        // afterwards.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startMainActivity() {
        Intent intent = ActivityUtility.getMainActivityIntent();
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // Finishing takes the splash off the back stack, so back from the main screen does not
        // return here.
        finish();
    }
}

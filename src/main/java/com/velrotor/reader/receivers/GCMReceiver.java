package com.velrotor.reader.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM push messages and hands them to GCMIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class GCMReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName component = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        // Setting the component explicitly makes startWakefulService start GCMIntentService. The
        // wake lock is held until that service completes the intent.
        startWakefulService(context, intent.setComponent(component));
    }
}

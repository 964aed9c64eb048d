package com.velrotor.reader.receivers;

import android.content.Context;

/**
 * A push messaging service the app can register with.
 */
public interface CloudMessaging {

    /**
     * Registers the app with the service and the publisher server. Blocks.
     */
    void register(Context context, String senderId);

    /**
     * Unregisters the app from the service and the publisher server. Blocks.
     */
    void unregister(Context context);
}

/*
 * Builds notifications that dismiss themselves when tapped, and cancels notifications whose ids
 * are the database ids of the given catalogs.
 */
package com.velrotor.reader.utilities.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.content.Catalog;

import java.util.List;

public class NotificationHelper {

    public static Notification createNotification(Context context, int drawable, String contentTitle, String contentText, long notificationTime, PendingIntent pendingIntent) {
        Notification.Builder builder = new Notification.Builder(context)
                .setWhen(notificationTime)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setSmallIcon(drawable)
                .setAutoCancel(true);
        // getNotification returns the built notification, the same as build would.
        return builder.getNotification();
    }

    /**
     * Each catalog's long database id is narrowed to int before cancel. A notification is
     * therefore removed only if it was posted under that same narrowed id. Without a notification
     * manager nothing happens.
     */
    public static void removeNotification(List<Catalog> items)
    {
        NotificationManager notificationManager = (NotificationManager)
                Application.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            for (Catalog catalog : items) {
                int id = (int) catalog.getDatabaseID();
                notificationManager.cancel(id);
            }
        }
    }

}

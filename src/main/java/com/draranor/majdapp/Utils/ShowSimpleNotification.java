/*
 * Posts one notification per call on the "general" channel, creating the channel first on Android
 * 8 and later. The tap opens BottomNavigationActivity with any given extras. Each call takes a
 * fresh id from the clock, used both as the PendingIntent request code and as the notification id,
 * so later notifications sit beside earlier ones instead of replacing them.
 */
package com.draranor.majdapp.Utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.R;

/** Posts a system notification (on the app's channel); tapping it opens the home screen. */
public class ShowSimpleNotification {

    /**
     * The same id is used to create the channel and to build each notification, so changing it
     * moves new notifications to a different channel.
     */
    public static final String CHANNEL_ID = "general";

    /**
     * Same as the four-argument form, with no extras added to the opening Intent.
     */
    public static void ShowNotification(Context context, String title, String message) {
        ShowNotification(context, title, message, null);
    }

    /** extras (may be null) are put on the Intent that opens BottomNavigationActivity. */
    public static void ShowNotification(Context context, String title, String message, Bundle extras) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification service the call returns silently and nothing is posted.
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so running
            // this on every call is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // NEW_TASK lets a non-activity context, such as a service, start the activity. CLEAR_TOP
        // reuses an existing home screen and closes the screens above it.
        Intent intent = new Intent(context, BottomNavigationActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The cast keeps only the low 32 bits of the milliseconds, so the id can be negative. Both
        // PendingIntent and notify accept any int.
        int id = (int) System.currentTimeMillis();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marks the PendingIntent immutable on Android 6 and later; newer platform versions
            // require a mutability flag.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_bell_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(id, builder.build());
    }
}

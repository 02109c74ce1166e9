package com.draranor.majdapp.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.draranor.majdapp.R;
import com.draranor.majdapp.SQLDB.DBHelper;
import com.draranor.majdapp.Utils.ShowSimpleNotification;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import java.util.Map;

/**
 * Receives push messages: a new token is kept for sign-up/sign-in, and each message is stored for
 * the notifications tab (unviewed), announced to the home screen's bell with the
 * "notifications_broadcast" broadcast, and posted as a notification whose tap opens
 * BottomNavigationActivity with the message's data as extras (its "targetActivity" routes it).
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("Firebase ", "new token");
        getApplicationContext().getSharedPreferences("my_firebase_id", MODE_PRIVATE).edit().putString("regId", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        String title = data.containsKey("title") ? data.get("title") : getString(R.string.home_new_notification);
        String message = data.containsKey("body") ? data.get("body") : data.containsKey("message") ? data.get("message") : "";

        new DBHelper(getApplicationContext()).insertNotification(title, message, new JSONObject(data).toString());
        getApplicationContext().sendBroadcast(new Intent("notifications_broadcast").setPackage(getPackageName()));

        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet())
            extras.putString(entry.getKey(), entry.getValue());
        ShowSimpleNotification.ShowNotification(getApplicationContext(), title, message, extras);
    }
}

// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging needs
// Google Play services and a Firebase project): a plain Service whose callbacks are called by whoever
// delivers a message (the tests).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

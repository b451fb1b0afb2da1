/*
 * Stand-in for FirebaseMessagingService of Google's Firebase client library (firebase-messaging):
 * messages and tokens come only through Google's servers, which can't be reached from here. This
 * one is a plain service whose two callbacks the deliverer calls directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

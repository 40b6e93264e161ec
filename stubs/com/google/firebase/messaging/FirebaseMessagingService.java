// Stand-in for Firebase's FirebaseMessagingService: Maven Central's firebase-messaging is built on
// AndroidX, not this code's support library, and pushes come from Google's unreachable servers.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

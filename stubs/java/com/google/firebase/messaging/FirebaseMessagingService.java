// Stand-in for com.google.firebase.messaging.FirebaseMessagingService of Google's
// firebase-messaging library (not served by Maven Central). Not the library itself:
// it keeps only the two callbacks the app overrides; whatever plays Firebase's part
// (a test, a local push source) calls them on a started instance.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null here. The library's service returns its own binder.
        return null;
    }
}

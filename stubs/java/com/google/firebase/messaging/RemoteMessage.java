// Stand-in for com.google.firebase.messaging.RemoteMessage of Google's firebase-messaging
// library (not served by Maven Central). Not the library itself: only the data payload
// that GcmBroadcastReceiver reads, with a public constructor so that whatever plays
// Firebase's part can deliver a message.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    /**
     * The library's class has no Map constructor. It is built from a Bundle or with
     * RemoteMessage.Builder.
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = data == null ? new HashMap<String, String>() : new HashMap<String, String>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}

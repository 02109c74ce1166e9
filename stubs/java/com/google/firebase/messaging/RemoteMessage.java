// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging needs Google Play
// services and a Firebase project): a push message's data payload.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data != null ? data : Collections.<String, String>emptyMap()));
    }

    public Map<String, String> getData() {
        return data;
    }
}

/*
 * Stand-in for RemoteMessage of Google's Firebase client library (firebase-messaging): its push
 * messages come only through Google's servers, which can't be reached from here. This one is a
 * message with its data, made by whoever delivers it to the push service.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}

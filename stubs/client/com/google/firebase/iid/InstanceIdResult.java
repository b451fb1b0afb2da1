/*
 * Stand-in for InstanceIdResult of Google's Firebase client library (firebase-iid), which can't
 * be used here: see FirebaseInstanceId.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}

/*
 * Stand-in for Firebase's FirebaseInstanceId (17.x API): the app instance's registration token, made
 * on first use and made anew on each refresh (FirebaseInstanceIdService).
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Never null here, unlike Firebase.
     */
    public synchronized String getToken() {
        if (token == null) {
            refresh();
        }
        return token;
    }

    synchronized void refresh() {
        token = UUID.randomUUID().toString().replace("-", "");
    }
}

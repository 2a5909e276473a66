/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (17.x API): topic subscription. The
 * topics subscribed so far are kept (and printed) so a run or a test can read them.
 */
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    /** The topics this app is subscribed to. */
    public static final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
        synchronized (topics) {
            topics.add(topic);
        }
        System.out.println("FirebaseMessaging subscribe " + topic);
    }

    public void unsubscribeFromTopic(String topic) {
        synchronized (topics) {
            topics.remove(topic);
        }
        System.out.println("FirebaseMessaging unsubscribe " + topic);
    }
}

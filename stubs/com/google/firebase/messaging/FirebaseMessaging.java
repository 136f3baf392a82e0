// Stand-in for Firebase Cloud Messaging's client (the real SDK needs Google Play services and Google's servers).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    /** The topics this install is subscribed to. */
    public final Set<String> subscribedTopics = new LinkedHashSet<>();
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * Returns an already completed task that never fails, whereas the real subscription goes
     * through the network.
     */
    public Task<Void> subscribeToTopic(String topic) {
        subscribedTopics.add(topic);
        return Tasks.forResult(null);
    }

    /** This install's registration token: made once at random, the same on each later call. */
    public synchronized Task<String> getToken() {
        if (token == null) {
            // Random hex, unlike the real token, which Google's servers issue.
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return Tasks.forResult(token);
    }
}

// Stand-in for Firebase Cloud Messaging's message: made from the Bundle the push service delivers, where "from"
// names the sender, a Bundle under "notification" holds "title" and "body", and every other String is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        // Only "from" is kept out of data, while the real class also drops reserved keys, such as
        // those starting with "google." or "gcm.".
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!key.equals("from") && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        Bundle shown = bundle.getBundle("notification");
        notification = shown == null ? null : new Notification(shown.getString("title"), shown.getString("body"));
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Null when the message carries no notification. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}

// Stand-in for Firebase Cloud Messaging's RemoteMessage: push delivery cannot happen here, so the
// host builds one from a map of data and hands it to the service.
package com.google.firebase.messaging;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds only a copy of the data map passed in; the SDK's message also gives the sender, message id
 * and notification.
 */
public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new LinkedHashMap<>(data);
    }

    /**
     * The message's data. The same mutable map on every call.
     */
    public Map<String, String> getData() {
        return data;
    }
}

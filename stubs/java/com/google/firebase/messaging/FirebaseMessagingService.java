// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: push delivery cannot happen
// here, so nothing calls onMessageReceived but the host, with a RemoteMessage it built.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Abstract here, so every subclass must override it; in the SDK it has an empty body and
     * overriding is optional.
     */
    public abstract void onMessageReceived(RemoteMessage remoteMessage);
}

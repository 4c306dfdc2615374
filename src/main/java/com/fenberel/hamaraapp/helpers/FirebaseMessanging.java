/*
 * Handles incoming push messages. Each data payload is stored as a row in the notification table,
 * marked unseen and stamped with the current date. Unless the pref_notify setting is off, it is
 * also shown as a system notification. Tapping that notification sends a broadcast carrying the
 * title and link to MyBroadcastReceiver, which marks the row seen and opens the link. The raw
 * payload text is also saved in preferences.
 */
package com.fenberel.hamaraapp.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.database.BookmarkStore;
import com.fenberel.hamaraapp.data.prefs.PreferenceStore;
import com.fenberel.hamaraapp.home.DateUtils;
import com.fenberel.hamaraapp.utils.AppUtils;

import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class FirebaseMessanging extends FirebaseMessagingService {
    BookmarkStore database;

    public void showNotification(Context context, String title, String message, String link, String type) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        Random random = new Random();
        // nextInt(15) gives 0 to 14, so the id falls between 65 and 79; a new notification that
        // draws an id already on screen replaces it.
        int notificationId = random.nextInt(15) + 65;

        // after the tap, the receiver marks the row as seen
        Intent notificationIntent = new Intent(this, MyBroadcastReceiver.class)
                .putExtra("alert_title", title).putExtra("data", link);
        // The notification id is the request code, so each shown notification keeps its own
        // PendingIntent with its own title and link.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title).setSmallIcon(R.drawable.siloute).setContentIntent(pendingIntent)
                .setContentText(message).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        notificationManager.notify(notificationId, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> map = remoteMessage.getData();
        // The string form of the whole map is used only in the log line below.
        String message = map.toString();
        String title = map.get("alert_title");

        AppUtils.log("MyFirebaseMsgService , pushMessage :: message = " + message + " , title = " + title);
        PreferenceStore prefs = new PreferenceStore(this);
        database = new BookmarkStore(this);

        // Adds flag "0" (unseen) and the receive time before storing; MyBroadcastReceiver later
        // sets flag to "1" for the matching title.
        map.put("flag", "0");
        map.put("date", DateUtils.getCurrentDateTime());

        JSONObject json = new JSONObject(map);

        // getColumns is given a fixed sample record, not this payload, so the same column list is
        // passed to insert for every message.
        database.insert("notification", json, database.getColumns("{\"alert_title\":\"test1\",\"alert_message\":\"messagemessagem,\",\"data\":\"http://www.facebook.com\",\"date\":\"2016-11-28 11:00:00\",\"flag\":\"0\",\"type\":\"message\"}"));
        // pref_notify defaults to true, so notifications show until the user turns them off; the
        // row above is stored either way.
        if (prefs.getBoolean("pref_notify", true)) {
            showNotification(this, map.get("alert_title"), map.get("alert_message"), map.get("data"), map.get("type"));
        }


        // Keeps the raw payload text under the "notification" key.
        prefs.saveString("notification", remoteMessage.getData().toString());
    }
}

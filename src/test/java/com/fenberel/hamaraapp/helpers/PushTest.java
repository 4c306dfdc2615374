/*
 * Feeds Firebase data messages into the app's FirebaseMessanging service and checks three effects.
 * A row is added to BookmarkStore's notification table; a system notification is posted while the
 * pref_notify preference allows it; and a tap intent is aimed at MyBroadcastReceiver. The receiver
 * marks that row as read, lowers the unread count and opens either the message's link or
 * MainActivity. push() is the shared entry point, and both tests read the database and
 * notifications back through the same Robolectric application.
 */
package com.fenberel.hamaraapp.helpers;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenberel.hamaraapp.data.database.BookmarkStore;
import com.fenberel.hamaraapp.home.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Provides the Robolectric application through which the store, the notification manager and
     * the preferences are all reached.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** What the push service does with a data message, as delivery would hand it over. */
    public static void push(String title, String message, String link) {
        // The map carries the keys a delivered data message holds. Only the link is optional: with
        // null, the data key is left out entirely rather than stored as null.
        Map<String, String> data = new HashMap<>();
        data.put("alert_title", title);
        data.put("alert_message", message);
        if (link != null) data.put("data", link);
        data.put("type", "message");
        // The service is created through Robolectric and the message is handed straight to
        // onMessageReceived on the test thread.
        Robolectric.setupService(FirebaseMessanging.class).onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Lists the notifications currently posted to the system NotificationManager.
     */
    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
    }

    @Test
    public void messageIsStoredNotifiedAndItsTapOpensTheLink() throws Exception {
        BookmarkStore store = new BookmarkStore(app);
        // Each round cancels all notifications and empties the table so both counts start at zero.
        // With ids drawn from 15, a round repeats only when the two ids collide, about 1 time in
        // 15.
        do { // ids are drawn at random from 15; a repeated id replaces the older notification
            app.getSystemService(NotificationManager.class).cancelAll();
            store.clearTable("notification");
            push("Budget day", "What changes for you", "http://news.example/budget");
            push("Happy Diwali", "Greetings from the team", null);
        } while (notifications().size() < 2);
        // Index 1 holds the first message pushed, so getNotifications lists the newest row first.
        JSONObject row = store.getNotifications().getJSONObject(1);
        assertEquals("What changes for you", row.getString("alert_message"));
        assertEquals("http://news.example/budget", row.getString("data"));
        // Flag "0" marks an unread row. getNotificationCount counts those rows: 2 here, then 1
        // after one tap.
        assertEquals("0", row.getString("flag"));
        assertFalse(row.getString("date").isEmpty());
        assertEquals(2, store.getNotificationCount());

        // The notification is found by title because the order of getAllNotifications follows the
        // random ids, not the push order.
        Notification shown = null;
        for (Notification n : notifications().getAllNotifications()) {
            if ("Budget day".equals(n.extras.getString(Notification.EXTRA_TITLE))) shown = n;
        }
        assertEquals("What changes for you", shown.extras.getString(Notification.EXTRA_TEXT));

        // Reads the broadcast intent inside the PendingIntent without sending it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MyBroadcastReceiver.class.getName(), tap.getComponent().getClassName());
        shown.contentIntent.send(); // the older one: its own link and row
        // The receiver runs on the main looper, so the looper is idled before its effects are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the tapped row changes: row 1 goes to "1", row 0 stays "0", and the unread count
        // drops from 2 to 1.
        assertEquals("1", store.getNotifications().getJSONObject(1).getString("flag"));
        assertEquals("0", store.getNotifications().getJSONObject(0).getString("flag"));
        assertEquals(1, store.getNotificationCount());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://news.example/budget", opened.getDataString());
        // Android requires this flag when an activity is started from a non-activity context, such
        // as a receiver.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void withNotificationsOffTheMessageIsOnlyStoredAndATapWithoutLinkOpensMain() throws Exception {
        // commit writes synchronously, so the service sees notifications switched off before push
        // reads the preference.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_notify", false).commit();
        push("Happy Diwali", "Greetings from the team", null);
        shadowOf(Looper.getMainLooper()).idle();
        // With notifications off, nothing is posted, yet the next lines show the row was still
        // stored.
        assertEquals(0, notifications().size());
        BookmarkStore store = new BookmarkStore(app);
        assertEquals(1, store.getNotificationCount());

        // The receiver is called directly with only a title extra and no data link. It still
        // clears the one unread row and falls back to opening MainActivity.
        new MyBroadcastReceiver().onReceive(app, new Intent(app, MyBroadcastReceiver.class).putExtra("alert_title", "Happy Diwali"));
        assertEquals(0, store.getNotificationCount());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

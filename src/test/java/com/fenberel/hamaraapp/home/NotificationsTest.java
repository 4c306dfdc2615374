/*
 * Checks the notification list reached from the toolbar badge. Three pushed notifications raise
 * the badge to 3 and the list shows the newest first. Long messages collapse with a more toggle, a
 * tap marks a row read and opens its link, and mark-all and clear-all update the store, the badge
 * and the empty state. openNotifications is the shared setup: it pushes, builds MainActivity and
 * opens NotificationFragment. row() forces a layout pass so view holders exist for the positions
 * asked for.
 */
package com.fenberel.hamaraapp.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenberel.hamaraapp.ApiStandIn;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.database.BookmarkStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.fenberel.hamaraapp.helpers.PushTest.push;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * LONG and RAIN are both past the collapse length, while the third message is short, so its
     * row shows no more toggle.
     */
    static final String LONG = "Polling opens at seven in the morning across all districts of the state today";
    static final String RAIN = "Heavy rain expected tonight in the coastal districts; schools stay closed tomorrow";

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStandIn.start();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The badge on the toolbar's notification icon, after the menu is rebuilt. */
    static TextView badge(MainActivity main) {
        // Invalidating the menu and idling makes the options menu rebuild, so the badge reads the
        // unread count from the store again.
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return (TextView) main.findViewById(R.id.notif_count);
    }

    static View row(RecyclerView rv, int position) {
        // Measures and lays out the list at its current size so RecyclerView binds rows; without
        // this, findViewHolderForAdapterPosition can return null for a row that was never bound.
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    MainActivity openNotifications() {
        // Pushed in this order, so the last push sits at position 0 and "Election day" at position
        // 2.
        push("Election day", LONG, "http://news.example/polls");
        push("Rain alert", RAIN, "http://news.example/rain");
        push("Cricket", "India won by 5 wickets", "http://news.example/cricket");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView badge = badge(main);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        main.findViewById(R.id.nt_count).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof NotificationFragment);
        assertEquals(main.getString(R.string.notification), main.getSupportActionBar().getTitle());
        return main;
    }

    @Test
    public void listExpandsAndATapMarksReadAndOpensTheLink() {
        MainActivity main = openNotifications();
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.rv_radio);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Cricket", text(row(rv, 0), R.id.title));
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.more).getVisibility());

        View election = row(rv, 2);
        // A collapsed message keeps its first 49 characters and appends "... (more)"; tapping more
        // switches between that and the full text.
        assertEquals(LONG.substring(0, 49) + "... (more)", text(election, R.id.message));
        election.findViewById(R.id.more).performClick();
        assertEquals(LONG, text(election, R.id.message));
        View rain = row(rv, 1);
        rain.findViewById(R.id.more).performClick(); // another row expands on its own
        assertEquals(RAIN, text(rain, R.id.message));
        // A second tap on the same row collapses it again.
        election.findViewById(R.id.more).performClick();
        assertEquals(LONG.substring(0, 49) + "... (more)", text(election, R.id.message));

        election.performClick();
        // A read row is drawn at alpha 0.7, and the tap also lowers the unread count in the store
        // and on the badge from 3 to 2.
        assertEquals(0.7f, election.getAlpha(), 0.001);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://news.example/polls", opened.getDataString());
        assertEquals(2, new BookmarkStore(main).getNotificationCount());
        assertEquals("2", badge(main).getText().toString());
    }

    @Test
    public void markAllReadAndClearAll() {
        MainActivity main = openNotifications();
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.rv_radio);
        // Mark-all sets every row read: the unread count drops to 0, the badge hides and the rows
        // dim to 0.7.
        main.findViewById(R.id.mark).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, new BookmarkStore(main).getNotificationCount());
        assertEquals(View.GONE, ((TextView) main.findViewById(R.id.notif_count)).getVisibility());
        assertEquals(0.7f, row(rv, 1).getAlpha(), 0.001);

        // Clear-all asks first; after confirming, the adapter and the notification table are both
        // empty and the loading panel shows the empty-list message.
        main.findViewById(R.id.clear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(0, new BookmarkStore(main).getNotifications().length());
        assertEquals("No Notifications yet.", text(main.getWindow().getDecorView(), R.id.tv_load));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_loading).getVisibility());
    }
}

/*
 * Checks the calendar screen opened from the drawer. Events fetched from the API server are stored
 * under the "events" preference, filtered to the month the calendar shows, and marked when they
 * offer ecards. Tapping an event opens a dialog whose positive button, shown only for events with
 * ecards, starts EcardsTabActivity. goToMonth changes the month by tapping the arrows, so the
 * fragment's own month-change handling refills the list. The offline test plants a cached events
 * array for the current month and shows that the cache alone fills the list.
 */
package com.fenberel.hamaraapp.events;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenberel.hamaraapp.ApiStandIn;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.ecard.EcardsTabActivity;
import com.fenberel.hamaraapp.home.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventsCalendarFragmentTest {

    /**
     * Set by openCalendar and read by the helpers below.
     */
    MainActivity activity;
    EventsCalendarFragment calendar;
    RecyclerView list;

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStandIn.start();
    }

    private void openCalendar() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onNavigationItemSelected(((NavigationView) activity.getWindow().getDecorView()
                .findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_calender));
        // The fragment transaction runs on the looper, so it must idle before the calendar
        // fragment and its list can be found.
        shadowOf(Looper.getMainLooper()).idle();
        calendar = (EventsCalendarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        list = calendar.getView().findViewById(R.id.events_view);
    }

    /** Taps the month arrow as often as it takes to show month (1-12) of year, as a user would. */
    private void goToMonth(int year, int month) {
        Calendar now = Calendar.getInstance();
        // diff counts months from now to the target; month is 1-based and Calendar.MONTH is
        // 0-based. Worked example: from MONTH 2 of year Y to month 12 of Y, diff = 0 * 12 + 12 - 1
        // - 2 = 9 taps on the right arrow, and a negative diff taps the left arrow.
        int diff = (year - now.get(Calendar.YEAR)) * 12 + month - 1 - now.get(Calendar.MONTH);
        Button arrow = diff > 0 ? calendar.calendar.getRightArrowButton() : calendar.calendar.getLeftArrowButton();
        // With diff 0 there are no taps and the current month stays.
        for (int i = 0; i < Math.abs(diff); i++) arrow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int i) {
        // Child index matches list position only while every row is laid out, since getChildAt
        // returns laid-out views.
        return list.getChildAt(i);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private AlertDialog tap(View row) {
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void monthViewListsTheMonthsEventsAndSendsEcardsForOne() throws Exception {
        openCalendar();
        assertTrue(calendar.calendar.isAdded());
        // Waits until the fetched events are stored, so the month switch that follows works on
        // loaded data.
        ApiStandIn.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).contains("events"));
        goToMonth(2026, 12);
        // Only the shown month's events are listed, in the order the titles below assert.
        assertEquals(3, list.getChildCount());
        assertEquals("Human Rights Day", text(row(0), R.id.title));
        assertEquals("Vijay Diwas", text(row(1), R.id.title));
        assertEquals("Christmas", text(row(2), R.id.title));
        assertTrue(text(row(2), R.id.date).contains("25"));
        // The card marker appears only on events that offer ecards.
        assertEquals(View.GONE, row(0).findViewById(R.id.card).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.card).getVisibility());

        AlertDialog plain = tap(row(1));
        assertEquals("Commemorates the victory of 1971.", ((TextView) plain.findViewById(android.R.id.message)).getText().toString());
        // An event without ecards gets a dialog with its positive button hidden.
        assertEquals(View.GONE, plain.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        plain.dismiss();

        AlertDialog christmas = tap(row(2));
        assertEquals("Celebrate Christmas with your loved ones. Send a greeting card!",
                ((TextView) christmas.findViewById(android.R.id.message)).getText().toString().trim());
        assertEquals("Send Ecard / Message", christmas.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button passes the event's id and title as the "id" and "event" extras.
        christmas.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EcardsTabActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("13", started.getStringExtra("id"));
        assertEquals("Christmas", started.getStringExtra("event"));

        goToMonth(2027, 1); // the next month lists its own events
        assertEquals(4, list.getChildCount());
        assertEquals("New Year 2027", text(row(0), R.id.title));
    }

    @Test
    public void offlineItShowsTheCachedEventsAndAnEmptyMonthSaysSo() {
        // The network is removed before the activity exists, so the calendar's first load has to
        // fall back to the cached array.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The stored date uses the current month so the event falls in the month shown on open;
        // "-05" fixes the day.
        String thisMonth = new SimpleDateFormat("yyyy-MM").format(new Date());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("events", "[{\"id\":\"9\",\"Title\":\"Cached Day\",\"Date\":\"" + thisMonth
                        + "-05\",\"Summary\":\"\",\"has_ecards\":\"0\"}]").commit();
        openCalendar();
        assertEquals(1, list.getChildCount());
        assertEquals("Cached Day", text(row(0), R.id.title));
        TextView noData = calendar.getView().findViewById(R.id.nodata);
        assertEquals(View.GONE, noData.getVisibility());
        AlertDialog dialog = tap(row(0));
        // An empty Summary makes the dialog show its fallback text.
        assertEquals("No information available", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        // The next month has no cached events, so the adapter empties and the nodata text appears.
        calendar.calendar.getRightArrowButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals("No data available", noData.getText().toString());
    }
}

/*
 * Tests the currency converter reached from the drawer. It reads exchange rates from the "home"
 * preference stored by the home screen's load, or fetches the home data itself when that entry is
 * missing. From these it fills two currency spinners, a conversion result, a per-unit rate line
 * and a rupee rate list. Each test first waits for the home screen's news to appear, so the home
 * load has finished before "home" is removed or replaced.
 */
package com.fenberel.hamaraapp.forex;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenberel.hamaraapp.ApiStandIn;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.home.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForexFragmentTest {

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStandIn.start();
    }

    /** Starts the app, lets the home screen finish its own load, then opens the converter from the drawer. */
    private static MainActivity openCurrency(boolean dropCachedHome) throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout news = find(a, R.id.ll_news);
        ApiStandIn.waitFor(() -> news.getChildCount() > 0);
        // With dropCachedHome the stored home data is removed, which makes the converter fetch
        // rates itself; without it the converter reads what the home screen stored.
        if (dropCachedHome) PreferenceManager.getDefaultSharedPreferences(a).edit().remove("home").commit();
        a.onNavigationItemSelected(((NavigationView) find(a, R.id.nav_view)).getMenu().findItem(R.id.nav_currency));
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * The generic return lets callers assign to Spinner, EditText and similar types without a
     * cast; a wrong type fails with ClassCastException at the caller.
     */
    private static <T extends View> T find(MainActivity a, int id) {
        return a.getWindow().getDecorView().findViewById(id);
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    @Test
    public void convertsWithRatesItFetchesItself() throws Exception {
        MainActivity a = openCurrency(true);
        Spinner from = find(a, R.id.spn1), to = find(a, R.id.spn2);
        // The rates come from the server, so the spinner stays empty until waitFor sees items; the
        // fetch also stores "home" again.
        ApiStandIn.waitFor(() -> from.getCount() > 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).contains("home"));
        assertEquals(109, from.getCount());
        assertEquals("USD", text(from.getSelectedView(), R.id.country));
        assertEquals("INR", text(to.getSelectedView(), R.id.country));
        assertNotNull(((ImageView) from.getSelectedView().findViewById(R.id.icon)).getDrawable());
        // One dollar shows as 84.6 rupees with four decimals; typing 100 then gives 100 * 84.6 =
        // 8460.00 with two.
        assertEquals("$ 1  = ₹ 84.6000", text(a, R.id.forex1));

        ((EditText) find(a, R.id.input1)).setText("100");
        assertEquals("₹ 8460.00", text(a, R.id.result));

        // Swap exchanges the two spinners and converts the same 100 the other way: 100 / 84.6 is
        // about 1.182, shown as 1.18, and the unit rate 1 / 84.6 of about 0.01182 shows as 0.0118.
        find(a, R.id.swap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("INR", text(from.getSelectedView(), R.id.country));
        assertEquals("$ 1.18", text(a, R.id.result));
        assertEquals("₹ 1  = $ 0.0118", text(a, R.id.forex1));

        // rupee rates list: one row per currency, each worth inrRate / rate rupees
        RecyclerView rates = find(a, R.id.rv_forex);
        assertEquals(109, rates.getAdapter().getItemCount());
        View first = rates.getChildAt(0);
        assertEquals("Afghanistan [Afghan Afghani(؋)]", text(first, R.id.currency));
        // Worked example: the row's rate of 70.5 gives 84.6 / 70.5 = 1.2, shown as ₹ 1.2000, the
        // rupee value of one unit of that currency.
        assertEquals(String.format("₹ %.4f", 84.6 / 70.5), text(first, R.id.rate));
        assertNotNull(((ImageView) first.findViewById(R.id.img)).getDrawable());
    }

    @Test
    public void usesTheCachedHomeAndFlagsAnEmptyOrBadAmount() throws Exception {
        MainActivity a = openCurrency(false);
        Spinner from = find(a, R.id.spn1);
        assertEquals(109, from.getCount()); // no wait: filled from the cache at once
        assertEquals(View.GONE, find(a, R.id.nodata).getVisibility());

        EditText amount = find(a, R.id.input1);
        amount.setText("2");
        // 2 * 84.6 = 169.2, shown with two decimals.
        assertEquals("₹ 169.20", text(a, R.id.result));
        assertNull(amount.getError());
        // Empty or unparsable input sets the error and leaves the last valid result in place, as
        // the 169.20 check below shows.
        amount.setText("");
        assertEquals("Invalid amount", amount.getError().toString());
        amount.setText("1.2.3");
        assertEquals("Invalid amount", amount.getError().toString());
        assertEquals("₹ 169.20", text(a, R.id.result));
        assertFalse(text(a, R.id.disclaimer).isEmpty());
    }

    @Test
    public void unreadableCachedRatesShowNoDataAndTypingDoesNotFail() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout news = find(a, R.id.ll_news);
        ApiStandIn.waitFor(() -> news.getChildCount() > 0);
        // An empty JSON object replaces "home", so there are no rates to read: nodata shows, and
        // typing and swapping must not throw.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("home", "{}").commit();
        a.onNavigationItemSelected(((NavigationView) find(a, R.id.nav_view)).getMenu().findItem(R.id.nav_currency));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, find(a, R.id.nodata).getVisibility());
        ((EditText) find(a, R.id.input1)).setText("100");
        find(a, R.id.swap).performClick();
        // With no rates, swapping leaves the result empty instead of converting.
        assertEquals("", text(a, R.id.result));
    }
}

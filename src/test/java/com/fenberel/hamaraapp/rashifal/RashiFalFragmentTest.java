/*
 * Robolectric tests of the rashifal screen opened from the navigation drawer. Before each test the
 * static MyApplication.selectedTab is set to 3 and the saved own rashi to "2". The screen is then
 * opened, and setup waits until it shows four period tabs and a visible page. shownPage finds the
 * page the user sees among the screen's child fragments, and it is used both to check the tab
 * contents and to check that only the own rashi's row keeps the highlight colour.
 */
package com.fenberel.hamaraapp.rashifal;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenberel.hamaraapp.ApiStandIn;
import com.fenberel.hamaraapp.MyApplication;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.home.MainActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RashiFalFragmentTest {

    MainActivity main;
    TabLayout tabs;

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStandIn.start();
    }

    @Before
    public void openRashifalWithOwnRashiGemini() throws Exception {
        // Starting from 3 lets the first test prove that opening the screen resets the tab to 0.
        MyApplication.selectedTab = 3; // as an earlier visit may leave it
        // commit writes at once, so the activity built next already reads rashi "2".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_rashi", "2").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        main.onNavigationItemSelected(((NavigationView) root.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_rashi));
        shadowOf(Looper.getMainLooper()).idle();
        tabs = root.findViewById(R.id.tabs);
        // Blocks until the four tabs exist and a visible list page is found, so the tests never
        // read a half-built screen.
        ApiStandIn.waitFor(() -> tabs.getTabCount() == 4 && shownPage() != null);
    }

    /** The period page the pager shows now. */
    private View shownPage() {
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        for (Fragment f : screen.getChildFragmentManager().getFragments())
            if (f instanceof RashiFalFragment.RashiListFragment && f.getUserVisibleHint()) return f.getView();
        return null;
    }

    private RecyclerView shownList() {
        return shownPage().findViewById(R.id.rv_rashi);
    }

    private static int green(View row) {
        // Gives 0 for a row whose background is not a plain colour, so an unhighlighted row
        // compares to 0.
        return row.getBackground() instanceof ColorDrawable ? ((ColorDrawable) row.getBackground()).getColor() : 0;
    }

    @Test
    public void periodTabsListTwelveRashisAndARowOpensItsDetailOnThatPeriod() {
        String[] periods = main.getResources().getStringArray(R.array.tab_rashi);
        for (int i = 0; i < 4; i++) assertEquals(periods[i], tabs.getTabAt(i).getText().toString());
        // Opening the screen reset the tab left at 3 to the first (daily) period.
        assertEquals(0, MyApplication.selectedTab);
        assertEquals("15 December 2026, Tuesday", ((TextView) shownPage().findViewById(R.id.date)).getText().toString());
        RecyclerView daily = shownList();
        assertEquals(12, daily.getAdapter().getItemCount());
        assertEquals("मेष (Aries)", ((TextView) daily.getChildAt(0).findViewById(R.id.title)).getText().toString());

        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, MyApplication.selectedTab);
        assertEquals("December 2026", ((TextView) shownPage().findViewById(R.id.date)).getText().toString());
        shownList().getChildAt(1).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The row at position 1 sends rashi_id "1", the same index the detail title uses in the
        // rashi array.
        assertEquals("1", started.getStringExtra("rashi_id"));

        RashiFalDetailActivity detail = Robolectric.buildActivity(RashiFalDetailActivity.class, started).setup().get();
        assertEquals(main.getResources().getStringArray(R.array.rashi)[1], detail.getTitle().toString());
        ViewPager pager = (ViewPager) detail.findViewById(R.id.container);
        // The detail opens on the period of the tab that was chosen, here 2.
        assertEquals(2, pager.getCurrentItem());
        // FragmentPagerAdapter tags its fragments "android:switcher:" + container id + ":" +
        // position, so this finds page 2.
        Fragment monthly = detail.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":2");
        // Reads the HTML that the page gave to loadDataWithBaseURL; it starts with the period
        // heading followed by the text.
        String page = shadowOf((WebView) monthly.getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.startsWith("<h3>December 2026</h3><hr>A pending task finally gets cleared"));
    }

    @Test
    public void onlyTheOwnRashiIsHighlightedAlsoAfterScrolling() {
        RecyclerView daily = shownList();
        // The saved own rashi "2" is highlighted at adapter position 2, and the others have no
        // colour.
        int highlight = main.getResources().getColor(R.color.h_green_100);
        assertEquals(highlight, green(daily.findViewHolderForAdapterPosition(2).itemView));
        assertEquals(0, green(daily.findViewHolderForAdapterPosition(0).itemView));
        // Thirty steps of 40 px scroll 1200 px in all, so rows leave the screen and their holders
        // are bound again at other positions. A highlight left on a recycled row would fail the
        // check below.
        for (int step = 0; step < 30; step++) { // scrolled like a finger, so rows are recycled
            daily.scrollBy(0, 40);
            for (int i = 0; i < daily.getChildCount(); i++) {
                View row = daily.getChildAt(i);
                int position = daily.getChildAdapterPosition(row);
                assertEquals("row " + position, position == 2 ? highlight : 0, green(row));
            }
        }
    }
}

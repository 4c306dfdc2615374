/*
 * Covers the news screens: the three-tab pager opened from home's "see all", paging in the latest
 * tab, the sources tab and NewsActivity with its cache, the bookmarks tab, WebViewActivity's more
 * menu, and the deep link into it. Most tests start through openNewsTabs, which waits until home
 * shows five news and five video rows, because that load also saves the home data the sources tab
 * reads. tab() switches the pager and returns that page's list, and idle() advances the looper 50
 * ms so short delays posted by the screens also run. Offline branches are reached by clearing the
 * active network on the shadow ConnectivityManager.
 */
package com.fenberel.hamaraapp.news;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenberel.hamaraapp.ApiStandIn;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.database.BookmarkStore;
import com.fenberel.hamaraapp.home.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Set by openNewsTabs; pager is looked up again whenever News is reopened, because a new pager
     * is built then.
     */
    MainActivity a;
    ViewPager pager;

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStandIn.start();
    }

    /** Starts the app, waits for the home rows (which saves the home data), opens News by "see all". */
    void openNewsTabs(boolean starOnHome) throws Exception {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout home = (LinearLayout) a.findViewById(R.id.ll_news), videos = (LinearLayout) a.findViewById(R.id.ll_videos);
        // waitFor keeps checking until both lists hold five children; the two lists fill
        // independently.
        ApiStandIn.waitFor(() -> home.getChildCount() == 5 && videos.getChildCount() == 5);
        if (starOnHome) {
            // Stars the second home news row and the first home video row, so the bookmarks tab
            // can show that only the news item is listed.
            home.getChildAt(1).findViewById(R.id.fab).performClick();
            videos.getChildAt(0).findViewById(R.id.fab).performClick();
        }
        // Clears intents left from the home load, so later checks see only the intents started by
        // the news screens.
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(R.id.see_all).performClick();
        idle();
        pager = (ViewPager) a.findViewById(R.id.container);
    }

    RecyclerView tab(int position) {
        pager.setCurrentItem(position);
        idle();
        // instantiateItem returns the fragment already created for that position, which gives
        // access to the page's own RecyclerView.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        return (RecyclerView) page.getView().findViewById(R.id.rv_radio);
    }

    static void idle() {
        // idleFor advances the clock by 50 ms instead of only running due tasks, so work delayed
        // by up to that long also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void scrollToEnd(RecyclerView list) {
        // Scrolling to the last adapter position brings the loading row on screen, which triggers
        // the next page request.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
    }

    static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    @Test
    public void latestNewsPagesTenAtATimeUntilAShortPage() throws Exception {
        openNewsTabs(false);
        assertEquals(3, pager.getAdapter().getCount());
        String[] titles = a.getResources().getStringArray(R.array.tab_news);
        assertEquals(titles[0], pager.getAdapter().getPageTitle(0));
        assertEquals(titles[2], pager.getAdapter().getPageTitle(2));
        RecyclerView latest = tab(0);
        // The first page, and the second, which the scroll listener asks for while the list still
        // shows only its loading row; each page has ten rows, plus the loading row.
        ApiStandIn.waitFor(() -> latest.getAdapter().getItemCount() == 21);
        assertEquals("Winter session of Parliament passes new data protection amendment",
                text(latest.getChildAt(0), R.id.title));
        // The 20 rows already loaded plus six from the third page give 26; six is fewer than ten,
        // so no loading row follows them and paging stops.
        scrollToEnd(latest);
        ApiStandIn.waitFor(() -> latest.getAdapter().getItemCount() == 26); // six more, no loading row
        scrollToEnd(latest);
        // Position 25 is the last row, the final item of the short third page.
        View last = latest.findViewHolderForAdapterPosition(25).itemView;
        assertTrue(text(last, R.id.title).startsWith("पुस्तक मेले में बच्चों"));

        // Home, then News again within the cache time: the pages come from the cache.
        a.onBackPressed();
        idle();
        // Calls onNavigationItemSelected directly with the News item, the same path a drawer tap
        // takes.
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_news));
        idle();
        pager = (ViewPager) a.findViewById(R.id.container);
        RecyclerView again = tab(0);
        // The scroll is repeated inside the wait so each cached page is requested in turn until
        // all 26 rows are back.
        ApiStandIn.waitFor(() -> {
            scrollToEnd(again);
            return again.getAdapter().getItemCount() == 26;
        });
    }

    @Test
    public void sourcesFromTheHomeDataOpenNewsActivityForThatSource() throws Exception {
        openNewsTabs(false);
        RecyclerView sources = tab(1);
        // The sources tab lists the sources from the saved home data; the row at position 1 is
        // used below.
        assertEquals(3, sources.getAdapter().getItemCount());
        View metro = sources.getChildAt(1);
        assertEquals("Metro Herald", text(metro, R.id.sitename));
        metro.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), open.getComponent().getClassName());
        // The source extra is the slug, while the title shown is the display name.
        assertEquals("metro-herald", open.getStringExtra("source"));

        NewsActivity n = Robolectric.buildActivity(NewsActivity.class, open).setup().get();
        assertEquals("Metro Herald", n.getTitle());
        RecyclerView list = (RecyclerView) n.findViewById(R.id.rv_news);
        // Nine rows, fewer than ten, so no loading row is appended.
        ApiStandIn.waitFor(() -> list.getAdapter().getItemCount() == 9);
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals("Metro Herald", text(list.getChildAt(i), R.id.author));

        // Reopened after its cached page went stale: the cached page shows, then the network's
        // first page replaces it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        // The fetch time for a request is stored under "time_" plus the request URL; setting it to
        // "0" makes the cached page stale.
        String time = "time_http://tools.api.example/?action=news&limit=10&source=metro-herald&start=0";
        prefs.edit().putString(time, "0").commit();
        NewsActivity again = Robolectric.buildActivity(NewsActivity.class, open).setup().get();
        RecyclerView list2 = (RecyclerView) again.findViewById(R.id.rv_news);
        // The cached page shows at once, before any network reply arrives.
        assertEquals(9, list2.getAdapter().getItemCount());
        // The wait ends when the stored time is no longer "0", which happens when the network page
        // replaces the cached one.
        ApiStandIn.waitFor(() -> !prefs.getString(time, "0").equals("0")); // the network page came
        assertEquals(9, list2.getAdapter().getItemCount());

        // With no active network, a fresh NewsActivity shows the offline message in the loading
        // panel and hides the progress bar.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        NewsActivity offline = Robolectric.buildActivity(NewsActivity.class, open).setup().get();
        assertEquals("No internet connection", text(offline.getWindow().getDecorView(), R.id.tv_load));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.ll_loading).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.prog).getVisibility());
    }

    @Test
    public void bookmarksTabListsStarredNewsAndOpensThemOnline() throws Exception {
        openNewsTabs(true);
        RecyclerView marks = tab(2);
        assertEquals(1, marks.getAdapter().getItemCount()); // the starred video is not listed
        View row = marks.getChildAt(0);
        assertTrue(text(row, R.id.title).startsWith("Cold wave grips north India"));

        // Keeps the current network info so it can be restored after the offline click.
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        row.performClick();
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(connectivity()).setActiveNetworkInfo(online);
        row.performClick();
        // Online, the row opens the article with its address in the "link" extra.
        assertEquals("http://metro-herald.example/articles/1002", shadowOf(a).getNextStartedActivity().getStringExtra("link"));

        // Unstarring deletes the bookmark by id; switching to tab 0 and back rebuilds the
        // bookmarks page, which then shows the empty message.
        row.findViewById(R.id.fab).performClick();
        assertFalse(new BookmarkStore(a).exists("bookmarks", "1002"));
        tab(0);
        marks = tab(2);
        assertEquals(0, marks.getAdapter().getItemCount());
        assertEquals("Not bookmarked yet", text((View) marks.getParent(), R.id.tv_load));
    }

    @Test
    public void webViewShowsTheArticleAndItsMenuActs() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("title", "Headline").putExtra("source", "metro-herald")
                .putExtra("link", "http://metro-herald.example/articles/1002");
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        WebView web = (WebView) w.findViewById(R.id.wv);
        assertEquals("http://metro-herald.example/articles/1002", shadowOf(web).getLastLoadedUrl());
        assertEquals("Headline", text(w.getWindow().getDecorView(), R.id.news_title));
        assertEquals("metro-herald", text(w.getWindow().getDecorView(), R.id.news_source));
        // Calling onPageStarted directly makes the source line switch to the host of the page
        // being loaded.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://metro-herald.example/articles/1002", null);
        assertEquals("metro-herald.example", text(w.getWindow().getDecorView(), R.id.news_source));

        // The more dialog's items are share, copy, open in browser and reload; copy and reload
        // start nothing and only show a toast.
        Intent share = menu(w, 0);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("http://metro-herald.example/articles/1002",
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertNull(menu(w, 1));
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
        assertEquals("http://metro-herald.example/articles/1002",
                w.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        Intent browser = menu(w, 2);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://metro-herald.example/articles/1002"), browser.getData());
        assertNull(menu(w, 3));
        assertEquals("Refreshing...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        w.findViewById(R.id.finish).performClick();
        assertTrue(w.isFinishing());
        // Opened with extras, closing only finishes and starts no other activity.
        assertNull(shadowOf(w).getNextStartedActivity());
    }

    /** Picks item i of the "more" dialog and returns the activity it started, if any. */
    static Intent menu(WebViewActivity w, int i) {
        // Opens the more dialog and idles so it is showing before row i of its list is clicked.
        w.findViewById(R.id.dialog).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
        return shadowOf(w).getNextStartedActivity();
    }

    @Test
    public void deepLinkOpensItsUrlAndLeavingReturnsToMainActivity() {
        String url = "http://khabar-express.example/articles/1004";
        // The deep link carries the article address in its url query parameter, and
        // resolveActivity shows the app routes such links to WebViewActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("hamaraapp://news?url=" + url))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(WebViewActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, link).setup().get();
        assertEquals(url, shadowOf((WebView) w.findViewById(R.id.wv)).getLastLoadedUrl());
        // Until the page starts loading, the source line shows "(Loading) " followed by the
        // address.
        assertEquals("(Loading) " + url, text(w.getWindow().getDecorView(), R.id.news_source));

        w.findViewById(R.id.finish).performClick();
        assertTrue(w.isFinishing());
        Intent home = shadowOf(w).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Opened from a link, closing starts MainActivity with NEW_TASK and CLEAR_TOP, where the
        // previous test only finished.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());

        // A link to anything but a web address opens nothing and goes back to the app.
        Intent file = new Intent(Intent.ACTION_VIEW, Uri.parse("hamaraapp://news?url=file:///sdcard/notes.html"));
        WebViewActivity f = Robolectric.buildActivity(WebViewActivity.class, file).setup().get();
        // An address that is not a web address is never loaded; the activity finishes and starts
        // MainActivity instead.
        assertNull(shadowOf((WebView) f.findViewById(R.id.wv)).getLastLoadedUrl());
        assertTrue(f.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
    }
}

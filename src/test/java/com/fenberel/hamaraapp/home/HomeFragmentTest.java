/*
 * Builds MainActivity and tests its home screen: the date, a ticking clock, the quote and gold
 * cards, the news and video rows, and the rashi card. Network state is switched through the shadow
 * ConnectivityManager, and a failure is forced by pointing http.proxyPort at a port where nothing
 * answers. Loads finish asynchronously, so tests poll with ApiStandIn.waitFor until row counts or
 * texts settle. start only builds the activity, while startAndLoad also waits for the full lists.
 * Home data saved in PreferenceStore is drawn during setup, before any network answer.
 */
package com.fenberel.hamaraapp.home;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenberel.hamaraapp.ApiStandIn;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.database.BookmarkStore;
import com.fenberel.hamaraapp.data.prefs.PreferenceStore;
import com.fenberel.hamaraapp.ecard.EcardsFragment;
import com.fenberel.hamaraapp.events.EventsCalendarFragment;
import com.fenberel.hamaraapp.forex.ForexFragment;
import com.fenberel.hamaraapp.fragment.AreaConverterFragment;
import com.fenberel.hamaraapp.news.NewsTabsFragment;
import com.fenberel.hamaraapp.news.WebViewActivity;
import com.fenberel.hamaraapp.radio.RadioTabFragment;
import com.fenberel.hamaraapp.rashifal.RashiFalDetailActivity;
import com.fenberel.hamaraapp.video.Video;
import com.fenberel.hamaraapp.video.VideoDetailActivity;
import com.fenberel.hamaraapp.video.VideoTabFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    MainActivity a;
    /**
     * Rows are inflated into these containers: the first child is a vertical large card and the
     * rest are horizontal rows.
     */
    LinearLayout news, videos;

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStandIn.start();
    }

    void start() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        news = (LinearLayout) a.findViewById(R.id.ll_news);
        videos = (LinearLayout) a.findViewById(R.id.ll_videos);
    }

    void startAndLoad() throws Exception {
        start();
        // Five news and five video rows are the full lists, so both must be filled before the row
        // assertions run.
        ApiStandIn.waitFor(() -> news.getChildCount() == 5 && videos.getChildCount() == 5);
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Looks a field up within one row, because every row reuses the same ids, such as R.id.title.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Fragment shown() {
        // Idles first so any pending fragment transaction has committed before the fragment is
        // looked up.
        idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    @Test
    public void homeShowsDateTickingTimeQuoteGoldNewsAndVideos() throws Exception {
        startAndLoad();
        assertEquals(DateUtils.getCurrentDate(), text(R.id.date));
        TextView time = (TextView) a.findViewById(R.id.time);
        // Clearing the text and then advancing one second proves a new tick rewrote it. Two rounds
        // show the clock keeps repeating.
        for (int tick = 0; tick < 2; tick++) {
            time.setText("");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.card_quote).getVisibility());
        assertEquals("Arise, awake, and stop not till the goal is reached. — Swami Vivekananda", text(R.id.quote));
        assertEquals(View.VISIBLE, a.findViewById(R.id.card_gold).getVisibility());
        assertEquals("₹ 78,450 / 10 gm (24K)", text(R.id.gold_price));
        assertEquals("2026-12-15", text(R.id.gold_date));

        // The first news item gets the large vertical card; later items get compact horizontal
        // rows.
        View big = news.getChildAt(0), row = news.getChildAt(1);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) big).getOrientation());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) row).getOrientation());
        assertEquals("Winter session of Parliament passes new data protection amendment", text(big, R.id.title));
        assertEquals("Desh Daily", text(big, R.id.author));
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) videos.getChildAt(0)).getOrientation());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) videos.getChildAt(1)).getOrientation());
        assertEquals("Prime time: winter session highlights", text(videos.getChildAt(0), R.id.title));
        assertEquals("Desh Live", text(videos.getChildAt(0), R.id.channel));
    }

    @Test
    public void savedHomeDataShowsAtOnceWhileOffline() throws Exception {
        // The saved home holds no gold price, one news item and no videos.
        new PreferenceStore(RuntimeEnvironment.getApplication())
                .saveString("home", "{\"gold\":null,\"news\":[{\"id\":\"9\",\"title\":\"Saved headline\"}],\"videos\":[]}");
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        start();
        // The saved row is drawn during setup, so no wait is needed even though the network is
        // off.
        assertEquals(1, news.getChildCount());
        assertEquals("Saved headline", text(news.getChildAt(0), R.id.title));
        assertEquals(View.GONE, a.findViewById(R.id.pbar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.card_gold).getVisibility()); // no gold price saved
        // With saved data, the label keeps its normal text, unlike the offline start without saved
        // data below.
        assertEquals(a.getString(R.string.view_more_videos), text(R.id.view_all_videos));
        assertEquals("No internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedHomeRequestStopsTheSpinners() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Sends HTTP through port 1, so the request fails while the device still counts as online.
        System.setProperty("http.proxyPort", "1"); // online, but nothing answers
        try {
            start();
            ApiStandIn.waitFor(() -> "Connection failed".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, a.findViewById(R.id.pbar).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.pbar1).getVisibility());
            SwipeRefreshLayout refresh = (SwipeRefreshLayout) a.findViewById(R.id.refresh);
            // Simulates a pull; the failed reload must clear the refreshing state on its own.
            refresh.setRefreshing(true);
            ((HomeFragment) shown()).onRefresh();
            ApiStandIn.waitFor(() -> !refresh.isRefreshing());
        } finally {
            // Restored in finally so later tests reach the API again.
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void offlineSaysSoAndPullToRefreshLoadsOnceOnline() throws Exception {
        // Keeps the current network info so the same connection can be restored later in the test.
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        start();
        assertEquals(View.GONE, a.findViewById(R.id.pbar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pbar1).getVisibility());
        assertEquals("No internet connection", text(R.id.view_all_videos));
        // Offline, the label becomes a non-clickable notice and the rashi card stays hidden.
        assertFalse(a.findViewById(R.id.view_all_videos).isClickable());
        assertEquals(View.GONE, a.findViewById(R.id.card_rashi).getVisibility());

        HomeFragment home = (HomeFragment) shown();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) a.findViewById(R.id.refresh);
        refresh.setRefreshing(true);
        home.onRefresh();
        // Offline, onRefresh stops the spinner at once and loads no rows.
        assertFalse(refresh.isRefreshing());
        assertEquals(0, news.getChildCount());

        shadowOf(connectivity()).setActiveNetworkInfo(online);
        refresh.setRefreshing(true);
        home.onRefresh();
        // Once online, the same refresh loads both full lists and restores the label's normal text
        // and click.
        ApiStandIn.waitFor(() -> !refresh.isRefreshing());
        assertEquals(5, news.getChildCount());
        assertEquals(5, videos.getChildCount());
        assertEquals("View More Videos", text(R.id.view_all_videos));
        assertTrue(a.findViewById(R.id.view_all_videos).isClickable());
    }

    @Test
    public void starsToggleNewsAndVideoBookmarks() throws Exception {
        startAndLoad();
        BookmarkStore store = new BookmarkStore(a);
        ImageView newsStar = news.getChildAt(0).findViewById(R.id.fab);
        newsStar.performClick();
        // News bookmarks are stored with type News, and the data column holds the item as JSON,
        // including its link.
        JSONArray rows = store.query("bookmarks", "type", "News", 0, 0);
        assertEquals(1, rows.length());
        assertEquals("1001", rows.getJSONObject(0).getString("id"));
        assertEquals("http://desh-daily.example/articles/1001",
                new JSONObject(rows.getJSONObject(0).getString("data")).getString("link"));
        // The star's icon follows the bookmark state: star_on once saved, and back to star once
        // removed.
        assertEquals(R.drawable.star_on, shadowOf(newsStar.getDrawable()).getCreatedFromResId());
        newsStar.performClick();
        assertEquals(0, store.query("bookmarks", "type", "News", 0, 0).length());
        assertEquals(R.drawable.star, shadowOf(newsStar.getDrawable()).getCreatedFromResId());

        // The second video row has id 502; the first has 501, as the next test shows.
        ImageView videoStar = videos.getChildAt(1).findViewById(R.id.fab);
        videoStar.performClick();
        rows = store.query("bookmarks", "type", "Videos", 0, 0);
        assertEquals("502", rows.getJSONObject(0).getString("id"));
        videoStar.performClick();
        assertFalse(store.exists("bookmarks", "502"));
    }

    @Test
    public void rowsOpenTheArticleAndTheVideo() throws Exception {
        startAndLoad();
        // The second news row opens WebViewActivity with the article's link, source and title as
        // extras.
        news.getChildAt(1).performClick();
        Intent article = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("http://metro-herald.example/articles/1002", article.getStringExtra("link"));
        assertEquals("metro-herald", article.getStringExtra("source"));
        assertTrue(article.getStringExtra("title").startsWith("Cold wave grips north India"));

        videos.getChildAt(0).performClick();
        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("501", ((Video) video.getSerializableExtra("video")).videoId);
    }

    @Test
    public void cardsOpenTheirScreensInMainActivity() throws Exception {
        start();
        // Each entry holds the view to click, the fragment class expected in content_main, and the
        // action bar title.
        Object[][] cards = {
                {R.id.card_currency_converter, ForexFragment.class, R.string.title_activity_currency_converter},
                {R.id.card_land, AreaConverterFragment.class, R.string.area_converter},
                {R.id.card_radio, RadioTabFragment.class, R.string.radio},
                {R.id.card_ecard, EcardsFragment.class, R.string.title_activity_ecards},
                {R.id.ll_calender, EventsCalendarFragment.class, R.string.calender},
                {R.id.see_all, NewsTabsFragment.class, R.string.news},
                {R.id.see_all_vdo, VideoTabFragment.class, R.string.videos},
                {R.id.view_all_videos, VideoTabFragment.class, R.string.videos}};
        for (Object[] card : cards) {
            a.findViewById((Integer) card[0]).performClick();
            assertTrue(((Class<?>) card[1]).isInstance(shown()));
            assertEquals(a.getString((Integer) card[2]), a.getSupportActionBar().getTitle());
            a.onBackPressed(); // off home: shows home again
            assertTrue(shown() instanceof HomeFragment);
        }
    }

    @Test
    public void rashiCardShowsMyRashiUntilOpenedToday() throws Exception {
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        // Rashi id 2 shows as Gemini. The saved date is one day (86400000 ms) back, so the card
        // counts as not opened today.
        prefs.saveString("pref_rashi", "2");
        prefs.saveString("date", String.valueOf(new Date().getTime() - 86400000L));
        start();
        View card = a.findViewById(R.id.card_rashi);
        // The rashi texts fill in only after the network answer, so the test polls for the title.
        ApiStandIn.waitFor(() -> !text(R.id.rashi_title).isEmpty());
        assertEquals("मिथुन (Gemini)", text(R.id.rashi_title));
        assertTrue(text(R.id.rashi_desc).startsWith("Colleagues look to you for ideas"));
        assertEquals(View.VISIBLE, card.getVisibility());

        a.findViewById(R.id.popup).performClick();
        idle();
        // Clicking popup shows a PopupWindow whose content is a ListView; its first item opens
        // SettingActivity.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0);
        assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // a user in India
        try {
            // Tapping the card opens the detail with the rashi id and the full rashifal JSON,
            // which holds a daily entry.
            card.performClick();
            Intent detail = shadowOf(a).getNextStartedActivity();
            assertEquals(RashiFalDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals("2", detail.getStringExtra("rashi_id"));
            assertTrue(new JSONObject(detail.getStringExtra("rashifal")).has("daily"));

            // Opened today: a new home hides the card, also once a network answer has shown it.
            PreferenceManager.getDefaultSharedPreferences(a).edit().remove("http://service.example/?action=rashifal").commit();
            start();
            // The card is hidden from the start and stays hidden after the fresh answer fills its
            // texts.
            assertEquals(View.GONE, a.findViewById(R.id.card_rashi).getVisibility());
            ApiStandIn.waitFor(() -> !text(R.id.rashi_title).isEmpty());
            assertEquals(View.GONE, a.findViewById(R.id.card_rashi).getVisibility());
        } finally {
            // Restores the default time zone so other tests run unaffected.
            TimeZone.setDefault(zone);
        }
    }
}

/*
 * Builds the home screen from one cached JSON payload plus a separate horoscope request.
 * onCreateView inflates the layout, hides the quote and gold cards and registers this fragment as
 * click and refresh listener. onActivityCreated then draws any copy stored under the "home"
 * preference, sends a fresh "home" request, loads the horoscope card and starts the clock. Results
 * arrive in onResult, which stores non-trivial responses under "home" and redraws the quote, gold
 * price, news and videos from that stored copy. Card taps swap the main content for another
 * fragment and recolor the action bar. The destroyed flag, set in onDestroy, ends the one-second
 * clock loop.
 */
package com.fenberel.hamaraapp.home;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.fragment.AreaConverterFragment;
import com.fenberel.hamaraapp.events.EventsCalendarFragment;
import com.fenberel.hamaraapp.data.api.ApiCallback;
import com.fenberel.hamaraapp.data.api.CachedApiLoader;
import com.fenberel.hamaraapp.data.database.BookmarkStore;
import com.fenberel.hamaraapp.data.prefs.PreferenceStore;
import com.fenberel.hamaraapp.ecard.EcardsFragment;
import com.fenberel.hamaraapp.forex.ForexFragment;
import com.fenberel.hamaraapp.news.NewsItem;
import com.fenberel.hamaraapp.news.NewsTabsFragment;
import com.fenberel.hamaraapp.news.WebViewActivity;
import com.fenberel.hamaraapp.radio.RadioTabFragment;
import com.fenberel.hamaraapp.rashifal.RashiFalDetailActivity;
import com.fenberel.hamaraapp.utils.AppUtils;
import com.fenberel.hamaraapp.utils.LandUnitData;
import com.fenberel.hamaraapp.video.Video;
import com.fenberel.hamaraapp.video.VideoDetailActivity;
import com.fenberel.hamaraapp.video.VideoTabFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own ApiCallback, so the home request built in onActivityCreated and reused by
 * onRefresh reports into onResult and onError; the horoscope request uses a separate anonymous
 * callback instead.
 */
public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, ApiCallback {
    LinearLayout calendarContainer, videosContainer, seeAllContainer, newsContainer;
    TextView quoteText, goldDateText, goldPriceText;
    CardView currencyCard, radioCard, landCard, quoteCard, goldCard, rashiCard, ecardCard;
    TextView viewAllVideosText;
    TextView dateText, timeText;
    /**
     * Created empty in onCreateView and cleared before each refill in showNewsAndVideos, so
     * repeated results replace rather than append items.
     */
    List<NewsItem> newsList;
    List<Video> videoList;
    BookmarkStore bookmarkStore;
    PreferenceStore preferenceStore;
    SwipeRefreshLayout swipeRefresh;
    ProgressBar progressBar, secondProgressBar;
    /**
     * Assigned only in onActivityCreated; onRefresh reuses it, so a refresh depends on
     * onActivityCreated having already run.
     */
    CachedApiLoader apiRequest;
    /**
     * Written only by onDestroy; the clock Runnable reads it before scheduling its next tick.
     */
    boolean destroyed = false;

    /**
     * Looks up the horoscope card views, wires the overflow menu and requests the "rashifal"
     * action. The card is hidden on a request error, on any exception while parsing, or when it
     * was already opened today.
     */
    private void loadRashiFal() {
        final TextView titleView = (TextView) getView().findViewById(R.id.rashi_title);
        final TextView descView = (TextView) getView().findViewById(R.id.rashi_desc);
        final ImageView rashiImage = (ImageView) getView().findViewById(R.id.rashi_image);
        final TextView rashiDate = (TextView) getView().findViewById(R.id.rashi_date);
        HashMap<String, String> map = new HashMap<>();
        map.put("action", "rashifal");

        ImageView popupButton = (ImageView)getView().findViewById(R.id.popup);

        popupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getActivity(), popupButton);
                // Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.popup, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Only the settings item opens a screen, but every item returns true, so
                        // the menu treats any click as handled.
                        if (item.getItemId() == R.id.settings) {
                            startActivity(new Intent(getActivity(), SettingActivity.class));
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
        new CachedApiLoader(getActivity(), new ApiCallback() {
            @Override
            public void onError(String endPoint, int statusCode, String error) {
                // The response can arrive after the fragment's view is gone; the null check keeps
                // the card from being touched then.
                if (getView() != null)
                    rashiCard.setVisibility(View.GONE);
            }

            @Override
            public void onResult(String endPoint, final String result) {
                try {
                    if (getView() != null) {
                        // The card is made visible before parsing; the catch below hides it again
                        // if anything in the parse throws.
                        rashiCard.setVisibility(View.VISIBLE);
                        AppUtils.log(result);
                        if (!result.isEmpty()) {
                            JSONObject json = new JSONObject(result);
                            JSONArray array = json.optJSONObject("daily").optJSONArray("data");
                            // An empty "pref_rashi" falls back to "0", the first entry of
                            // daily.data; the same string is used as the array index and as the
                            // key into rashiImages, so both must agree.
                            final String selectedRashi = preferenceStore.getString("pref_rashi").isEmpty() ? "0" : preferenceStore.getString("pref_rashi");
                            JSONObject rashi = array.getJSONObject(Integer.parseInt(selectedRashi));
                            titleView.setText(rashi.optString("title"));
                            rashiDate.setText("Today");
                            rashiImage.setImageResource(LandUnitData.rashiImages().get(selectedRashi));
                            // Removes every "&nbsp" and every semicolon, so an entity such as
                            // "&nbsp;" disappears entirely before HTML parsing.
                            String desc = AppUtils.cleanText(rashi.optString("desc")).replaceAll("&nbsp","").replaceAll(";","");
                            // Descriptions over 200 characters keep the first 199 and gain "
                            // ...(more)"; a 250-character text shows 199 characters plus the
                            // suffix, while one of exactly 200 is shown whole.
                            descView.setText(Html.fromHtml(desc.length() > 200 ? desc.substring(0, 199) + " ...(more)" : desc));
                            rashiCard.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // This saved click time is what hideRashiIfSeenToday reads to
                                    // keep the card hidden for the rest of the local day.
                                    preferenceStore.saveString("date", String.valueOf(new Date().getTime()));
                                    // The detail screen receives the full response string along
                                    // with the selected index.
                                    startActivity(new Intent(getActivity(), RashiFalDetailActivity.class)
                                            .putExtra("rashi_id", selectedRashi)
                                            .putExtra("rashifal", result));
                                }
                            });
                            // Needed again here because the card was just set VISIBLE, which would
                            // otherwise undo the hide applied before the response.
                            hideRashiIfSeenToday();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    rashiCard.setVisibility(View.GONE);
                }
            }
        }).load("http://service.example/", map);

        // Runs at once, so a card opened earlier today is hidden while the request is still
        // pending.
        hideRashiIfSeenToday();
    }

    /**
     * An empty quote leaves the card in the GONE state set in onCreateView.
     */
    private void showQuote(String quote) {
        if (!quote.isEmpty()) {
            quoteCard.setVisibility(View.VISIBLE);
            quoteText.setText(quote);
        }
    }

    /**
     * isNull is true both for a missing "price" key and for a JSON null, so either hides the card.
     * The texts are still filled in, and a missing price shows only "₹ ".
     */
    private void showGold(JSONObject json) {
        if(json.isNull("price"))
            goldCard.setVisibility(View.GONE);
        else
            goldCard.setVisibility(View.VISIBLE);
        goldDateText.setText(json.optString("date"));
        goldPriceText.setText("₹ " + json.optString("price"));
    }

    /**
     * Hides the horoscope card when the saved "date" falls on the current calendar day. Without
     * that key nothing changes, and this method never makes the card visible.
     */
    private void hideRashiIfSeenToday() {
        Calendar today = Calendar.getInstance();
        Calendar opened = Calendar.getInstance();
        if (preferenceStore.hasKey("date")) {
            // Reads back the time in milliseconds saved on click. Days are compared by YEAR and
            // DAY_OF_YEAR in the default time zone, so the card reappears after local midnight.
            opened.setTime(new Date(Long.parseLong(preferenceStore.getString("date"))));
            if (today.get(Calendar.YEAR) == opened.get(Calendar.YEAR)
                    && today.get(Calendar.DAY_OF_YEAR) == opened.get(Calendar.DAY_OF_YEAR))
                rashiCard.setVisibility(View.GONE);
        }
    }

    /**
     * News and videos are parsed in separate try blocks, so a failure in the news part still lets
     * the videos render, and the other way round.
     */
    private void showNewsAndVideos(String news, String videos) {
        try {
            newsList.clear();
            newsList.addAll(NewsItem.fromJsonString(news));
            newsContainer.removeAllViews();
            for (int i = 0; i < newsList.size(); i++) {
                // The first item uses the large layout and every later item the compact row
                // layout.
                View homeView = i == 0 ? getActivity().getLayoutInflater().inflate(R.layout.item_big_news, null)
                        : getActivity().getLayoutInflater().inflate(R.layout.row_news, null);
                final NewsItem newsItem = newsList.get(i);
                TextView title = (TextView) homeView.findViewById(R.id.title);
                title.setText(Html.fromHtml(newsItem.title));
                TextView description = (TextView) homeView.findViewById(R.id.description);
                // Descriptions over 100 characters are cut to the first 99 plus "..." before HTML
                // parsing; for example, 150 characters become 99 plus the dots.
                CharSequence desc = Html.fromHtml(newsItem.description.length() > 100? newsItem.description.substring(0, 99)+"..."
                        :newsItem.description);
                description.setText(desc);
                TextView author = (TextView) homeView.findViewById(R.id.author);
                author.setText(newsItem.siteName);
                final ImageView fab = (ImageView) homeView.findViewById(R.id.fab);
                // The initial star reflects whether the item's id is already in the bookmarks
                // table.
                fab.setImageResource(bookmarkStore.exists("bookmarks", newsItem.newsId) ? R.drawable.star_on : R.drawable.star);
                Picasso.with(getActivity())
                        .load(AppUtils.getLogoUrl(newsItem.source))
                        .into((ImageView) homeView.findViewById(R.id.logo));

                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The toggle re-checks the store at click time rather than the icon, so
                        // the result follows the database even if another screen changed it.
                        if (bookmarkStore.exists("bookmarks", newsItem.newsId)) {
                            bookmarkStore.delete("bookmarks", "id", newsItem.newsId);
                            fab.setImageResource(R.drawable.star);
                        } else {
                            HashMap<String, String> bookmark = new HashMap<>();
                            bookmark.put("id", newsItem.newsId);
                            bookmark.put("type", "News");
                            bookmark.put("data", newsItem.rawJson);
                            // Stores a row with the item id, the type "News" and the item's raw
                            // JSON; getColumns receives a template naming the same three keys.
                            bookmarkStore.insert("bookmarks", new JSONObject(bookmark),
                                    bookmarkStore.getColumns("{\"id\":\"\",\"type\":\"\",\"data\":\"\"}"));
                            fab.setImageResource(R.drawable.star_on);
                        }
                    }
                });
                TextView newsDate = (TextView) homeView.findViewById(R.id.date);
                newsDate.setText(AppUtils.formatDate(newsItem.date));

                // Items with an empty image string hide the image view instead of loading
                // anything.
                if (!newsList.get(i).image.isEmpty())
                    Picasso.with(getActivity()).load(AppUtils.getImageUrl(newsList.get(i).image, "400")).into((ImageView) homeView.findViewById(R.id.image));
                else
                    homeView.findViewById(R.id.image).setVisibility(View.GONE);
                homeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the item opens the web view with the item's source, title and
                        // link.
                        startActivity(new Intent(getActivity(), WebViewActivity.class)
                                .putExtra("source", newsItem.source)
                                .putExtra("title", newsItem.title)
                                .putExtra("link", newsItem.link)
                        );
                    }
                });
                newsContainer.addView(homeView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            videoList.clear();
            videoList.addAll(Video.parseList(videos));
            // The "view all videos" link is shown only when at least one video parsed.
            if (videoList.size() <= 0)
                viewAllVideosText.setVisibility(View.GONE);
            else
                viewAllVideosText.setVisibility(View.VISIBLE);
            videosContainer.removeAllViews();
            for (int i = 0; i < videoList.size(); i++) {
                View homeView = i == 0 ? getActivity().getLayoutInflater().inflate(R.layout.item_big_videos, null)
                        : getActivity().getLayoutInflater().inflate(R.layout.row_videos, null);
                final Video video = videoList.get(i);
                TextView title = (TextView) homeView.findViewById(R.id.title);
                title.setText(Html.fromHtml(video.name));
                TextView description = (TextView) homeView.findViewById(R.id.description);
                description.setText(video.category);
                TextView channel = (TextView) homeView.findViewById(R.id.channel);
                channel.setText(video.channel);
                final ImageView fab = (ImageView) homeView.findViewById(R.id.fab);
                // Same bookmark toggle as for news, keyed by video id and stored with the type
                // "Videos".
                fab.setImageResource(bookmarkStore.exists("bookmarks", video.videoId) ? R.drawable.star_on : R.drawable.star);
                Picasso.with(getActivity())
                        .load(AppUtils.getYoutubeThumbnail(video.youtubeId, "hq"))
                        .into((ImageView) homeView.findViewById(R.id.image));

                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (bookmarkStore.exists("bookmarks", video.videoId)) {
                            bookmarkStore.delete("bookmarks", "id", video.videoId);
                            fab.setImageResource(R.drawable.star);
                        } else {
                            HashMap<String, String> bookmark = new HashMap<>();
                            bookmark.put("id", video.videoId);
                            bookmark.put("type", "Videos");
                            bookmark.put("data", video.json);
                            bookmarkStore.insert("bookmarks", new JSONObject(bookmark),
                                    bookmarkStore.getColumns("{\"id\":\"\",\"type\":\"\",\"data\":\"\"}"));
                            fab.setImageResource(R.drawable.star_on);
                        }
                    }
                });

                TextView videoDate = (TextView) homeView.findViewById(R.id.date);
                videoDate.setText(AppUtils.getRelativeTime(video.publishedDate, android.text.format.DateUtils.DAY_IN_MILLIS));
                homeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passing the Video object as an extra requires it to be Serializable or
                        // Parcelable.
                        startActivity(new Intent(getActivity(), VideoDetailActivity.class)
                                .putExtra("video", video)
                        );
                    }
                });
                videosContainer.addView(homeView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Refreshes the clock every second until the fragment is destroyed.
    private void startTimeUpdater() {
        try {
            // Each run posts the next one a second later, forming a chain rather than a fixed
            // timer. The Handler binds to the calling thread's looper, which is the main thread
            // both from onActivityCreated and from run itself.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    timeText.setText(DateUtils.getCurrentTime());
                    if (!destroyed)
                        startTimeUpdater();
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Takes a color resource id, resolves it through getResources and sets it as a solid
     * action-bar background; the host activity must be MainActivity.
     */
    public void setActionBarColor(int color) {
        ((MainActivity) getActivity()).getSupportActionBar()
                .setBackgroundDrawable(new ColorDrawable(getResources().getColor(color)));
    }
    /**
     * A null fragment does nothing. Otherwise the static MainActivity.isHomeFragment records
     * whether the target is the home screen, the main content is replaced without adding to the
     * back stack, and the title is updated.
     */
    public void openFragment(Fragment fragment, String title) {
        if (fragment != null) {
            MainActivity.isHomeFragment = fragment instanceof HomeFragment;
            if (fragment instanceof HomeFragment)
                setActionBarColor(R.color.colorPrimary);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.content_main, fragment)
                    .commit();
            ((MainActivity) getActivity()).setActionBarTitle(title);
        }
    }
    /**
     * Any exception from showing the toast is ignored, so a detached fragment cannot fail here.
     */
    @Override
    public void onError(String endPoint, int statusCode, String error) {
        try {
            AppUtils.showToast(getActivity(), error);
        } catch (Exception ignored) {
        }
        // The spinners stop as they do on a result.
        if (getView() != null) {
            swipeRefresh.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            secondProgressBar.setVisibility(View.GONE);
        }
    }
    @Override
    public void onResult(String endPoint, String result) {
        // Results that arrive after the view is destroyed are dropped entirely and are not cached.
        if(getView() == null)
            return;
        if (swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
        try {
            // Only bodies longer than two characters replace the cache, so "{}" or "" keep the
            // previous copy. Rendering always reads the stored copy, so a short response redraws
            // the last saved data.
            if (result.length() > 2) {
                preferenceStore.saveString("home", result);
            }
            progressBar.setVisibility(View.GONE);
            secondProgressBar.setVisibility(View.GONE);
            JSONObject obj = new JSONObject(preferenceStore.getString("home"));

            if (obj.has("quote"))
                showQuote(obj.optString("quote"));
            // optJSONObject returns null when "gold" is missing or not an object, which skips the
            // gold card.
            if (obj.optJSONObject("gold") != null)
                showGold(obj.optJSONObject("gold"));
            showNewsAndVideos(obj.optString("news"), obj.optString("videos"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A cached copy is drawn first and its spinner hidden while the fresh request runs below.
        if (preferenceStore.hasKey("home")) {
            progressBar.setVisibility(View.GONE);
            // Stays null if parsing fails, which skips the news and video lists.
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(preferenceStore.getString("home"));
                if (jsonObject.has("quote"))
                    showQuote(jsonObject.optString("quote"));
                if (jsonObject.optJSONObject("gold") != null)
                    showGold(jsonObject.optJSONObject("gold"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject != null)
                showNewsAndVideos(jsonObject.optString("news"), jsonObject.optString("videos"));
        } else {
            // With no cache and no network, the spinners stop and the videos link becomes a
            // non-clickable message; the request below is still sent.
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                progressBar.setVisibility(View.GONE);
                secondProgressBar.setVisibility(View.GONE);
                viewAllVideosText.setText("No internet connection");
                viewAllVideosText.setClickable(false);
            }
        }
        // The home request is sent every time, whether or not a cached copy was shown.
        apiRequest = new CachedApiLoader(getActivity(), this);
        HashMap<String, String> map = new HashMap<>();
        map.put("action", "home");
        apiRequest.load("http://service.example/", map);
        loadRashiFal();
        startTimeUpdater();
    }
    /**
     * Each branch logs an event, replaces the content and sets a bar color. The area-converter
     * branch sets no color, so the bar keeps its current one; the two video ids open the same
     * screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_calender:
                AppUtils.trackEvent("Home","card","Calender");
                openFragment(new EventsCalendarFragment(), getString(R.string.calender));
                setActionBarColor(R.color.h_cyan_700);
                break;
            case R.id.see_all:
                AppUtils.trackEvent("Home","card","See all news");
                openFragment(new NewsTabsFragment(), getString(R.string.news));
                setActionBarColor(R.color.h_teal_700);
                break;
            case R.id.see_all_vdo:
                AppUtils.trackEvent("Home","card","See all Videos");
                openFragment(new VideoTabFragment(), getString(R.string.videos));
                setActionBarColor(R.color.h_red_900);
                break;
            case R.id.view_all_videos:
                AppUtils.trackEvent("Home","click","View more");
                openFragment(new VideoTabFragment(), getString(R.string.videos));
                setActionBarColor(R.color.h_red_900);
                break;
            case R.id.card_ecard:
                AppUtils.trackEvent("Home","card","Ecards");
                openFragment(new EcardsFragment(), getString(R.string.title_activity_ecards));
                setActionBarColor(R.color.h_purple_700);
                break;
            case R.id.card_currency_converter:
                AppUtils.trackEvent("Home","card","Currency converter");
                openFragment(new ForexFragment(), getString(R.string.title_activity_currency_converter));
                setActionBarColor(R.color.h_blue_900);
                break;
            case R.id.card_land:
                AppUtils.trackEvent("Home","card","Area converter");
                openFragment(new AreaConverterFragment(), getString(R.string.area_converter));
                break;
            case R.id.card_radio:
                AppUtils.trackEvent("Home","card","Radio");
                openFragment(new RadioTabFragment(), getString(R.string.radio));
                setActionBarColor(R.color.h_amber_900);
                break;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Binds every view used by the other methods; the quote and gold cards start hidden until
        // data reveals them.
        View view = inflater.inflate(R.layout.home_fragment, container, false);

        preferenceStore = new PreferenceStore(getActivity());
        bookmarkStore = new BookmarkStore(getActivity());
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        newsList = new ArrayList<>();
        videoList = new ArrayList<>();
        progressBar = (ProgressBar) view.findViewById(R.id.pbar);
        secondProgressBar = (ProgressBar) view.findViewById(R.id.pbar1);
        quoteText = (TextView) view.findViewById(R.id.quote);
        calendarContainer = (LinearLayout) view.findViewById(R.id.ll_calender);
        videosContainer = (LinearLayout) view.findViewById(R.id.ll_videos);
        seeAllContainer = (LinearLayout) view.findViewById(R.id.see_all);
        newsContainer = (LinearLayout) view.findViewById(R.id.ll_news);
        quoteCard = (CardView) view.findViewById(R.id.card_quote);
        goldCard = (CardView) view.findViewById(R.id.card_gold);
        rashiCard = (CardView)view.findViewById(R.id.card_rashi);
        ecardCard = (CardView)view.findViewById(R.id.card_ecard);
        goldDateText = (TextView) view.findViewById(R.id.gold_date);
        goldPriceText = (TextView) view.findViewById(R.id.gold_price);
        goldCard.setVisibility(View.GONE);
        quoteCard.setVisibility(View.GONE);

        dateText = ((TextView) view.findViewById(R.id.date));
        timeText = ((TextView) view.findViewById(R.id.time));
        viewAllVideosText = (TextView) view.findViewById(R.id.view_all_videos);
        viewAllVideosText.setOnClickListener(this);
        dateText.setText(DateUtils.getCurrentDate());
        timeText.setText(DateUtils.getCurrentTime());
        currencyCard = (CardView) view.findViewById(R.id.card_currency_converter);
        radioCard = (CardView) view.findViewById(R.id.card_radio);
        landCard = (CardView) view.findViewById(R.id.card_land);

        currencyCard.setOnClickListener(this);
        landCard.setOnClickListener(this);
        radioCard.setOnClickListener(this);
        newsContainer.setOnClickListener(this);
        ecardCard.setOnClickListener(this);
        seeAllContainer.setOnClickListener(this);
        calendarContainer.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(this);
        view.findViewById(R.id.see_all_vdo).setOnClickListener(this);
        return view;

    }
    /**
     * Setting the flag lets the next clock tick stop the chain; a tick already posted still runs
     * once.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }
    /**
     * With network, the videos link is restored and the home request is reloaded with an extra
     * "cache" value of "0.0", which the first request does not send. Without network, only the
     * refresh indicator stops. The no-connection message appears only when no cached copy exists,
     * so cached content stays visible.
     */
    @Override
    public void onRefresh() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            viewAllVideosText.setClickable(true);
            viewAllVideosText.setText("View More Videos");
            HashMap<String, String> map = new HashMap<>();
            map.put("cache", "0.0");
            map.put("action", "home");
            apiRequest.load("http://service.example/", map);
        } else {
            swipeRefresh.setRefreshing(false);
            if (!preferenceStore.hasKey("home")) {
                progressBar.setVisibility(View.GONE);
                secondProgressBar.setVisibility(View.GONE);
                viewAllVideosText.setText("No internet connection");
                viewAllVideosText.setClickable(false);
            }
        }
    }
}

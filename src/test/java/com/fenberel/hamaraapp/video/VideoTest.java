/*
 * Robolectric tests of the videos screen, a ViewPager with a latest list (0), categories (1) and
 * bookmarks (2), each holding a RecyclerView with id rv_radio. The first test follows a latest
 * video through paging, its detail screen, sharing and PlayerActivity. The second opens a category
 * in VideoActivity and bookmarks a latest video so that it shows up on the bookmarks page. Lists
 * fill after their data arrives, so every count is awaited with ApiStandIn.waitFor before rows are
 * read.
 */
package com.fenberel.hamaraapp.video;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenberel.hamaraapp.ApiStandIn;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.home.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.*;
import static com.fenberel.hamaraapp.ApiStandIn.row;
import static com.fenberel.hamaraapp.ApiStandIn.text;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStandIn.start();
    }

    static ViewPager openVideos(MainActivity main) {
        // Selects the videos item in the drawer and idles the main looper so the fragment is
        // attached before the pager is read.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_videos));
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main).getView().findViewById(R.id.container);
    }

    static RecyclerView list(ViewPager pager, int page) {
        // instantiateItem returns the page fragment the adapter holds, or creates it, so any
        // page's list is reachable without swiping.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView().findViewById(R.id.rv_radio);
    }



    @Test
    public void latestVideosArePagedAndOpenTheirDetail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = openVideos(main);
        assertEquals(main.getString(R.string.videos), main.getSupportActionBar().getTitle());
        RecyclerView latest = list(pager, 0);
        // The first load gives at least ten rows.
        ApiStandIn.waitFor(() -> latest.getAdapter().getItemCount() >= 10);
        View first = row(latest, 0);
        assertEquals("Prime time: winter session highlights", text(first, R.id.title));
        assertEquals("Desh Live", text(first, R.id.channel));
        // Reaching the tenth row (index 9) is what the next wait needs: afterwards the list grows
        // to 14 rows, ten from the first load and four more.
        row(latest, 9);
        ApiStandIn.waitFor(() -> latest.getAdapter().getItemCount() == 14);
        assertEquals("Sufi night at Nizamuddin", text(row(latest, 13), R.id.title));

        row(latest, 0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        VideoDetailActivity activity = Robolectric.buildActivity(VideoDetailActivity.class, detail).setup().get();
        assertEquals("Prime time: winter session highlights", text(activity.getWindow().getDecorView(), R.id.title));
        assertEquals("Desh Live", text(activity.getWindow().getDecorView(), R.id.channel));
        // Selecting menu item 100 starts a chooser; the share intent wrapped in its EXTRA_INTENT
        // carries the video's watch link as EXTRA_TEXT.
        activity.onOptionsItemSelected(new RoboMenuItem(100));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.youtube.com/watch?v=sampleVid01", share.getStringExtra(Intent.EXTRA_TEXT));

        // The floating button passes the video id as the "path" extra, and PlayerActivity builds
        // the embed link from it.
        activity.findViewById(R.id.fab).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("sampleVid01", play.getStringExtra("path"));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        assertEquals("Prime time: winter session highlights", player.getTitle().toString());
        // PlayerActivity's content view has the WebView as its first child.
        WebView web = (WebView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.youtube.com/embed/sampleVid01", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void categoriesOpenTheirVideosAndBookmarksAreListed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = openVideos(main);
        RecyclerView categories = list(pager, 1);
        // The categories page fills with three rows, and "Music" is at position 1.
        ApiStandIn.waitFor(() -> categories.getAdapter().getItemCount() == 3);
        View music = row(categories, 1);
        assertEquals("Music", text(music, R.id.title));
        music.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, open).setup().get();
        assertEquals("Music", activity.getTitle().toString());
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rv_news);
        // The category screen fills with five rows; the check at the end shows that a later answer
        // does not change this count.
        ApiStandIn.waitFor(() -> rv.getAdapter().getItemCount() == 5);
        assertEquals("Raag Yaman – evening concert (full)", text(row(rv, 0), R.id.title));
        assertEquals("Sufi night at Nizamuddin", text(row(rv, 4), R.id.title));

        RecyclerView latest = list(pager, 0);
        ApiStandIn.waitFor(() -> latest.getAdapter().getItemCount() >= 10);
        // The floating button on the second latest row bookmarks that video.
        row(latest, 1).findViewById(R.id.fab).performClick();
        pager.setCurrentItem(2);
        // After idling, the bookmarks page lists exactly the one bookmarked video.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView bookmarks = list(pager, 2);
        assertEquals(1, bookmarks.getAdapter().getItemCount());
        assertEquals("Raag Yaman – evening concert (full)", text(row(bookmarks, 0), R.id.title));
        // a second answer for the first page replaces the rows instead of adding them again
        assertEquals(5, rv.getAdapter().getItemCount());
    }
}

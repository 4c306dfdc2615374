/*
 * Robolectric tests that drive the radio feature end to end. The radio tab of MainActivity lists
 * stations, and a tap sends a PLAY intent to AudioPlayerService. AudioPlayerActivity and media
 * buttons then send NEXT, PREVIOUS, PAUSE, STOP and TOGGLE_PLAYBACK intents, which each test feeds
 * back by hand into one ServiceController so the same service instance keeps its player. The
 * service's current index and player and MyApplication.playlist are static and outlive a test, so
 * setUp resets them. What the user sees is checked through the screen's views and the first
 * notification posted to the shadow NotificationManager.
 */
package com.fenberel.hamaraapp.radio;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.app.NotificationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenberel.hamaraapp.ApiStandIn;
import com.fenberel.hamaraapp.MyApplication;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.home.MainActivity;
import com.fenberel.hamaraapp.radio.services.AudioIntentReceiver;
import com.fenberel.hamaraapp.radio.services.AudioPlayerService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.*;
import static com.fenberel.hamaraapp.ApiStandIn.row;
import static com.fenberel.hamaraapp.ApiStandIn.text;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * Package that the app must set on every service intent; runService and several tests assert
     * it explicitly.
     */
    static final String PKG = "com.fenberel.hamaraapp";
    /**
     * Every service action checked here is this prefix plus a verb, e.g. ACTION + "PLAY" or ACTION
     * + "NEXT".
     */
    static final String ACTION = PKG + ".radio.action.";
    Application app;

    @BeforeClass
    public static void startApi() throws Exception {
        // Runs once per class, before any activity is built that could ask for station or sample
        // data.
        ApiStandIn.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static fields keep their values between tests, so each test starts with no station
        // selected, no player and an empty playlist; otherwise the check that skips a station
        // already playing could match one left over from an earlier test.
        AudioPlayerService.currentIndex = -1;
        AudioPlayerService.mediaPlayer = null;
        MyApplication.playlist.clear();
        // ShadowMediaPlayer only accepts data sources it has media info for, so the five stream
        // sources are registered with a duration of 600000 ms and no preparation delay. Source i
        // belongs to the i-th station, so list row 1 plays source 2.
        for (int i = 1; i <= 5; i++) {
            ShadowMediaPlayer.addMediaInfo(toDataSource("http://tools.radio-api.example/stream/" + i + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
    }

    /**
     * Selects the radio item in the navigation drawer and idles the main looper so the fragment
     * transaction is done before the title and the pager are read.
     */
    static ViewPager openRadio(MainActivity main) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_radio));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Radio", main.getSupportActionBar().getTitle());
        // Returns the ViewPager whose pages are the station list (0) and the favourites (1).
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main).getView().findViewById(R.id.container);
    }

    static Fragment page(ViewPager pager, int i) {
        // instantiateItem hands back the fragment the adapter already holds for that position, or
        // creates it, so a page can be reached without swiping to it.
        return (Fragment) pager.getAdapter().instantiateItem(pager, i);
    }

    static RecyclerView rows(Fragment f, int count) throws Exception {
        RecyclerView rv = f.getView().findViewById(R.id.rv_radio);
        // Returns only once the adapter reports exactly count rows, because the list fills after
        // the data arrives rather than during setup.
        ApiStandIn.waitFor(() -> rv.getAdapter().getItemCount() == count);
        return rv;
    }



    /**
     * Gives the first posted notification, or null when none is shown; null is how the tests see
     * that a pause removed it.
     */
    Notification notification() {
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
        return nm.size() == 0 ? null : nm.getAllNotifications().get(0);
    }

    ServiceController<AudioPlayerService> runService(Intent started) {
        // The app must address its own package; an intent without it fails this check before any
        // service is built.
        assertEquals(PKG, started.getPackage());
        // Builds a new service each time, so call this once per test and use withIntent on the
        // returned controller for later commands. Each later command gets a higher start id (2, 3,
        // ...).
        ServiceController<AudioPlayerService> c = Robolectric.buildService(AudioPlayerService.class, started).create().startCommand(0, 1);
        // Idling runs work the service posted to the main looper, such as starting playback after
        // prepare.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void stationTapPlaysAndPlayerStepsThroughTheList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = rows(page(openRadio(main), 0), 5);
        // Row 1 is the second station; with the sources registered in setUp it should play stream
        // 2.
        View row = row(rv, 1);
        assertEquals("City Beats", text(row, R.id.radio_title));
        assertEquals("93.5 FM | Mumbai", text(row, R.id.radio_desc));
        // a cached copy of the list is kept
        assertEquals(5, new JSONArray(PreferenceManager.getDefaultSharedPreferences(app).getString("radio", "")).length());

        // A tap both starts the service (checked next) and opens the player screen (checked
        // below).
        row.performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(ACTION + "PLAY", play.getAction());
        ServiceController<AudioPlayerService> service = runService(play);
        assertTrue(AudioPlayerService.mediaPlayer.isPlaying());
        assertEquals(toDataSource("http://tools.radio-api.example/stream/2.mp3"), shadowOf(AudioPlayerService.mediaPlayer).getDataSource());
        // The notification title is "Playing - " plus the station title, and its text is the
        // station description.
        assertEquals("Playing - City Beats", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("93.5 FM | Mumbai", notification().extras.getString(Notification.EXTRA_TEXT));

        Intent open = shadowOf(main).getNextStartedActivity();
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, open).setup().get();
        View screen = player.getWindow().getDecorView();
        assertEquals("City Beats", text(screen, R.id.song_title));
        assertEquals("93.5 FM | Mumbai", text(screen, R.id.album_title));
        ImageView playButton = (ImageView) player.findViewById(R.id.play);
        // While the station plays, the play button shows the pause icon.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(playButton.getDrawable()).getCreatedFromResId());
        // the station already playing is not started again
        row.performClick();
        assertNull(shadowOf(app).getNextStartedService());
        // The second tap still opens the player screen, though no service intent is sent.
        assertEquals(open.getComponent(), shadowOf(main).getNextStartedActivity().getComponent());

        player.findViewById(R.id.next_btn).performClick();
        Intent next = shadowOf(player).getNextStartedService();
        assertEquals(ACTION + "NEXT", next.getAction());
        // Sending NEXT to the same controller keeps the existing mediaPlayer; index 1 moves to 2,
        // which gives stream 3 and the third title.
        service.withIntent(next).startCommand(0, 2);
        // The screen title changes only after the looper runs what the service posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Vividh Vani", text(screen, R.id.song_title));
        assertEquals(toDataSource("http://tools.radio-api.example/stream/3.mp3"), shadowOf(AudioPlayerService.mediaPlayer).getDataSource());

        player.findViewById(R.id.previous).performClick();
        Intent previous = shadowOf(player).getNextStartedService();
        assertEquals(ACTION + "PREVIOUS", previous.getAction());
        service.withIntent(previous).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("City Beats", text(screen, R.id.song_title));

        playButton.performClick();
        Intent pause = shadowOf(player).getNextStartedService();
        assertEquals(ACTION + "PAUSE", pause.getAction());
        assertEquals(PKG, pause.getPackage());
        // The icon switches to play as soon as the button is clicked, before the service handles
        // PAUSE.
        assertEquals(android.R.drawable.ic_media_play, shadowOf(playButton.getDrawable()).getCreatedFromResId());
        service.withIntent(pause).startCommand(0, 4);
        assertFalse(AudioPlayerService.mediaPlayer.isPlaying());
        assertNull(notification());
        // opened again while paused, the screen offers to play
        AudioPlayerActivity reopened = Robolectric.buildActivity(AudioPlayerActivity.class, open).setup().get();
        assertEquals(android.R.drawable.ic_media_play,
                shadowOf(((ImageView) reopened.findViewById(R.id.play)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void favouritesTabListsStarredStations() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = openRadio(main);
        // Position 1 of the pager is the favourites page; before any star it shows the empty
        // message.
        Fragment favourites = page(pager, 1);
        assertEquals("No data available", text(favourites.getView(), R.id.tv_load));
        RecyclerView stations = rows(page(pager, 0), 5);
        ImageView star = row(stations, 2).findViewById(R.id.fav);
        star.performClick();
        // Starring row 2 turns its icon on at once.
        assertEquals(R.drawable.star_on, shadowOf(star.getDrawable()).getCreatedFromResId());
        row(stations, 0).performClick(); // the first station plays
        assertEquals(ACTION + "PLAY", shadowOf(app).getNextStartedService().getAction());
        // Drops the player activity started by the first tap, so the check at the end sees only
        // the one started from favourites.
        shadowOf(main).clearNextStartedActivities();

        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View row = row(rows(favourites, 1), 0);
        assertEquals("Vividh Vani", text(row, R.id.radio_title));
        assertEquals(View.GONE, favourites.getView().findViewById(R.id.ll_loading).getVisibility());
        // The favourites list has only the starred station, at position 0. Position 0 was also the
        // index playing from the full list, yet a different station plays, so the check compares
        // stations and not only positions.
        row.performClick(); // the same position, another station: it plays
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(ACTION + "PLAY", play.getAction());
        assertEquals(0, AudioPlayerService.currentIndex);
        // Playing from favourites makes the one-item favourites list the playlist, so index 0
        // there is the starred station, which plays stream 3.
        assertEquals(1, MyApplication.playlist.size());
        runService(play);
        assertEquals(toDataSource("http://tools.radio-api.example/stream/3.mp3"), shadowOf(AudioPlayerService.mediaPlayer).getDataSource());
        assertEquals(AudioPlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    void loadSamplePlaylist() throws Exception {
        // Reads the sample JSON from a path relative to the working directory and loads its "fms"
        // array straight into the playlist, without any screen.
        String data = new String(Files.readAllBytes(Paths.get("stubs/api/sample-data.json")), "UTF-8");
        MyApplication.playlist.addAll(RadioStation.fromJsonArray(new org.json.JSONObject(data).getJSONArray("fms")));
    }

    int lastUpdateIndex() {
        // Stays -2 when no "update" broadcast was sent and becomes -1 if one lacks the "index"
        // extra. Each later broadcast overwrites it, so the last one wins.
        int index = -2;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if ("update".equals(sent.getAction())) index = sent.getIntExtra("index", -1);
        return index;
    }

    @Test
    public void nextAndPreviousStopAtTheEndsOfTheList() throws Exception {
        loadSamplePlaylist();
        // Index 4 is the last of the five sample stations, so PLAY starts stream 5.
        AudioPlayerService.currentIndex = 4;
        ServiceController<AudioPlayerService> service = runService(new Intent(ACTION + "PLAY").setPackage(PKG));
        assertEquals("Playing - Campus Radio", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("90.4 FM", notification().extras.getString(Notification.EXTRA_TEXT));
        // Pausing first means a true isPlaying afterwards could only come from a station being
        // started again.
        service.withIntent(new Intent(ACTION + "PAUSE")).startCommand(0, 2);
        // past the end: the index stays on the last station and nothing is replayed
        service.withIntent(new Intent(ACTION + "NEXT")).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // NEXT at the end leaves the index at 4 but still sends an "update" with 4, and the player
        // stays paused.
        assertEquals(4, AudioPlayerService.currentIndex);
        assertEquals(4, lastUpdateIndex());
        assertFalse(AudioPlayerService.mediaPlayer.isPlaying());

        // Set directly, so PREVIOUS is tried at the first index without ever playing station 0.
        AudioPlayerService.currentIndex = 0;
        service.withIntent(new Intent(ACTION + "PREVIOUS")).startCommand(0, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AudioPlayerService.currentIndex);
        assertEquals(0, lastUpdateIndex());
        assertFalse(AudioPlayerService.mediaPlayer.isPlaying());
        // The data source is still stream 5, which shows PREVIOUS at index 0 loaded nothing.
        assertEquals(toDataSource("http://tools.radio-api.example/stream/5.mp3"), shadowOf(AudioPlayerService.mediaPlayer).getDataSource());

        // inside the list they move and play
        service.withIntent(new Intent(ACTION + "NEXT")).startCommand(0, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lastUpdateIndex());
        assertTrue(AudioPlayerService.mediaPlayer.isPlaying());
        assertEquals("Playing - City Beats", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    Intent mediaButton(int keyCode) {
        // Gives the receiver a key-down media button event and returns the service intent it
        // started, or null when it started none.
        new AudioIntentReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void mediaButtonTogglesPlayback() throws Exception {
        loadSamplePlaylist();
        // Index 3 is the fourth sample station, which plays stream 4.
        AudioPlayerService.currentIndex = 3;
        ServiceController<AudioPlayerService> service = runService(new Intent(ACTION + "PLAY").setPackage(PKG));
        assertEquals("Varanasi", notification().extras.getString(Notification.EXTRA_TEXT));

        Intent toggle = mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // PLAY_PAUSE becomes TOGGLE_PLAYBACK, and HEADSETHOOK below gives the same intent.
        assertEquals(ACTION + "TOGGLE_PLAYBACK", toggle.getAction());
        // playing: toggle pauses and takes the notification away
        assertEquals(PKG, toggle.getPackage());
        service.withIntent(toggle).startCommand(0, 2);
        assertFalse(AudioPlayerService.mediaPlayer.isPlaying());
        assertNull(notification());
        // paused: toggle resumes and shows it again
        service.withIntent(mediaButton(KeyEvent.KEYCODE_HEADSETHOOK)).startCommand(0, 3);
        assertTrue(AudioPlayerService.mediaPlayer.isPlaying());
        assertEquals("Playing - Bhakti Dhara", notification().extras.getString(Notification.EXTRA_TITLE));
        // stopped: a resume plays the station again (a device's player cannot start once stopped)
        shadowOf(AudioPlayerService.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        Intent stop = mediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(ACTION + "STOP", stop.getAction());
        service.withIntent(stop).startCommand(0, 4);
        assertFalse(AudioPlayerService.mediaPlayer.isPlaying());
        service.withIntent(mediaButton(KeyEvent.KEYCODE_HEADSETHOOK)).startCommand(0, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AudioPlayerService.mediaPlayer.isPlaying());
        // The resume after STOP keeps index 3 and plays stream 4 again.
        assertEquals(3, AudioPlayerService.currentIndex);
        assertEquals(toDataSource("http://tools.radio-api.example/stream/4.mp3"), shadowOf(AudioPlayerService.mediaPlayer).getDataSource());

        Intent next = mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(ACTION + "NEXT", next.getAction());
        assertEquals(PKG, next.getPackage());
        // A media button intent without a key event starts no service.
        new AudioIntentReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON));
        assertNull(shadowOf(app).getNextStartedService());
    }
}

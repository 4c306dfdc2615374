/*
 * Exercises MainActivity end to end: its first screen, the drawer's screens, logout, share and
 * rate, the toolbar menu with its notification badge, the torch, and the back-button sequence.
 * Each test builds a fresh activity with setup(), acts through the real drawer or toolbar menus,
 * and idles the main looper before checking fragments, titles, toolbar colours, dialogs and
 * started intents. The private helpers at the bottom wrap those lookups, and menu() and drawer()
 * idle so that pending menu rebuilds and fragment transactions have run. Preferences and
 * notification rows are written before or during a test to pick which branch the activity takes.
 */
package com.fenberel.hamaraapp.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenberel.hamaraapp.ApiStandIn;
import com.fenberel.hamaraapp.FlashActivity;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.database.BookmarkStore;
import com.fenberel.hamaraapp.data.prefs.PreferenceStore;
import com.fenberel.hamaraapp.ecard.EcardsFragment;
import com.fenberel.hamaraapp.events.EventsCalendarFragment;
import com.fenberel.hamaraapp.forex.ForexFragment;
import com.fenberel.hamaraapp.fragment.AreaConverterFragment;
import com.fenberel.hamaraapp.news.NewsTabsFragment;
import com.fenberel.hamaraapp.radio.RadioTabFragment;
import com.fenberel.hamaraapp.rashifal.RashiFalFragment;
import com.fenberel.hamaraapp.video.VideoTabFragment;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStandIn.start();
    }

    @Test
    public void startShowsHomeWithTheStandInsData() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh start stores "Hindi" as the language preference, and the title checked below is
        // the Hindi app name that goes with it.
        assertEquals("Hindi", new PreferenceStore(activity).getString("pref_lang"));
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(shown instanceof HomeFragment);
        assertEquals("हमारा ऐप", activity.getSupportActionBar().getTitle());
        assertEquals("Hamara App", headerName(activity));
        assertEquals(View.GONE, header(activity).findViewById(R.id.fb_image).getVisibility());
        assertFalse(nav(activity).getMenu().findItem(R.id.nav_logout).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        final LinearLayout news = (LinearLayout) activity.findViewById(R.id.ll_news);
        // The home news rows fill asynchronously, so the test waits until at least one child
        // appears instead of asserting at once.
        ApiStandIn.waitFor(() -> news.getChildCount() > 0);
    }

    @Test
    public void drawerLogoutConfirmsThenResetsHeader() throws Exception {
        // Preferences are written through the application context before the activity is built, so
        // onCreate already sees a logged-in user with a stored profile.
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        prefs.saveBoolean("isLoggedIn", true);
        prefs.saveString("fbdata", new JSONObject().put("first_name", "Ravi").put("last_name", "Verma")
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", "http://service.example/me.png"))).toString());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Ravi Verma", headerName(activity)); // the whole logged-in header: LoginActivityTest

        // Choosing logout shows a confirmation dialog first; only its positive button clears the
        // login and resets the header.
        drawer(activity, R.id.nav_logout);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Hamara App", headerName(activity));
        assertEquals(View.GONE, header(activity).findViewById(R.id.fb_image).getVisibility());
        assertFalse(nav(activity).getMenu().findItem(R.id.nav_logout).isVisible());
        assertFalse(prefs.isLoggedIn());
    }

    @Test
    public void offlineStartHidesTheAd() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline at start, which is the case where
        // the ad view is hidden.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void drawerItemsOpenTheirScreensWithTitleAndColour() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each row holds a drawer item id, the fragment class expected in content_main, the
        // expected toolbar title and the colour resource of the toolbar background; the radio
        // title is a literal rather than a string resource.
        Object[][] items = {
                {R.id.nav_news, NewsTabsFragment.class, a.getString(R.string.news), R.color.h_teal_700},
                {R.id.nav_currency, ForexFragment.class, a.getString(R.string.title_activity_currency_converter), R.color.h_blue_900},
                {R.id.nav_videos, VideoTabFragment.class, a.getString(R.string.videos), R.color.h_red_900},
                {R.id.nav_calender, EventsCalendarFragment.class, a.getString(R.string.calender), R.color.h_cyan_700},
                {R.id.nav_ecards, EcardsFragment.class, a.getString(R.string.title_activity_ecards), R.color.h_purple_700},
                {R.id.nav_rashi, RashiFalFragment.class, a.getString(R.string.title_activity_rashi_fal_detail), R.color.h_indigo_700},
                {R.id.nav_home, HomeFragment.class, a.getString(R.string.app_name), R.color.colorPrimary},
                {R.id.nav_radio, RadioTabFragment.class, "Radio", R.color.h_amber_900},
                {R.id.nav_land, AreaConverterFragment.class, a.getString(R.string.area_converter), R.color.h_orange_900},
                {R.id.nav_anthem, AnthemFragment.class, a.getString(R.string.national_anthem), R.color.h_blue_700},
        };
        // Items are selected one after another in the same activity, so each row also checks that
        // switching works from whatever screen came before, including Home in the middle of the
        // list.
        for (Object[] item : items) {
            drawer(a, (Integer) item[0]);
            assertEquals(item[1], a.getSupportFragmentManager().findFragmentById(R.id.content_main).getClass());
            assertEquals(item[2], a.getSupportActionBar().getTitle());
            // barColour reads the toolbar's ColorDrawable, so this compares resolved colour ints,
            // not resource ids.
            assertEquals(a.getResources().getColor((Integer) item[3]), barColour(a));
            // a tab screen's pages (in its pager, R.id.container) are its own, and go with it
            assertTrue(a.getSupportFragmentManager().getFragments().stream()
                    .noneMatch(f -> f != null && f.isAdded() && f.getId() == R.id.container));
        }
    }

    @Test
    public void drawerSharesAndRatesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(activity, R.id.nav_share);
        // The share item wraps an ACTION_SEND intent in a chooser, so the inner intent is read
        // from EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.fenberel.hamaraapp"));
        // getNextStartedActivity removes each intent as it returns it, so the next one popped is
        // the rate intent, not the share chooser again.
        drawer(activity, R.id.nav_rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.fenberel.hamaraapp", rate.getDataString());
    }

    @Test
    public void optionsMenuOpensSettingsNotificationsAndDialogs() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        assertEquals(View.GONE, badge(a).getVisibility());
        BookmarkStore store = new BookmarkStore(a);
        String[] columns = {"alert_title", "flag"};
        // Three rows are inserted with flags "0", "1", "0"; the badge later reads "2", so only
        // rows with flag "0" count as unread.
        for (String flag : new String[]{"0", "1", "0"}) {
            store.insert("notification", new JSONObject().put("alert_title", "t").put("flag", flag), columns);
        }
        // Pausing and resuming makes the activity read the store again; the badge built during
        // setup showed no count.
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, badge(a).getVisibility());
        assertEquals("2", badge(a).getText().toString());
        ((View) badge(a).getParent()).findViewById(R.id.nt_count).performClick();
        idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof NotificationFragment);
        assertEquals(a.getString(R.string.notification), a.getSupportActionBar().getTitle());
        assertEquals(a.getResources().getColor(R.color.h_blue_grey_500), barColour(a));

        // performIdentifierAction runs the same handler as a tap on the toolbar item.
        menu(a).performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        menu(a).performIdentifierAction(R.id.action_disclaimer, 0);
        // Each of these actions shows a new dialog, and dialogMessage reads the latest one.
        assertEquals(a.getString(R.string.disclaimer), dialogMessage());
        menu(a).performIdentifierAction(R.id.action_about, 0);
        assertTrue(dialogMessage().startsWith("Hamara App is the utility application"));
    }

    @Test
    public void torchWithoutFlashOpensFlashActivity() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no camera-flash feature declared, the torch item starts FlashActivity instead of
        // using the camera.
        menu(a).performIdentifierAction(R.id.action_tourch, 0);
        assertEquals(FlashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void torchWithFlashTurnsCameraOnAndOff() {
        // Declaring the camera-flash feature before the activity is built sends the torch item
        // down the in-place camera path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        // Clears intents queued during setup so the null check below covers only the torch tap.
        shadowOf(a).clearNextStartedActivities();
        menu(a).performIdentifierAction(R.id.action_tourch, 0);
        // MainActivity keeps the open camera in a static field, read directly here; it is null
        // while the torch is off.
        Camera camera = MainActivity.camera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(R.drawable.ic_light_off, iconRes(a));
        assertNull(shadowOf(a).getNextStartedActivity());

        // A second tap releases the camera, clears the static field and sets the icon back to
        // ic_light_on.
        menu(a).performIdentifierAction(R.id.action_tourch, 0);
        assertTrue(shadowOf(camera).isReleased());
        assertNull(MainActivity.camera);
        assertEquals(R.drawable.ic_light_on, iconRes(a));

        // leaving the app with the torch on lets the camera go
        menu(a).performIdentifierAction(R.id.action_tourch, 0);
        camera = MainActivity.camera;
        // Pausing with the torch on releases the camera and clears the field, the same end state
        // as a second tap.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(MainActivity.camera);
    }

    @Test
    public void backReturnsHomeThenExitsOnlyOnAQuickSecondPress() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout layout = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        // With the drawer open, back only closes the drawer and the activity keeps running.
        layout.openDrawer(GravityCompat.START, false);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        layout.closeDrawer(GravityCompat.START, false); // where the closing slide ends; no frames are drawn here
        drawer(a, R.id.nav_news);
        // From any screen other than Home, back returns to HomeFragment with the app name as title
        // instead of finishing.
        a.onBackPressed();
        idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof HomeFragment);
        assertEquals(a.getString(R.string.app_name), a.getSupportActionBar().getTitle());
        assertFalse(a.isFinishing());

        // On Home the first press only shows the exit toast; a second press exits only if it comes
        // within the window that follows.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
        // Advancing the clock by 2001 ms lets the window run out, so the next press shows a second
        // toast instead of exiting, and the press after that falls inside the new window and
        // finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * Runs every task on the main looper that is due now; tasks delayed into the future stay
     * queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NavigationView nav(MainActivity a) {
        return (NavigationView) a.findViewById(R.id.nav_view);
    }

    private static View header(MainActivity a) {
        return nav(a).getHeaderView(0);
    }

    private static String headerName(MainActivity a) {
        return ((TextView) header(a).findViewById(R.id.name)).getText().toString();
    }

    /**
     * Selects a drawer item through the NavigationView menu, then idles so the fragment
     * transaction it starts has finished.
     */
    private static void drawer(MainActivity a, int id) {
        nav(a).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Idles first so a pending options-menu rebuild has run before the toolbar menu is read.
     */
    private static Menu menu(MainActivity a) {
        idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The count TextView sits inside the notification item's action view, not in the toolbar
     * directly.
     */
    private static TextView badge(MainActivity a) {
        return (TextView) menu(a).findItem(R.id.action_notification).getActionView().findViewById(R.id.notif_count);
    }

    /**
     * Fails unless the latest dialog is showing, then returns the text of its standard message
     * view.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static int barColour(MainActivity a) {
        return ((ColorDrawable) a.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    /**
     * Returns the resource id the torch item's icon was created from, which tells the on and off
     * icons apart.
     */
    private static int iconRes(MainActivity a) {
        return shadowOf(menu(a).findItem(R.id.action_tourch).getIcon()).getCreatedFromResId();
    }
}

/*
 * Tests the preference screen reached from MainActivity's options menu. Switching language saves
 * the choice, restarts Settings and clears back to MainActivity in the new language. The version
 * row opens the store page, the rashi list stores the chosen index as a string, and the notify
 * switch toggles. Clear-all wipes notifications, the login flag and the rashi choice. tap() clicks
 * rows by list position, so the position constants must follow the order of the preferences on
 * screen.
 */
package com.fenberel.hamaraapp.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.fenberel.hamaraapp.ApiStandIn;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.database.BookmarkStore;
import com.fenberel.hamaraapp.data.prefs.PreferenceStore;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Row positions in the preference ListView; they follow the order the preferences appear on
     * screen and shift if one is added or moved.
     */
    private static final int LANG = 0, RASHI = 1, NOTIFY = 2, VERSION = 3, CLEAR = 4;

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStandIn.start();
    }

    /** Opens Settings the way a user does, from MainActivity's options menu. */
    private static SettingActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles so the toolbar menu exists before the settings item is triggered.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        // Builds SettingActivity from the intent MainActivity actually started, keeping whatever
        // that intent carries.
        return Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void tap(Activity settings, int position) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // A null view and id 0 are enough here; the list passes the click to the preference at
        // that position.
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CharSequence summary(Activity settings, String key) {
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(key).getSummary();
    }

    @Test
    public void languageChangeRestartsInThatLanguage() {
        SettingActivity settings = openSettings();
        assertEquals("सेटिंग्स", settings.getTitle().toString());
        assertEquals("Hindi", summary(settings, "pref_lang"));

        tap(settings, LANG);
        // Item 1 of the language dialog is English; the stored value and the summary both change
        // at once.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("English", new PreferenceStore(settings).getString("pref_lang"));
        assertEquals("English", summary(settings, "pref_lang"));
        assertTrue(settings.isFinishing());

        // Settings starts itself again first, then MainActivity with CLEAR_TOP; the intents are
        // popped in that order.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), restart.getComponent().getClassName());
        Intent main = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The rebuilt Settings and MainActivity pick up the saved language and show English
        // titles.
        assertEquals("Settings", Robolectric.buildActivity(SettingActivity.class, restart).setup().get().getTitle().toString());
        MainActivity english = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("Hamara App", english.getSupportActionBar().getTitle());
    }

    @Test
    public void versionRashiNotificationsAndClearAllData() throws Exception {
        SettingActivity settings = openSettings();
        PreferenceStore prefs = new PreferenceStore(settings);
        String[] rashi = settings.getResources().getStringArray(R.array.rashi);

        CharSequence version = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("pref_version").getTitle();
        assertEquals("Version - 1.0", version.toString());
        tap(settings, VERSION);
        assertEquals("market://details?id=com.fenberel.hamaraapp", shadowOf(settings).getNextStartedActivity().getDataString());

        // With no saved choice the summary shows the first rashi name; picking item 4 stores "4"
        // as a string and the summary becomes rashi[4].
        assertEquals(rashi[0], summary(settings, "pref_rashi"));
        tap(settings, RASHI);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(rashi[4], summary(settings, "pref_rashi"));
        assertEquals("4", prefs.getString("pref_rashi"));

        // The notify preference reads true before any tap, so one tap turns it off.
        assertTrue(prefs.getBoolean("pref_notify", false));
        tap(settings, NOTIFY);
        assertFalse(prefs.getBoolean("pref_notify", true));

        BookmarkStore store = new BookmarkStore(settings);
        // A notification row and the login flag are set just before clearing, so the checks after
        // the dialog show that clear-all removed them.
        store.insert("notification", new JSONObject().put("flag", "0"), new String[]{"flag"});
        prefs.saveBoolean("isLoggedIn", true);
        tap(settings, CLEAR);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, store.getNotifications().length());
        assertFalse(prefs.isLoggedIn());
        assertFalse(prefs.hasKey("pref_rashi"));

        // The action bar's home button finishes Settings and starts MainActivity.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}

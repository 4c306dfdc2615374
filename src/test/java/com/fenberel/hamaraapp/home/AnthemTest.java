/*
 * Tests the anthem screen: playback through AnthemFragment's MediaPlayer, and a confirm dialog
 * that copies the raw anthem to external storage, records it in MediaStore and makes it the
 * default ringtone. openAnthem registers media info for the raw resource so ShadowMediaPlayer can
 * prepare and play it. It then opens the screen through the drawer and clears already-started
 * activities. The ringtone tests steer the outcome through the WRITE_SETTINGS app-op, the granted
 * permissions, and what the "media" content provider does with inserts and deletes.
 */
package com.fenberel.hamaraapp.home;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenberel.hamaraapp.ApiStandIn;
import com.fenberel.hamaraapp.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

@RunWith(RobolectricTestRunner.class)
public class AnthemTest {
    Application app;
    MainActivity main;
    AnthemFragment anthem;

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStandIn.start();
    }

    @Before
    public void openAnthem() {
        app = RuntimeEnvironment.getApplication();
        // ShadowMediaPlayer cannot prepare a data source until media info is registered for it.
        // The android.resource URI is built from the package and the resource id, and the info
        // gives a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.anthem),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the screen as a drawer tap would; the idle lets the fragment transaction run
        // before the fragment is looked up.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_anthem));
        shadowOf(Looper.getMainLooper()).idle();
        anthem = (AnthemFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertEquals(main.getString(R.string.national_anthem), main.getSupportActionBar().getTitle());
        // Drops anything started while building the activity, so getNextStartedActivity returns
        // only what a test triggers; the null check after a granted ringtone set depends on this.
        shadowOf(main).clearNextStartedActivities();
    }

    String title() {
        return ((TextView) anthem.getView().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void playPauseAndResumeTheAnthem() {
        // The play button toggles between playing and paused and swaps its own icon each time.
        ImageView play = anthem.getView().findViewById(R.id.play);
        play.performClick();
        assertEquals("Anthem: Playing....", title());
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Shows the player was created from the raw anthem resource, the same one registered in
        // setup.
        assertEquals(R.raw.anthem, shadowOf(anthem.player).getSourceResId());
        assertTrue(anthem.player.isPlaying());
        play.performClick();
        assertEquals("Anthem : Paused.", title());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertFalse(anthem.player.isPlaying());
        play.performClick();
        assertEquals("Anthem: Playing....", title());
        assertTrue(anthem.player.isPlaying());

        // Advancing 61 seconds passes the registered 60-second duration. Completion then resets
        // the title and icon to their idle state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // to the end
        assertEquals("Play National Anthem.", title());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals("Anthem: Playing....", title());
        assertTrue(anthem.player.isPlaying());
        // A position under one second shows a new play after completion starts from the beginning
        // rather than resuming at the end.
        assertTrue(anthem.player.getCurrentPosition() < 1000); // from the start
    }

    /**
     * Each call opens a fresh dialog, so ShadowDialog.getLatestDialog returns the one just shown,
     * whose message is checked before it is handed back.
     */
    AlertDialog tapRingtone() {
        anthem.getView().findViewById(R.id.iv_setringtone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Do you want to set National anthem as a ringtone ?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void setAsRingtoneAfterConfirming() {
        // without the right to change settings, their screen opens behind the dialog
        shadowOf((AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The negative button declines, so no copy is written. The settings intent checked next
        // was started when the dialog came up, while the app-op was denied.
        tapRingtone().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The package URI points the system settings screen at this app.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        File copy = new File(Environment.getExternalStorageDirectory(), "hamaraapp/Audio/anthem.mp3");
        assertFalse(copy.exists());

        // the app targets API 28 (legacy storage): a plain recording resolver, not the scoped-storage media fake
        ShadowContentResolver.registerProviderInternal("media", null);
        // With both permissions granted, confirming opens no settings screen and goes on to copy
        // and register the file.
        shadowOf(app).grantPermissions("android.permission.WRITE_SETTINGS", "android.permission.WRITE_EXTERNAL_STORAGE");
        tapRingtone().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        // This relative path resolves only when tests run from the module folder. Equal lengths
        // show the whole raw file was copied.
        long size = new File("src/main/res/raw/anthem.mp3").length();
        assertEquals(size, copy.length());

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // The ringtone row is the last insert recorded by the resolver.
        ShadowContentResolver.InsertStatement row = inserts.get(inserts.size() - 1);
        // getContentUriForPath picks the external or internal audio table from the path; the copy
        // lives on external storage.
        assertEquals(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), row.getUri());
        ContentValues values = row.getContentValues();
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Long.valueOf(size), values.getAsLong(MediaStore.MediaColumns.SIZE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Before inserting, a delete is issued whose where clause matches the copy's _data path,
        // and it is the first delete recorded.
        assertEquals("_data=\"" + copy.getAbsolutePath() + "\"", shadowOf(app.getContentResolver()).getDeleteStatements().get(0).getWhere());
        // The ringtone URI is the insert URI followed by "/" and a row id.
        assertTrue(ringtone.toString().startsWith(row.getUri() + "/"));
        // The default ringtone lookup and the raw RINGTONE setting hold the same value.
        assertEquals(ringtone.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertEquals("National anthem is set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedCopyOrMediaStoreRowLeavesTheRingtoneAsItWas() {
        shadowOf(app).grantPermissions("android.permission.WRITE_SETTINGS", "android.permission.WRITE_EXTERNAL_STORAGE");
        // Seeds an existing ringtone so both failures can be shown to leave it unchanged.
        String before = "content://media/internal/audio/media/7";
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, before);

        // the copy cannot be written: a folder stands where the file goes
        File copy = new File(Environment.getExternalStorageDirectory(), "hamaraapp/Audio/anthem.mp3");
        // mkdirs puts a folder at the copy's own path, so opening that path as a file for writing
        // fails.
        assertTrue(copy.mkdirs());
        ShadowContentResolver.registerProviderInternal("media", null);
        tapRingtone().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Could not set the ringtone", ShadowToast.getTextOfLatestToast());
        // A failed copy stops before any MediaStore insert.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals(before, Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        // File.delete removes only an empty folder, so true here frees the path for the second
        // half.
        assertTrue(copy.delete());

        // the copy is made, but MediaStore takes no row for it
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            // Returning null from insert means MediaStore gives back no row for the copy.
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        tapRingtone().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The copy is written but stays in place after the insert fails, while the ringtone
        // setting is left as it was.
        assertTrue(copy.isFile());
        assertEquals("Could not set the ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(before, Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }
}

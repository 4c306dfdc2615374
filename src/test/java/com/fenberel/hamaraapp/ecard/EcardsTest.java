/*
 * Walks the ecards feature end to end under Robolectric with native graphics. The drawer's ecards
 * screen lists event categories from the API server, and a category opens EcardsTabActivity with
 * card and message tabs. A card opens either a share dialog with a login prompt or, when logged
 * in, the EcardsActivity editor, which renders and saves a PNG into AppUtils.ECARDS_DIR.
 * Robolectric only records started activities, so each one is taken with getNextStartedActivity
 * and built by hand. Saved cards are wiped before and after every test, so file counts start at
 * zero.
 */
package com.fenberel.hamaraapp.ecard;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.c.a.a_2;
import com.fenberel.hamaraapp.ApiStandIn;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.home.LoginActivity;
import com.fenberel.hamaraapp.home.MainActivity;
import com.fenberel.hamaraapp.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes saved cards as a device does
public class EcardsTest {

    /**
     * Set by openEcardsCategories and reused by later helpers and assertions; ecardsView is the
     * root view of the content fragment.
     */
    MainActivity main;
    View ecardsView;

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStandIn.start();
    }

    @Before
    @After
    public void emptySavedCards() {
        // listFiles returns null while the directory does not exist, and the loop is then skipped;
        // only entries directly inside the directory are deleted.
        File[] old = new File(AppUtils.ECARDS_DIR).listFiles();
        if (old != null) for (File f : old) f.delete();
    }

    private static void idle() {
        // Runs whatever is already posted to the main looper, such as fragment transactions and
        // click handlers, without waiting for background work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private RecyclerView openEcardsCategories() throws Exception {
        // setup() takes the activity through create, start and resume, so the drawer and the
        // content frame exist before the menu item is chosen.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.getWindow().getDecorView()
                .findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_ecards));
        // The fragment transaction runs on the looper, so the looper must idle before
        // findFragmentById can see the ecards fragment.
        idle();
        ecardsView = main.getSupportFragmentManager().findFragmentById(R.id.content_main).getView();
        RecyclerView categories = ecardsView.findViewById(R.id.rv_radio);
        // Categories come from the server, so the list stays empty until waitFor has let the
        // answer arrive.
        ApiStandIn.waitFor(() -> categories.getChildCount() > 0);
        return categories;
    }

    /** Ecards drawer item, first category (Christmas), then the tab screen it starts. */
    private EcardsTabActivity openChristmasTabs() throws Exception {
        openEcardsCategories().getChildAt(0).performClick();
        // The intent recorded for the category tap is reused to build the tab activity, so it gets
        // the same extras a real launch would.
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(EcardsTabActivity.class, started).setup().get();
    }

    /**
     * Finds the attached tab fragment of the given class and waits until its adapter holds exactly
     * rows items; with rows 0 this can already hold. Throws AssertionError when no fragment of
     * that class is attached.
     */
    private static RecyclerView tabList(EcardsTabActivity tabs, Class<? extends Fragment> type, int rows) throws Exception {
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                RecyclerView list = f.getView().findViewById(R.id.rv_radio);
                ApiStandIn.waitFor(() -> list.getAdapter().getItemCount() == rows);
                return list;
            }
        }
        throw new AssertionError(type + " is not shown");
    }

    @Test
    public void categoriesByDate() throws Exception {
        RecyclerView categories = openEcardsCategories();
        assertEquals(4, categories.getChildCount()); // only events with has_ecards "1"
        String[] titles = {"Christmas", "New Year 2027", "Makar Sankranti", "Republic Day"};
        for (int i = 0; i < 4; i++) assertEquals(titles[i], text(categories.getChildAt(i).findViewById(R.id.title)));
        // Once categories are shown, the loading row is hidden.
        assertEquals(View.GONE, ecardsView.findViewById(R.id.ll_loading).getVisibility());

        categories.getChildAt(3).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(EcardsTabActivity.class.getName(), started.getComponent().getClassName());
        // The category's id and name reach the tab screen as the "id" and "event" extras, which
        // the offline test builds by hand.
        assertEquals("17", started.getStringExtra("id"));
        assertEquals("Republic Day", started.getStringExtra("event"));
    }

    @Test
    public void tabsListTheEventsCardsAndMessages() throws Exception {
        EcardsTabActivity tabs = openChristmasTabs();
        assertEquals("Christmas", tabs.getTitle().toString());
        RecyclerView cards = tabList(tabs, EcardListFragment.class, 3); // no loading row left
        RecyclerView messages = tabList(tabs, MessagesFragment.class, 3);
        assertEquals("May the joy of Christmas fill your home with love and light. Merry Christmas!",
                text(messages.getChildAt(0).findViewById(R.id.desc)));

        messages.getChildAt(1).performClick();
        // A message row starts a chooser; the real send intent sits in its EXTRA_INTENT and
        // carries the message as EXTRA_TEXT.
        Intent send = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Wishing you peace, happiness and lots of plum cake this Christmas.", send.getStringExtra(Intent.EXTRA_TEXT));

        // logged out: a share dialog and a login snackbar
        cards.getChildAt(0).performClick();
        // Logged out, a card tap shows an AlertDialog whose positive button offers the login.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Login To Customize", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ImageView preview = (ImageView) dialog.findViewById(R.id.image);
        // The preview loads asynchronously, so share is tapped only after the drawable is set.
        ApiStandIn.waitFor(() -> preview.getDrawable() != null);
        dialog.findViewById(R.id.share).performClick(); // shares a copy saved among the cards
        // The wrapped send intent carries the saved copy's URI as EXTRA_STREAM; that file must
        // exist directly inside ECARDS_DIR.
        Uri copy = shadowOf(tabs).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(copy.getPath()).exists());
        assertEquals(new File(AppUtils.ECARDS_DIR), new File(copy.getPath()).getParentFile());
        // The snackbar is found in the tab activity's window through the design library's ids.
        View snackbar = tabs.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Login To Customize", text(snackbar));
        tabs.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        dialog.dismiss();

        // logged in: the editor with the card
        PreferenceManager.getDefaultSharedPreferences(tabs).edit().putBoolean("isLoggedIn", true).commit();
        // Logged in, a card tap skips the dialog and starts the editor, passing the card's name
        // and image URL as extras; here the second card's extras are checked.
        cards.getChildAt(1).performClick();
        Intent editor = shadowOf(tabs).getNextStartedActivity();
        assertEquals(EcardsActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("card-13-2", editor.getStringExtra("name"));
        assertEquals("http://service.example/ecards/13/2.jpg", editor.getStringExtra("image"));
    }

    @Test
    public void editorPutsNameAndMessageOnTheCardAndSavesItAmongMyEcards() throws Exception {
        // The login flag and a stored profile JSON are written before any activity is built, so
        // the editor can fill the name field from first_name and last_name.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isLoggedIn", true)
                .putString("fbdata", "{\"first_name\":\"Asha\",\"last_name\":\"Verma\",\"picture\":{\"data\":{\"url\":\"\"}}}")
                .commit();
        EcardsTabActivity tabs = openChristmasTabs();
        tabList(tabs, EcardListFragment.class, 3).getChildAt(0).performClick();
        EcardsActivity editor = Robolectric.buildActivity(EcardsActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        View root = editor.getWindow().getDecorView();
        ImageView card = root.findViewById(R.id.image);
        // The container height is checked only after the picture has loaded. It is the display
        // width * 120 / 160 in integer arithmetic, for example 360 for a width of 480.
        ApiStandIn.waitFor(() -> card.getDrawable() != null);
        // the card is shown at screen width, its height scaled like the 160 x 120 picture
        assertEquals(editor.getWindowManager().getDefaultDisplay().getWidth() * 120 / 160,
                root.findViewById(R.id.container).getLayoutParams().height);

        TextView name = root.findViewById(R.id.name), message = root.findViewById(R.id.message);
        assertEquals("Asha Verma", text(name));
        // Before any typing, the message shows the card name passed in the "name" extra.
        assertEquals("card-13-1", text(message));
        ((EditText) root.findViewById(R.id.et_message)).setText("Merry Christmas");
        assertEquals("Merry Christmas", text(message));
        ((SeekBar) root.findViewById(R.id.seekbar_message)).setProgress(20);
        // A progress of 20 must give a 30 sp message size, converted to pixels for the test
        // display and compared within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, editor.getResources().getDisplayMetrics()),
                message.getTextSize(), 0.01);

        // Photo options show first; tapping the name radio swaps them for the name colour and size
        // rows.
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_photo_shape).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.ll_name_color).getVisibility());
        root.findViewById(R.id.rd_name).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.ll_photo_shape).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_name_color).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_size_name).getVisibility());

        root.findViewById(R.id.color_name).performClick();
        // The latest dialog is cast to a_2, and the views whose content description is "#FF0000"
        // are collected from its window.
        a_2 picker = (a_2) ShadowDialog.getLatestDialog();
        ArrayList<View> red = new ArrayList<>();
        picker.getWindow().getDecorView().findViewsWithText(red, "#FF0000", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        red.get(0).performClick();
        assertEquals(Color.RED, name.getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) root.findViewById(R.id.textColorName)).getCurrentTextColor());
        // Picking a colour turns both the name and its colour label red and closes the picker.
        assertFalse(picker.isShowing());

        root.findViewById(R.id.create).performClick();
        // Saving runs on the looper; afterwards exactly one non-empty .png must be in ECARDS_DIR,
        // which the wipe before each test makes countable.
        idle();
        File[] saved = new File(AppUtils.ECARDS_DIR).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png") && saved[0].length() > 0);
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) share.findViewById(R.id.image)).getDrawable());
        share.findViewById(R.id.share).performClick();
        Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share dialog shown after saving sends the file just written, as a file URI.
        assertEquals(Uri.fromFile(saved[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // My Ecards lists it, newest first, with its own share dialog
        String older = (Long.parseLong(saved[0].getName().replace(".png", "")) - 1000) + ".png";
        // Saved names are millisecond counts, so for N.png the copy is named (N - 1000).png and
        // counts as older; a name that is not all digits makes parseLong throw
        // NumberFormatException.
        Files.copy(saved[0].toPath(), new File(saved[0].getParentFile(), older).toPath());
        // Reopening the screen makes the My Ecards list read the folder again, now with two files,
        // and the original must come first.
        openEcardsCategories();
        RecyclerView mine = ecardsView.findViewById(R.id.rv_myecards);
        assertEquals(2, mine.getChildCount());
        assertNotNull(((ImageView) mine.getChildAt(0)).getDrawable());
        mine.getChildAt(0).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) dialog.findViewById(R.id.image)).getDrawable());
        dialog.findViewById(R.id.share).performClick();
        // This share dialog belongs to the main activity, so the chooser is taken from main's
        // started activities.
        send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(saved[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void offlineTheCategoriesAndTheCardsTabSayWhy() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The network goes away after setup but before the ecards screen opens, so the screen's
        // first load already finds no connection.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        main.onNavigationItemSelected(((NavigationView) main.getWindow().getDecorView()
                .findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_ecards));
        idle();
        View categories = main.getSupportFragmentManager().findFragmentById(R.id.content_main).getView();
        // Offline, the categories' loading text gives the reason and the spinner is hidden.
        assertEquals("No internet Connection", text(categories.findViewById(R.id.tv_load)));
        assertEquals(View.GONE, categories.findViewById(R.id.prog).getVisibility());

        // No category list loads offline, so the tab screen is built directly with the extras a
        // category tap would give.
        EcardsTabActivity tabs = Robolectric.buildActivity(EcardsTabActivity.class, new Intent(main, EcardsTabActivity.class)
                .putExtra("id", "17").putExtra("event", "Republic Day")).setup().get();
        // With zero rows expected, tabList returns at once; the list's parent holds the loading
        // row, which stays visible with the same reason.
        View cards = ((View) tabList(tabs, EcardListFragment.class, 0).getParent());
        assertEquals("No internet Connection", text(cards.findViewById(R.id.tv_load)));
        assertEquals(View.VISIBLE, cards.findViewById(R.id.ll_loading).getVisibility());
    }
}

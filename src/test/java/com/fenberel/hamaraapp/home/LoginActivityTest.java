/*
 * Drives sign-in from LoginActivity through to MainActivity: a button click alone changes nothing,
 * a failed profile lookup leaves the user logged out with a toast, and a good profile is saved
 * under "fbdata", sets the logged-in flag, finishes LoginActivity and starts MainActivity. The
 * intent it started is then given to a fresh MainActivity to check the drawer header and logout
 * item. ApiStandIn is started once for the class, before any test runs.
 */
package com.fenberel.hamaraapp.home;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.fenberel.hamaraapp.ApiStandIn;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.prefs.PreferenceStore;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStandIn.start();
    }

    @Test
    public void signInSavesTheProfileAndOpensMainWithIt() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        PreferenceStore prefs = new PreferenceStore(login);
        login.findViewById(R.id.login_button).performClick();
        // Idling the main looper runs the work the click posted, so the checks below see the
        // settled state.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.isLoggedIn());
        assertFalse(login.isFinishing());
        // getNextStartedActivity pops the queued intent, so null here means the click launched
        // nothing.
        assertNull(shadowOf(login).getNextStartedActivity());

        LoginManager.getInstance().signInForTest(null); // the profile request fails
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Login failed, please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.isLoggedIn());
        assertFalse(login.isFinishing());

        JSONObject profile = new JSONObject().put("id", "42").put("first_name", "Sita").put("last_name", "Rao")
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", "http://service.example/sita.png")));
        LoginManager.getInstance().signInForTest(profile);
        shadowOf(Looper.getMainLooper()).idle();
        // The profile is stored as the exact string form of the JSON, so a later reader sees the
        // same fields.
        assertEquals(profile.toString(), prefs.getString("fbdata"));
        assertTrue(prefs.isLoggedIn());
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Building MainActivity from the captured intent keeps whatever that intent carries; the
        // header name is first and last name joined by one space.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        assertEquals("Sita Rao", ((TextView) nav.getHeaderView(0).findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, nav.getHeaderView(0).findViewById(R.id.fb_image).getVisibility());
        assertTrue(nav.getMenu().findItem(R.id.nav_logout).isVisible());
    }
}

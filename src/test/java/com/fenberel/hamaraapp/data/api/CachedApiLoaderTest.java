/*
 * Drives CachedApiLoader against the running API server, records every onResult and onError call
 * as a string in calls, and inspects the cache through PreferenceStore. The cache key is the base
 * URL plus the parameters in name order, as the keys below show. A "time_" key beside it holds
 * when the copy was stored, and the tests write both directly to plant old or fresh copies.
 * setOffline removes the active network so the loader's offline branch runs.
 */
package com.fenberel.hamaraapp.data.api;

import android.content.Context;
import android.net.ConnectivityManager;

import com.fenberel.hamaraapp.ApiStandIn;
import com.fenberel.hamaraapp.data.prefs.PreferenceStore;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cache rules every screen's data rests on. */
@RunWith(RobolectricTestRunner.class)
public class CachedApiLoaderTest {
    static final String BASE = "http://tools.api.example/";
    final Context app = RuntimeEnvironment.getApplication();
    final PreferenceStore prefs = new PreferenceStore(app);
    /**
     * Shared by both callbacks; load clears it so each assertion sees only the calls from the
     * latest load.
     */
    final List<String> calls = new ArrayList<>();
    final ApiCallback recorder = new ApiCallback() {
        public void onResult(String endPoint, String result) { calls.add("result " + endPoint + " " + result); }
        public void onError(String endPoint, int code, String message) { calls.add("error " + code + " " + message); }
    };

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStandIn.start();
    }

    static HashMap<String, String> params(String action) {
        HashMap<String, String> p = new HashMap<>();
        p.put("action", action);
        p.put("start", "0");
        p.put("limit", "2");
        return p;
    }

    void load(HashMap<String, String> p) {
        calls.clear();
        new CachedApiLoader(app, recorder).load(BASE, p);
    }

    void setOffline() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void cachedCopyComesFirstThenTheNetworkUnlessStillFresh() throws Exception {
        HashMap<String, String> p = params("fms");
        String key = BASE + "?action=fms&limit=2&start=0";
        load(p);
        // Nothing is cached yet, so no callback fires during load; the network answer comes later,
        // once waitFor runs the main looper.
        assertTrue(calls.isEmpty());
        ApiStandIn.waitFor(() -> calls.size() == 1);
        String network = prefs.getString(key);
        assertEquals(2, new JSONArray(network).length());
        // A network answer reports its end point as BASE plus "start=0", while a cached answer
        // reports BASE alone, which is how the assertions tell the two sources apart.
        assertEquals("result " + BASE + "start=0 " + network, calls.get(0));

        // A stored time of "0" makes the copy as old as possible, so the loader hands it over at
        // once and still asks the network, whose answer then overwrites the copy.
        prefs.saveString(key, "[\"old\"]");
        prefs.saveString("time_" + key, "0");
        load(p);
        assertEquals(List.of("result " + BASE + " [\"old\"]"), calls);
        ApiStandIn.waitFor(() -> calls.size() == 2);
        assertEquals("result " + BASE + "start=0 " + network, calls.get(1));
        assertEquals(network, prefs.getString(key));

        // Stored just now, so fresh: the cached copy alone answers. Offline, any further step
        // would report an error at once.
        prefs.saveString(key, "[\"fresh\"]");
        setOffline();
        load(p);
        assertEquals(List.of("result " + BASE + " [\"fresh\"]"), calls);
    }

    @Test
    public void offlineGivesErrorsAfterAnyCachedCopy() {
        setOffline();
        // With no network and nothing cached, the only call is an error with code 410.
        load(params("fms"));
        assertEquals(Arrays.asList("error 410 No internet Connection"), calls); // one error for one request

        String key = BASE + "?action=fms&limit=2&start=0";
        prefs.saveString(key, "[\"kept\"]");
        prefs.saveString("time_" + key, "0");
        load(params("fms"));
        // With a stale copy while offline, the copy comes first and a separate error follows, with
        // code 100 and its own wording, so the two offline paths stay distinguishable.
        assertEquals(Arrays.asList("result " + BASE + " [\"kept\"]", "error 100 No internet connection"), calls);
    }

    @Test
    public void failedRequestsAndCacheTimeZeroStoreNothing() throws Exception {
        // An action the server does not know comes back as a 410 "Connection failed" and leaves no
        // cache entry behind.
        load(params("no-such-action"));
        ApiStandIn.waitFor(() -> calls.size() == 1);
        assertEquals("error 410 Connection failed", calls.get(0));
        assertFalse(prefs.hasKey(BASE + "?action=no-such-action&limit=2&start=0"));

        HashMap<String, String> p = params("fms");
        // A cache value of "0.0" still gets a network answer but stores nothing; the parameter
        // also becomes part of the key, so the checked key includes it.
        p.put("cache", "0.0");
        load(p);
        ApiStandIn.waitFor(() -> calls.size() == 1);
        assertTrue(calls.get(0).startsWith("result " + BASE + "start=0 [{"));
        assertFalse(prefs.hasKey(BASE + "?action=fms&cache=0.0&limit=2&start=0"));
    }
}

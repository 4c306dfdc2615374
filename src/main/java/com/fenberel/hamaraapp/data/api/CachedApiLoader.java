/*
 * Fetches JSON from a URL built from a base and query parameters, and keeps each response in
 * shared preferences with the time it was saved. A cached copy goes to the callback at once. The
 * network request then runs only when that copy is older than the cache window or has no
 * timestamp. The request runs in an AsyncTask, and a response that looks like JSON is stored and
 * delivered in onPostExecute, so one load can produce two onResult calls.
 */
package com.fenberel.hamaraapp.data.api;

import android.content.Context;
import android.os.AsyncTask;

import com.fenberel.hamaraapp.data.prefs.PreferenceStore;
import com.fenberel.hamaraapp.utils.AppUtils;

import java.util.HashMap;

/**
 *
 * Load JSON response with caching support
 */

public class CachedApiLoader
{
    /**
     * Default freshness window of 60,000 ms, one minute.
     */
    private static final Double DEFAULT_CACHE_MS = 1000 * 60.0d;

    Context context;
    ApiCallback callback;
    PreferenceStore prefs;
    Double cacheMillis;

    public CachedApiLoader(Context context, ApiCallback callback)
    {
        this.context = context;
        this.callback = callback;
        prefs = new PreferenceStore(context);
    }

    public void load(final String baseUrl, final HashMap<String, String> params)

    {
        String startPart = "";
        if (params.containsKey("start"))
            startPart = "start=" + params.get("start");

        // The URL plus query doubles as the cache key, and its timestamp lives under the same key
        // prefixed with time_.
        final String cacheKey = baseUrl + ApiClient.buildQuery(params);

        // A "cache" parameter overrides the window in ms. For example, "30000" treats a copy saved
        // 20 s ago as fresh, while "0" never counts as fresh and also skips saving.
        if (params.get("cache") != null)

            cacheMillis = Double.parseDouble(params.get("cache"));
        else
            cacheMillis = DEFAULT_CACHE_MS;

        AppUtils.log(cacheKey);

        if (prefs.hasKey(cacheKey))
        {
            // Cached data is available. Return the callback.
            callback.onResult(baseUrl, prefs.getString(cacheKey));

            if (prefs.hasKey("time_" + cacheKey))
            {
                // Stop here while the cached copy is still fresh
                if (System.currentTimeMillis() - Long.parseLong(prefs.getString("time_" + cacheKey)) < cacheMillis)
                    return;
            }
        } else
        {
            if (!AppUtils.isNetworkAvailable(context))
            {
                callback.onError(baseUrl, 410, "No internet Connection");
                // Reported once; the check below would report it again.
                return;
            }

        }

        // Reached when there is no cache or the cache is stale. If a stale copy was already
        // delivered, an offline caller gets this error as well.
        if (!AppUtils.isNetworkAvailable(context))
        {
            callback.onError(baseUrl, 100, "No internet connection");
            return;
        }

        final String finalStartPart = startPart;
        new AsyncTask<Void, Void, String>()
        {
            protected String doInBackground(Void... param)
            {
                ApiClient client = new ApiClient(context);
                return client.request(baseUrl, params);
            }

            protected void onPostExecute(String result)
            {
                super.onPostExecute(result);

                if (callback == null) return;

                // Anything not starting with an object or array bracket, including an empty body,
                // is treated as a failed request and is not cached.
                if (result.isEmpty() || (!result.startsWith("{") && !result.startsWith("[")))
                {
                    callback.onError(baseUrl, 410, "Connection failed");

                    return;
                }

                if (cacheMillis != 0)
                {
                    prefs.saveString("time_" + cacheKey, String.valueOf(System.currentTimeMillis()));
                    prefs.saveString(cacheKey, result);
                }
                // Unlike the cached delivery, the action here has the start parameter appended to
                // the base URL.
                callback.onResult(baseUrl + finalStartPart, result);
            }
        }.execute();
    }

}

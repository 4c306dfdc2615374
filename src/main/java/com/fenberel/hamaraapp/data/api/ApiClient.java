/*
 * Fetches API responses with HTTP GET. buildQuery turns a parameter map into a sorted, URL-encoded
 * query string, and request appends it to the base URL, opens a connection with 15-second connect
 * and read timeouts, reads the whole body into memory and returns it as text. Every failure ends
 * as an empty string, so callers never see an exception, and the connection is released on both
 * paths.
 */
package com.fenberel.hamaraapp.data.api;

import android.content.Context;

import com.fenberel.hamaraapp.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plain HTTP GET client for the JSON API. CachedApiLoader runs it off the main thread.
 */
public class ApiClient {

    private static final int TIMEOUT_MS = 15000;

    Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    /**
     * Builds "?k1=v1&k2=v2" with URL-encoded keys and values, sorted by key so the same params
     * always give the same text (it is also the cache key). Empty params give "". A null value is
     * sent as empty.
     */
    public static String buildQuery(HashMap<String, String> params) {
        StringBuilder query = new StringBuilder();
        try {
            // The TreeMap copy orders keys alphabetically, so {b=2, a=1} gives "?a=1&b=2" whatever
            // order the HashMap iterates in.
            for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
                String value = entry.getValue() == null ? "" : entry.getValue();
                // The first pair starts with "?" because the builder is still empty then, and
                // later pairs are joined with "&".
                query.append(query.length() == 0 ? "?" : "&")
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return query.toString();
    }

    /**
     * GETs baseUrl with the params as query string and returns the body as UTF-8 text. Any
     * failure, including an error status, gives "". Blocks, so it must not run on the main thread.
     */
    public String request(String baseUrl, HashMap<String, String> params) {
        HttpURLConnection connection = null;
        try {
            // With empty params buildQuery gives "", so the base URL is requested as it is.
            URL url = new URL(baseUrl + buildQuery(params));
            AppUtils.log("GET " + url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            // getInputStream throws for status codes of 400 and above.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Reads up to 4 KB at a time until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // Decoding only after the whole body is read keeps a multi-byte character that is
            // split across two reads intact.
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (connection != null) {
                // Runs on success and on failure alike, releasing the connection.
                connection.disconnect();
            }
        }
    }
}

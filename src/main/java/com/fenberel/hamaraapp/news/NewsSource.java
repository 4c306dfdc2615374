/*
 * Holds a news source's key and site name read from JSON, and builds a list of them from a JSON
 * array.
 */
package com.fenberel.hamaraapp.news;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsSource {

    public String source, siteName;

    public NewsSource(JSONObject ob) {
        source = ob.optString("source");
        siteName = ob.optString("sitename");
    }

    public static List<NewsSource> fromJsonArray(JSONArray jsonArray) {
        List<NewsSource> items = new ArrayList<>();

        try {
            // A null element stops the loop, returning the sources read so far.
            for (int i = 0; i < jsonArray.length(); i++) {
                items.add(new NewsSource(jsonArray.optJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }
}

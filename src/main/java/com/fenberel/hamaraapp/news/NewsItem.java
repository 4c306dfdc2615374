/*
 * Holds one news article parsed from a JSON object and turns JSON array text into a list of them.
 * Fields are read with optString, so a missing key becomes an empty string rather than null.
 * rawJson keeps the whole object so a bookmark can rebuild the item later.
 */
package com.fenberel.hamaraapp.news;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsItem {

    public String newsId;
    public String title;
    public String source;
    public String description;
    public String image;
    public String date;
    public String author;
    public String siteName;
    public String link;

    public String rawJson;

    public NewsItem() {}

    public NewsItem(JSONObject ob) {
        newsId = ob.optString("id");
        title = ob.optString("title");
        description = ob.optString("description");
        image = ob.optString("image");
        link = ob.optString("link");
        source = ob.optString("source");
        // A timestamp with a T separator and a .000Z suffix becomes space-separated, with the
        // suffix dropped.
        date = ob.optString("pubDate").replace("T", " ").replace(".000Z", "");
        author = ob.optString("author");
        siteName = ob.optString("sitename");

        rawJson = ob.toString();
    }

    /**
     * Text that isn't a JSON array gives an empty list instead of throwing.
     */
    public static List<NewsItem> fromJsonString(String jsonString) {
        try {
            JSONArray jsonList = new JSONArray(jsonString);

            return fromJsonArray(jsonList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    public static List<NewsItem> fromJsonArray(JSONArray jsonArray) {
        List<NewsItem> items = new ArrayList<>();

        try {
            // A null element makes the constructor throw, which ends the loop and returns the
            // items read so far.
            for (int i = 0; i < jsonArray.length(); i++) {
                items.add(new NewsItem(jsonArray.optJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }
}

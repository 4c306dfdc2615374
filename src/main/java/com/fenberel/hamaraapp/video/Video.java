/*
 * Turns video records from JSON into Video objects that are Serializable, so one can travel in an
 * Intent extra to VideoDetailActivity. parseList parses the response text and delegates to
 * parseArray. Bad input gives an empty or partial list rather than an exception.
 */
package com.fenberel.hamaraapp.video;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Video implements Serializable {

    public String videoId, name, description, category, categoryId, channel, publishedDate, youtubeId, json;

    public Video(JSONObject obj) {
        videoId = obj.optString("id");
        name = obj.optString("name");
        description = obj.optString("description");
        category = obj.optString("category");
        categoryId = obj.optString("category_id");
        channel = obj.optString("channel");
        publishedDate = obj.optString("published_date");
        youtubeId = obj.optString("youtubeID");

        // The whole source object is kept as text so a bookmark can store it and VideoListFragment
        // can rebuild the same Video later.
        json = obj.toString();
    }

    public static List<Video> parseList(String jsonString) {

        List<Video> list;

        try {
            list = parseArray(new JSONArray(jsonString));
        } catch (Exception e) {
            e.printStackTrace();
            list = new ArrayList<>();
        }

        return list;
    }

    public static List<Video> parseArray(JSONArray array) {

        List<Video> videos = new ArrayList<>();

        // A non-object element makes optJSONObject return null and the constructor throw; the
        // catch then returns the videos parsed before it.
        try {

            for (int i = 0; i < array.length(); i++) {
                videos.add(new Video(array.optJSONObject(i)));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return videos;
    }
}

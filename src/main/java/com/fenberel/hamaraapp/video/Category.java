/*
 * Builds Category objects from a JSON array of category records, the response that
 * VideoGridFragment receives. parseList turns the raw response text into an array and hands it to
 * parseArray, which wraps each element. A response that is not a JSON array yields an empty list
 * instead of an exception.
 */
package com.fenberel.hamaraapp.video;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Category {

    public String categoryId, name, description, imageUrl, alias;

    /**
     * optString returns an empty string for a missing key, so none of these fields is ever null.
     */
    public Category(JSONObject obj) {
        categoryId = obj.optString("id");
        name = obj.optString("name");
        description = obj.optString("description");
        alias = obj.optString("alias");
        imageUrl = obj.optString("img");
    }

    public static List<Category> parseList(String jsonString) {

        List<Category> list;

        try {
            list = parseArray(new JSONArray(jsonString));
        } catch (Exception e) {
            e.printStackTrace();
            list = new ArrayList<>();
        }

        return list;
    }

    public static List<Category> parseArray(JSONArray array) {

        List<Category> videos = new ArrayList<>();

        // A non-object element makes optJSONObject return null and the constructor throw; the
        // catch then returns the categories parsed before it.
        try {

            for (int i = 0; i < array.length(); i++) {
                videos.add(new Category(array.optJSONObject(i)));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return videos;
    }
}

package com.fenberel.hamaraapp.ecard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A card category from the API. Missing keys become "" through optString.
 */
public class EcardCategory {
    public String id, description, eventId;

    public EcardCategory(JSONObject o) {
        this.id = o.optString("id");
        this.description = o.optString("description");
        this.eventId = o.optString("event_id");
    }

    /**
     * Returns an empty list, never null, on malformed JSON.
     */
    public static List<EcardCategory> parseCategories(String json) {
        List<EcardCategory> categories;
        try {
            JSONArray root = new JSONArray(json);
            categories = parseCategoryArray(root);

        } catch (Exception e) {
            e.printStackTrace();
            categories = new ArrayList<>();
        }
        return categories;
    }

    public static  List<EcardCategory> parseCategoryArray(JSONArray array) {
        List<EcardCategory> categories = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                // A non-object element makes the constructor throw. The catch keeps the categories
                // parsed before it.
                JSONObject o = array.optJSONObject(i);
                categories.add(new EcardCategory(o));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return categories;
    }
}

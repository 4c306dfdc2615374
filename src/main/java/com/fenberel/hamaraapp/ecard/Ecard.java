/*
 * Turns a JSON array string into Ecard objects. parseEcards parses the text and parseEcardArray
 * walks its elements, while the constructor copies six fields with optString, so a missing key
 * becomes an empty string. A parse failure is printed and gives an empty list, not null.
 */
package com.fenberel.hamaraapp.ecard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ecard {

    public String id;
    public String name;
    public String eventId;
    public String image;
    public String createdAt;
    public String updatedAt;

    public Ecard(JSONObject o) {
        this.id = o.optString("id");
        this.name = o.optString("name");
        this.eventId = o.optString("event_id");
        this.image = o.optString("image");
        this.createdAt = o.optString("created_at");
        this.updatedAt = o.optString("updated_at");
    }

    public static List<Ecard> parseEcards(String json) {
        List<Ecard> eCards = null;
        try {
            JSONArray root = new JSONArray(json);
            eCards = parseEcardArray(root);

        } catch (Exception e) {
            e.printStackTrace();
            eCards = new ArrayList<>();
        }
        return eCards;
    }

    public static List<Ecard> parseEcardArray(JSONArray array) {
        List<Ecard> eCards = new ArrayList<>();
        try {
            for(int i =0 ; i < array.length() ; i++) {
                // optJSONObject gives null for a non-object element, so the constructor throws,
                // the catch ends the loop, and the cards built so far are returned.
                JSONObject o = array.optJSONObject(i);
                eCards.add(new Ecard(o));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  eCards;
    }
}

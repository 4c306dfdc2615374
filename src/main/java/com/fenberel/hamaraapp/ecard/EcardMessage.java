/*
 * Turns the API's JSON array of event messages into EcardMessage objects, each copying id,
 * description and event_id as strings. parseMessages parses the text and hands the array to
 * parseMessageArray, which builds one object per element.
 */
package com.fenberel.hamaraapp.ecard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A message text for an event from the API. Missing keys become "" through optString.
 */
public class EcardMessage {
    public String id, description, eventId;

    public EcardMessage(JSONObject o) {
        // optString turns a numeric id such as 5 into "5".
        this.id = o.optString("id");
        this.description = o.optString("description");
        this.eventId = o.optString("event_id");
    }

    /**
     * Returns an empty list, never null, on malformed JSON.
     */
    public static List<EcardMessage> parseMessages(String json) {
        List<EcardMessage> messages;
        try {
            JSONArray root = new JSONArray(json);
            messages = parseMessageArray(root);

        } catch (Exception e) {
            e.printStackTrace();
            // Text that is not a JSON array, such as an object or an empty string, lands here.
            messages = new ArrayList<>();
        }
        return messages;
    }

    public static  List<EcardMessage> parseMessageArray(JSONArray array) {
        List<EcardMessage> messages = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                // A non-object element makes the constructor throw. The catch keeps the messages
                // parsed before it.
                JSONObject o = array.optJSONObject(i);
                messages.add(new EcardMessage(o));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messages;
    }
}

/*
 * Holds one calendar event read from a JSON object, and turns a JSON array string into a list of
 * events. Every field keeps the raw string from optString, which is empty when the key is absent.
 */
package com.fenberel.hamaraapp.events;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventItem
{
    public String id, title, date, summary, imageUrl, videoUrl, hasEcards, published;

    public EventItem()
    {

    }

    /**
     * Keys are case-sensitive: Title, Date and Summary are capitalised while the other keys are
     * not.
     */
    public EventItem(JSONObject object)
    {
        this.id = object.optString("id");
        this.title = object.optString("Title");
        this.date = object.optString("Date");
        this.summary = object.optString("Summary");
        this.imageUrl = object.optString("image");
        this.videoUrl = object.optString("video");
        this.hasEcards = object.optString("has_ecards");
        this.published = object.optString("published");
    }

    /**
     * Never returns null, because text that is not a JSON array yields an empty list.
     */
    public static List<EventItem> fromJsonString(String json)
    {
        List<EventItem> list = null;
        try
        {
            list = fromJsonArray(new JSONArray(json));
        } catch (Exception e)
        {
            e.printStackTrace();
            list = new ArrayList<>();
        }
        return list;
    }

    public static List<EventItem> fromJsonArray(JSONArray array)
    {
        List<EventItem> list = new ArrayList<>();
        try
        {
            // An element that is not an object makes optJSONObject return null and the constructor
            // throw. That ends the loop and keeps only the items before it.
            for (int i = 0; i < array.length(); i++)
            {
                EventItem item = new EventItem(array.optJSONObject(i));
                list.add(item);
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }


}

/*
 * Holds one radio station read from a JSON object, using optString for each field. It keeps the
 * object's text in json, and that text is what RadioListFragment stores as a bookmark's "data" and
 * parses back later. The two factory methods turn a JSON string or array into a list, catching
 * errors and returning an empty or partial list instead of throwing.
 */
package com.fenberel.hamaraapp.radio;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioStation {
    public String id;
    public String name;
    public String frequency;
    public String imageUrl;
    public String city;
    public String url;
    public String json;

    public RadioStation(JSONObject json) {
        this.id = json.optString("id");
        this.name = json.optString("name");
        this.frequency = json.optString("frequency");
        this.imageUrl = json.optString("imageUrl");
        this.city = json.optString("city");
        this.url = json.optString("url");

        // The full source object is kept as text, so keys this class doesn't read survive a
        // bookmark round trip.
        this.json = json.toString();
    }

    /**
     * Text that is not a JSON array is logged and gives an empty list.
     */
    public static List<RadioStation> fromJsonString(String jsonString) {
        List<RadioStation> stations;
        try {
            JSONArray data = new JSONArray(jsonString);
            stations = RadioStation.fromJsonArray(data);
        } catch (Exception e) {
            e.printStackTrace();
            stations = new ArrayList<>();
        }
        return stations;
    }

    /**
     * A null array, or a failure on some element, ends the loop and returns the stations built so
     * far. For example, a failure on the third element returns the first two.
     */
    public static List<RadioStation> fromJsonArray(JSONArray stations) {
        List<RadioStation> radioStations = new ArrayList<>();
        try {
            for (int i = 0; i < stations.length(); i++) {
                radioStations.add(new RadioStation(stations.optJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return radioStations;
    }
}

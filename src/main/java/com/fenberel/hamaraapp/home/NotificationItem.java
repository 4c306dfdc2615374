/*
 * Holds one stored notification as six strings read from JSON by key, mapping alert_title,
 * alert_message and data to title, message and link. Because optString returns an empty string for
 * a missing key, no field is null. parseList stops at the first element that fails to build and
 * returns the items built before it.
 */
package com.fenberel.hamaraapp.home;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationItem {
    public String title, message, link, date,type, flag;

    public NotificationItem(JSONObject jsonObject) {
        this.title = jsonObject.optString("alert_title");
        this.message = jsonObject.optString("alert_message");
        this.link = jsonObject.optString("data");
        this.date = jsonObject.optString("date");
        this.type = jsonObject.optString("type");
        this.flag = jsonObject.optString("flag");
    }

    public static List<NotificationItem> parseList(JSONArray jsonArray) {
        List<NotificationItem> notificationItems = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                notificationItems.add(new NotificationItem(jsonArray.optJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notificationItems;
    }
}

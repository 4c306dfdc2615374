/*
 * Handles a tap on a notification. It marks the stored notification rows with a matching title as
 * seen, then opens the notification's link in a viewing app, or the main screen when there is no
 * link.
 */
package com.fenberel.hamaraapp.helpers;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.fenberel.hamaraapp.data.database.BookmarkStore;
import com.fenberel.hamaraapp.utils.AppUtils;
import com.fenberel.hamaraapp.home.MainActivity;

public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.log("Broadcast received");
        String link = intent.getStringExtra("data");
        String title = intent.getStringExtra("alert_title");


        BookmarkStore database = new BookmarkStore(context);

        // mark the notification as seen
        ContentValues values = new ContentValues();
        values.put("flag", "1");
        // sqlEscapeString quotes and escapes the title, and String.valueOf turns a missing title
        // into the text "null". Every row with that title is marked, not only the newest one.
        database.update("notification", "alert_title=" + DatabaseUtils.sqlEscapeString(String.valueOf(title)), values);


        Intent open;
        if (TextUtils.isEmpty(link)) {
            open = new Intent(context, MainActivity.class);
        } else {
            open = new Intent(Intent.ACTION_VIEW);
            open.setData(Uri.parse(link));
        }
        // NEW_TASK is needed because a receiver's context is not an Activity.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(open);

    }
}

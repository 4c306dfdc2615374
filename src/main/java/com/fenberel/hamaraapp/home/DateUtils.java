/*
 * Turns the current moment or a given timestamp into text with fixed patterns, and reformats
 * yyyy-MM-dd text for display; each call builds its own formatter and keeps no state.
 */
package com.fenberel.hamaraapp.home;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    public static String getCurrentDate() {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
        // The date is computed in the Asia/Kolkata zone but worded in the device's default locale,
        // so it can differ from the device's own date near midnight.
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    public static String formatDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(new Date(time));
    }

    public static String formatDisplayDate(String dateString) {

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The input pattern yields year, month and day, and the display pattern gives an
        // abbreviated month name, the day number and an abbreviated weekday.
        SimpleDateFormat displayFormat = new SimpleDateFormat("MMM d, EEE");

        try {
            Date date = inputFormat.parse(dateString);
            return displayFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached only when parsing fails, so the caller gets its input back unchanged rather than
        // null.
        return dateString;
    }

    public static String getCurrentTime() {

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        Calendar cal = Calendar.getInstance();
        return timeFormat.format(cal.getTime());
    }

    public static String getCurrentDateTime() {

        // No zone is set here, so this uses the device's default zone, as formatDate does.
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        return timeFormat.format(cal.getTime());
    }
}

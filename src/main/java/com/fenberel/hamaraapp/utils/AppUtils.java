/*
 * Collects stateless static helpers used across the app. Logging goes to Logcat under two tags,
 * one for messages and one for screen and event records. The date helpers share parseDate, which
 * tries a full timestamp and then a bare date, and the URL helpers pass bare names through encode,
 * which percent-encodes spaces. The sharing helpers build ACTION_SEND choosers, with share relying
 * on MyApplication's context having been set in onCreate.
 */
package com.fenberel.hamaraapp.utils;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fenberel.hamaraapp.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by every screen: logging, network state, toasts, text and date formatting,
 * image URLs, sharing and saving views as images.
 */
public class AppUtils {

    private static final String TAG = "HamaraApp";
    private static final String ANALYTICS_TAG = "HamaraApp-Analytics";

    /**
     * Host that serves news images and source logos named by the API.
     */
    private static final String IMAGE_HOST = "http://service.example/";

    /**
     * Where created and shared ecards are saved, beside the anthem's hamaraapp/Audio folder.
     */
    public static final String ECARDS_DIR = Environment.getExternalStorageDirectory() + "/hamaraapp/Ecards/";

    public static void log(String message) {
        // String.valueOf turns a null message into the text "null", so Log never receives null.
        Log.i(TAG, String.valueOf(message));
    }

    public static void logDebug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /**
     * There is no analytics service, so events are only written to the log.
     */
    public static void trackEvent(String category, String action, String label) {
        // The parts are joined as given, so a null label prints as "null".
        Log.i(ANALYTICS_TAG, "event: " + category + " / " + action + " / " + label);
    }

    public static void logEvent(String name) {
        Log.i(ANALYTICS_TAG, "event: " + name);
    }

    public static void trackScreen(String screenName) {
        Log.i(ANALYTICS_TAG, "screen: " + screenName);
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo gives null when no network is active, which the check below treats
        // as offline.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showToast(Context context, String message) {
        // Toasts need a thread with a Looper, normally the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Strips HTML tags and collapses runs of white space into one space.
     */
    public static String cleanText(String text) {
        // Tags become a space, not nothing, so "a<br>b" gives "a b"; entities such as &amp; stay
        // as they are.
        return text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" (or just "yyyy-MM-dd") in the device time zone. Returns null
     * when neither fits.
     */
    private static Date parseDate(String date) {
        // The full pattern goes first: parse reads only a prefix, so "yyyy-MM-dd" alone would
        // accept a timestamp and drop its time.
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                // SimpleDateFormat is not thread-safe, so each call builds its own.
                return new SimpleDateFormat(pattern, Locale.US).parse(date);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /**
     * Rewrites "2016-11-28 11:00:00" as "28 Nov 2016, 11:00 AM". Text that does not parse is
     * returned unchanged.
     */
    public static String formatDate(String date) {
        Date parsed = parseDate(date);
        if (parsed == null) return date;
        // Month names and AM/PM follow the device locale, while parsing above always uses
        // Locale.US.
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(parsed);
    }

    /**
     * The time from date to now, such as "3 hours ago", counted in steps of at least span
     * milliseconds (86400000 gives "Today", "Yesterday", "2 days ago"). Text that does not parse is
     * returned unchanged.
     */
    public static String getRelativeTime(String date, long span) {
        Date parsed = parseDate(date);
        if (parsed == null) return date;
        // Now is read at call time, so the same date gives different text as time passes.
        return DateUtils.getRelativeTimeSpanString(parsed.getTime(), System.currentTimeMillis(), span).toString();
    }

    /**
     * Up to eight decimals with thousands grouping, for example 21780 gives "21,780" and
     * 0.0000386102 gives "0.00003861".
     */
    public static String formatNumber(double number) {
        // Locale.US symbols fix the separators to "," and "." on any device; past eight decimals
        // the value is rounded half-even, DecimalFormat's default.
        return new DecimalFormat("#,##0.########", DecimalFormatSymbols.getInstance(Locale.US)).format(number);
    }

    /**
     * An exchange rate with four decimals, for example 0.0125 gives "0.0125".
     */
    public static String formatRate(Double rate) {
        // Formatter rounds half up, so 0.01256 gives "0.0126".
        return String.format(Locale.US, "%.4f", rate);
    }

    /**
     * A full URL is returned as it is. A bare image name is served from the image host at the
     * given width.
     */
    public static String getImageUrl(String image, String width) {
        // Both schemes are checked so absolute URLs from the API are returned untouched.
        if (image.startsWith("http://") || image.startsWith("https://")) return image;
        // For example "a b.jpg" at width "300" gives IMAGE_HOST + "img/a%20b.jpg?w=300".
        return IMAGE_HOST + "img/" + encode(image) + "?w=" + encode(width);
    }

    /**
     * The logo of a news source key, for example "bbc" gives http://service.example/logo/bbc.png.
     */
    public static String getLogoUrl(String source) {
        if (source.startsWith("http://") || source.startsWith("https://")) return source;
        return IMAGE_HOST + "logo/" + encode(source) + ".png";
    }

    /**
     * YouTube's still for a video. quality is a size prefix of the file name: "" gives
     * default.jpg, "hq" gives hqdefault.jpg.
     */
    public static String getYoutubeThumbnail(String youtubeId, String quality) {
        // youtubeId is inserted as given, without encoding.
        return "https://img.youtube.com/vi/" + youtubeId + "/" + quality + "default.jpg";
    }

    private static String encode(String text) {
        try {
            // URLEncoder writes a space as "+", which is form encoding, while a URL path needs
            // "%20". A literal plus was already encoded as "%2B", so the replace does not touch
            // it.
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * The versionName of this app's package, or "" if it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Opens the app's store page in the market app, or in the browser when no market app is
     * installed.
     */
    public static void rateApp(Context context) {
        try {
            // Without an app that handles market links, startActivity throws
            // ActivityNotFoundException and the store's web page opens instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    public static void shareApp(Context context) {
        context.startActivity(createShareIntent("Share via",
                "Stay updated with news, calendar, forex, radio and more with Hamara App: "
                        + "https://play.google.com/store/apps/details?id=" + context.getPackageName()));
    }

    /**
     * Shares text from any context, so it starts the chooser as a new task from the application
     * context.
     */
    public static void share(String title, String text) {
        Intent intent = createShareIntent(title, text);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK;
        // without it Android throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // getAppContext is null until MyApplication.onCreate has run, and this call would then
        // throw NullPointerException.
        MyApplication.getAppContext().startActivity(intent);
    }

    /**
     * A chooser, titled title, for sending text as plain text.
     */
    public static Intent createShareIntent(String title, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser is shown every time, even when the user has a default app for sending text.
        return Intent.createChooser(send, title);
    }

    public static void shareImage(Context context, String title, String imagePath) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/*");
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        context.startActivity(Intent.createChooser(send, title));
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // "link" is the clip's label, not its content.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", text));
    }

    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static int dpToPx(int dp, Context context) {
        // For example 7 dp at density 1.5 is 10.5, which Math.round makes 11 px instead of
        // truncating to 10.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void setViewHeight(View view, int height) {
        // The view must already have layout params, which it gets from its parent or a
        // setLayoutParams call; otherwise this is null and the next line throws.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Draws the view into a PNG named by the current time in milliseconds under ECARDS_DIR and
     * returns its path. The path is returned even when writing failed, so the file may not exist.
     */
    public static String saveViewAsImage(View view) {
        File dir = new File(ECARDS_DIR);
        File file = new File(dir, System.currentTimeMillis() + ".png");
        try {
            dir.mkdirs();
            // The view must be laid out: a width or height of 0 makes createBitmap throw, the
            // catch swallows it and no file is written.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /**
     * Ads are requested only when they can load, that is while online.
     */
    public static boolean shouldShowAds(Context context) {
        return isNetworkAvailable(context);
    }
}

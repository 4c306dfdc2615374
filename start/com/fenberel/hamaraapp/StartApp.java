/*
 * Turns one Robolectric launch of MainActivity into two files: start sets the activity up, runs
 * the main looper for a wait period, then hands the decor view to printTexts and draws it into a
 * bitmap. printTexts walks the view tree depth first, so lines come out with parents before
 * children and children in their order. Both outputs must follow the wait, because posted work
 * reaches the views only while the looper is idled.
 */
package com.fenberel.hamaraapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenberel.hamaraapp.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, run by ./run (not part of the tests): Robolectric hosts the app, MainActivity is
 * launched as the launcher would, the API stand-in's first answers are let in, then the screen's
 * title and visible texts go to target/screen.txt and a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Wait in milliseconds from the start.wait system property, 4000 when it is unset or not a
        // number.
        long end = System.currentTimeMillis() + Long.getLong("start.wait", 4000L);
        while (System.currentTimeMillis() < end) {
            // Each round moves the main looper's clock on 100 ms and then sleeps 100 ms of real
            // time, so other threads can post their results before the next round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        try (PrintWriter out = new PrintWriter("target/screen.txt", "UTF-8")) {
            out.println("== " + activity.getTitle());
            printTexts(root, out);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static void printTexts(View view, PrintWriter out) {
        // isShown also checks the ancestors, so a hidden subtree is skipped whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), out);
    }
}

/*
 * Gives Robolectric tests a running HTTP server and ways to wait for the app. start launches
 * stubs/api/ApiServer.java as a child JVM on the port named by the http.proxyPort system property.
 * waitFor drains the main looper until a condition holds, and row and text read rendered
 * RecyclerView rows. Test classes call start from @BeforeClass; because it is synchronized and
 * probes the port first, later classes reuse the server the first one started.
 */
package com.fenberel.hamaraapp;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test host's part: runs the API stand-in (stubs/api) on the port that the JVM's proxy setting
 * names, so that the app's own HTTP requests reach it, and waits for the app's answers.
 */
public final class ApiStandIn {

    private ApiStandIn() {
    }

    /** Starts the stand-in with the sample data unless something already answers on that port. */
    public static synchronized void start() throws Exception {
        // Integer.getInteger returns null when the property is unset, so unboxing here throws
        // NullPointerException; the test JVM must be given http.proxyPort.
        int port = Integer.getInteger("http.proxyPort");
        // A successful connection means something already listens, so nothing is started; a
        // refused connection falls into the catch.
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return;
        } catch (Exception notRunning) {
            // started below
        }
        // Runs the single-file source with the same Java that runs the tests, passing the port and
        // the sample data file as arguments. The relative paths resolve against the test JVM's
        // working directory, and stderr is thrown away.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/api/ApiServer.java", String.valueOf(port), "stubs/api/sample-data.json")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The hook kills the server when the test JVM exits, so the server outlives single test
        // classes but not the run.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Blocks until the server prints its first line. Returning only after that line contains
        // "listening" keeps callers from racing the server's bind; null means the process ended
        // first.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.contains("listening")) throw new IllegalStateException("API stand-in did not start");
    }

    /** Runs the main looper, while background work goes on, until done holds or 15 s pass. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round idles the main looper so posted callbacks run, then checks done. The 20 ms
        // sleep gives background threads time to deliver, and the 15000 ms deadline turns a hang
        // into an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Lays the list out at once, so that no answer arriving meanwhile leaves it stale, and gives its row. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // a scroll can need a second pass before the row is placed
        for (int pass = 0; pass < 3 && list.findViewHolderForAdapterPosition(position) == null; pass++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            list.requestLayout();
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Throws ClassCastException if the view with id is not a TextView, and NullPointerException if
     * no such view exists.
     */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

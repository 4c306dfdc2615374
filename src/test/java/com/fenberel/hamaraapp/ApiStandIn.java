package com.fenberel.hamaraapp;

import android.os.Looper;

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
        int port = Integer.getInteger("http.proxyPort");
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return;
        } catch (Exception notRunning) {
            // started below
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/api/ApiServer.java", String.valueOf(port), "stubs/api/sample-data.json")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.contains("listening")) throw new IllegalStateException("API stand-in did not start");
    }

    /** Runs the main looper, while background work goes on, until done holds or 15 s pass. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}

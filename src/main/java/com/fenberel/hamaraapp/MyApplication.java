/*
 * Keeps process-wide state in static fields that any screen or service can read. The context is
 * captured in onCreate, which the system runs before any activity or service of the app is
 * created.
 */
package com.fenberel.hamaraapp;

import android.app.Application;
import android.content.Context;

import com.fenberel.hamaraapp.radio.RadioStation;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state shared between screens: the station list the radio service plays by index, the
 * last chosen rashifal tab and the application context for helpers that get none.
 */
public class MyApplication extends Application {

    /**
     * Filled by the radio list screens before playback starts. AudioPlayerService and
     * AudioPlayerActivity both index it with AudioPlayerService.currentIndex.
     */
    public static List<RadioStation> playlist = new ArrayList<>();

    /**
     * The rashifal period tab last selected, opened again by RashiFalDetailActivity.
     */
    public static int selectedTab = 0;

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context lives as long as the process, so keeping it in a static field
        // holds no activity in memory.
        appContext = getApplicationContext();
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }
}

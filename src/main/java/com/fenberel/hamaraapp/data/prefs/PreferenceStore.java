/*
 * Wraps the app's default shared preferences to read and write string and boolean values by key,
 * and seeds default flags every time an instance is constructed.
 */
package com.fenberel.hamaraapp.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Class use to save String value into SharedPreference.
 */
public class PreferenceStore {

    Context context;
    SharedPreferences preferences;

    public PreferenceStore(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        initDefaults();
    }

    /**
     * Sets each flag to true only when it is absent, so values already stored survive later
     * constructions.
     */
    public void initDefaults() {
        if (!hasKey("setting_notifo"))
            saveBoolean("setting_notifo", true);

        if (!hasKey("setting_sound"))
            saveBoolean("setting_sound", true);
        if (!hasKey("firsttime"))
            saveBoolean("firsttime", true);


    }

    public boolean hasKey(String key) {
        return preferences.contains(key);

    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    public boolean saveString(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }


    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Returns an empty string for a missing key, so use hasKey to tell a missing key from a stored
     * empty value.
     */
    public String getString(String key) {
        return preferences.getString(key, "");

    }

    /**
     * apply writes in the background, unlike the save methods, which commit.
     */
    public void clearAll() {
        preferences.edit().clear().apply();
    }

    public boolean saveBoolean(String key, boolean value) {
        return preferences.edit().putBoolean(key, value).commit();

    }

    /**
     * False until some code stores true under isLoggedIn.
     */
    public boolean isLoggedIn() {
        return getBoolean("isLoggedIn", false);
    }
}

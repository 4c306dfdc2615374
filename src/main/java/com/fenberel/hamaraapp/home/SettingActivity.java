/*
 * Shows the settings screen by placing SettingsFragment, built from R.xml.pref, over the
 * activity's content, and applies the saved language to its resources. The fragment displays the
 * language, version, rashi and clear-data preferences and reacts when they are changed or tapped.
 * The static notificationStore is set in onCreate and used by the fragment's clear-data action.
 * Every exit runs the overridden finish, which starts MainActivity again so that the main screen
 * follows settings.
 */
package com.fenberel.hamaraapp.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.database.BookmarkStore;
import com.fenberel.hamaraapp.data.prefs.PreferenceStore;
import com.fenberel.hamaraapp.utils.AppUtils;

import java.util.Locale;

public class SettingActivity extends AppCompatActivity {

    PreferenceStore prefs;
    static BookmarkStore notificationStore;

    /**
     * Only the exact values Hindi or English change the locale; an unset or other value leaves the
     * current locale in place, and unlike MainActivity this version saves no default.
     */
    private void applyLanguage()
    {
        PreferenceStore localPrefs = new PreferenceStore(this);
        if(localPrefs.getString("pref_lang").equals("Hindi"))
        {
            Locale locale = new Locale("hi");
            AppUtils.log(localPrefs.getString("pref_lang"));
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;

            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        }else if(localPrefs.getString("pref_lang").equals("English")){

            Locale locale = new Locale("en");
            AppUtils.log(localPrefs.getString("pref_lang"));
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;

            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Up, back and the language-change restart all pass through here, so each of them starts
        // MainActivity, with CLEAR_TOP removing activities above an existing instance.
        Intent intent = new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = new PreferenceStore(this);
        notificationStore = new BookmarkStore(this);

        // The commit runs later, so the locale set by applyLanguage below is already in place when
        // the fragment inflates its preferences.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

        applyLanguage();

        setTitle(R.string.action_settings);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId())
        {
            // The up arrow goes through finish, so it too reopens MainActivity.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public static class SettingsFragment extends PreferenceFragment  {

        PreferenceStore prefs;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref);

            prefs = new PreferenceStore(getActivity());

            Preference langPref = findPreference("pref_lang");
            langPref.setSummary(prefs.getString("pref_lang"));
            langPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // The summary shows the chosen value at once. Finishing runs
                    // SettingActivity.finish, which starts MainActivity, and the saved intent then
                    // reopens settings; returning true lets the preference store the new value.
                    String lang = (String) newValue;
                    preference.setSummary(lang); //for showing in UI

                    //restart this activity after changing the language
                    Intent intent = getActivity().getIntent();
                    getActivity().finish();
                    startActivity(intent);
                    return true;
                }
            });

            // The title shows the installed version name, and a tap calls AppUtils.rateApp.
            Preference versionPref = findPreference("pref_version");
            versionPref.setTitle("Version - " + AppUtils.getVersionName(getActivity()));
            versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppUtils.rateApp(getActivity());
                    return true;
                }
            });

            // The stored value is an index into R.array.rashi: a stored "2" shows the third name,
            // and with no stored value entry 0 is shown. The change listener reads the new index
            // the same way.
            final ListPreference rashi = (ListPreference) findPreference("pref_rashi");
            if (prefs.hasKey("pref_rashi"))
                rashi.setSummary(getResources().getStringArray(R.array.rashi)[Integer.parseInt(prefs.getString("pref_rashi"))]);
            else
                rashi.setSummary(getResources().getStringArray(R.array.rashi)[0]);

            rashi.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    rashi.setSummary(getResources().getStringArray(R.array.rashi)[Integer.parseInt(newValue.toString())]);
                    return true;
                }
            });

            // The deletion waits for Yes in the dialog. It uses the activity's static
            // notificationStore, which SettingActivity.onCreate sets before this fragment is
            // added, and it clears the fragment's own store as well.
            findPreference("pref_clear").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage("Do you want to clear all data???")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    notificationStore.deleteAll();
                                    prefs.clearAll();
                                }
                            })
                            .setNegativeButton("No", null).show();
                    return true;
                }
            });
        }

    }

}

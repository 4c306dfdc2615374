/*
 * Runs the app's main screen: a navigation drawer whose items swap feature fragments into
 * content_main, recolour and retitle the action bar and log a tracking event. onCreate must create
 * prefs and apply the saved language before inflating the layout, and must look up the navigation
 * view before updateProfileHeader fills the drawer header from the stored login data. The static
 * isHomeFragment, set by showFragment, drives the back-press path through finish, which returns to
 * the home fragment before a timed double press exits. The options menu adds a notification badge,
 * dialogs, settings and a torch that keeps the camera in a static field between turnOnFlash and
 * turnOffFlash.
 */
package com.fenberel.hamaraapp.home;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fenberel.hamaraapp.FlashActivity;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.fragment.AreaConverterFragment;
import com.fenberel.hamaraapp.events.EventsCalendarFragment;
import com.fenberel.hamaraapp.forex.ForexFragment;
import com.fenberel.hamaraapp.data.database.BookmarkStore;
import com.fenberel.hamaraapp.data.prefs.PreferenceStore;
import com.fenberel.hamaraapp.ecard.EcardsFragment;
import com.fenberel.hamaraapp.news.NewsTabsFragment;
import com.fenberel.hamaraapp.radio.RadioTabFragment;
import com.fenberel.hamaraapp.rashifal.RashiFalFragment;
import com.fenberel.hamaraapp.utils.AppUtils;
import com.fenberel.hamaraapp.utils.CircleTransform;
import com.fenberel.hamaraapp.video.VideoTabFragment;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Armed by the first back press on the home fragment and cleared by a Handler 2000 ms later; a
     * second press while it is set exits.
     */
    boolean backPressedOnce = false;
    /**
     * Static, so every MainActivity instance shares it; only showFragment writes it.
     */
    static boolean isHomeFragment;
    public boolean isPaused = false;
    /**
     * Created in onCreate and read for the badge count in onPrepareOptionsMenu.
     */
    private BookmarkStore notificationStore;
    TextView notificationCountView;
    View notificationActionView;
    NavigationView navigationView;
    /**
     * Becomes true only after the torch has fully started, and false only after turnOffFlash
     * completes; the torch menu item chooses on or off from it.
     */
    boolean flashOn = false;
    /**
     * Holds the opened camera while the torch is lit; turnOffFlash and a failed turnOnFlash set it
     * back to null.
     */
    static Camera camera;
    PreferenceStore prefs;

    /**
     * A missing pref_lang is first saved as Hindi, so a fresh install starts in Hindi; any stored
     * value other than exactly Hindi selects English. The Hindi branch updates the activity's
     * resources and the English branch the base context's. onCreate calls this before
     * setContentView so that inflated views take their strings from the chosen locale.
     */
    private void applyLanguage()
    {
        if(! prefs.hasKey("pref_lang")) prefs.saveString("pref_lang","Hindi");
        if(prefs.getString("pref_lang").equals("Hindi"))
        {
            Locale locale = new Locale("hi");
            AppUtils.log(prefs.getString("pref_lang"));
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;

            getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        }else{

            Locale locale = new Locale("en");
            AppUtils.log(prefs.getString("pref_lang"));
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;

            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    private void updateProfileHeader()
    {
        // This second store is used only to read fbdata; the logged-in check below reads the
        // activity's prefs field.
        PreferenceStore prefs = new PreferenceStore(this);

        String fbdata = prefs.getString("fbdata");

        View headerView = navigationView.getHeaderView(0);

        ImageView ivProfile = (ImageView) headerView.findViewById(R.id.fb_image);

        // Logged out: the header falls back to the app name and hides both the photo and the
        // logout item, which the other branch shows again.
        if (!this.prefs.isLoggedIn()) {
            AppUtils.log("Not logged in");

            TextView tvName = (TextView) headerView.findViewById(R.id.name);
            tvName.setText("Hamara App");
            ivProfile.setVisibility(View.GONE);

            navigationView.getMenu().findItem(R.id.nav_logout).setVisible(false);

        } else {
            navigationView.getMenu().findItem(R.id.nav_logout).setVisible(true);
            try {
                ivProfile.setVisibility(View.VISIBLE);

                AppUtils.log("" + fbdata);

                // Expected shape is
                // {"first_name":..,"last_name":..,"picture":{"data":{"url":..}}}. Unparsable text
                // or a missing "picture" throws, and a missing "data" gives a null pictureData that
                // fails on the next line. Both end in the catch, leaving the name text as it was.
                JSONObject profile = new JSONObject(fbdata);
                JSONObject picture = profile.getJSONObject("picture");
                JSONObject pictureData = picture.optJSONObject("data");
                String photo = pictureData.optString("url");

                String name = profile.optString("first_name") + " " + profile.optString("last_name");

                TextView tvName = (TextView) headerView.findViewById(R.id.name);
                tvName.setText(name);
                
                AppUtils.log("Photo: " + photo);

                // An empty url skips loading, so the image view keeps whatever it already held; a
                // loaded picture passes through CircleTransform before it is set.
                if (!photo.isEmpty())
                    Picasso.with(this).load(photo)
                            .transform(new CircleTransform())
                            .into(ivProfile);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both permissions are requested together, with request code 88, when either is missing;
     * nothing happens when both are already granted.
     */
    public void requestCameraPermissions() {
        if (!hasCameraPermission(this)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 88);
        }
    }

    /**
     * Takes a colour resource id, which is resolved to a colour value here.
     */
    public void setActionBarColor(int id) {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(id)));
    }

    /**
     * A null fragment is ignored. The fragment replaces the current one without a back-stack
     * entry, so back presses are handled by finish rather than by popping fragments. For
     * HomeFragment the given title is ignored in favour of app_name and the bar goes back to
     * colorPrimary; callers set the colour for other fragments afterwards.
     */
    public void showFragment(Fragment fragment, String title) {
        if (fragment != null) {
            isHomeFragment = (fragment instanceof HomeFragment);
            if (fragment instanceof HomeFragment) {
                setActionBarColor(R.color.colorPrimary);
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.content_main, fragment).commit();
            getSupportActionBar().setTitle(isHomeFragment ? getString(R.string.app_name) : title);
        }
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    //check for permission
    // true is permission is given, false otherwise
    public boolean hasCameraPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void turnOnFlash() {
        try {
            // Devices without a flash open FlashActivity instead and leave flashOn false, so the
            // next torch press tries to turn on again.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                startActivity(new Intent(this, FlashActivity.class));
            } else {
                // Opens the default camera and keeps it in the static field; torch mode with a
                // running preview keeps the light on until turnOffFlash stops and releases it.
                camera = Camera.open();
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                camera.startPreview();
                flashOn = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A camera opened before the failure is released, so it can be opened again.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            Toast.makeText(this, "Error Turning on flash light", Toast.LENGTH_SHORT).show();
        }
    }

    public void turnOffFlash() {
        try {
            // Only a device with a flash, where turnOnFlash may have opened the camera, releases
            // anything here; an exception leaves flashOn true, so the torch item will try to turn
            // off again.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                camera.stopPreview();
                camera.release();
                camera = null;
                flashOn = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), "Error turning off flash light", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void finish() {
        AppUtils.log("Is home fragment  = " + isHomeFragment);
        // Any call to finish, not only back, comes here. Off the home fragment it swaps home in
        // and stays open. On home, the first press arms backPressedOnce and shows a toast, and a
        // second press within 2000 ms calls the real finish. Example: presses at 0 s and 1.5 s
        // exit, while presses at 0 s and 2.5 s only re-arm, because the Handler cleared the flag
        // at 2 s.
        if (!isHomeFragment) showFragment(new HomeFragment(), "Home");
        else if (backPressedOnce && isHomeFragment) {
            super.finish();
        } else {
            this.backPressedOnce = true;
            Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();

            // The Handler is created on the UI thread, so the reset also runs there, the same
            // thread that reads backPressedOnce.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * An open drawer consumes the back press. With the drawer closed the press goes to finish,
     * as the platform's back did when this was written (Android 12+ no longer calls it).
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // prefs must exist before applyLanguage and updateProfileHeader, which both read it.
        prefs = new PreferenceStore(this);
        applyLanguage();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle ties the toolbar's drawer button to the drawer; syncState sets its icon to
        // match the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Sets isHomeFragment to true, so the first back press arms the exit toast instead of
        // swapping fragments.
        showFragment(new HomeFragment(), "Home");

        notificationStore = new BookmarkStore(this);

        AdView adView = (AdView) findViewById(R.id.adView);

        // When ads are not to be shown, the banner is hidden and no request is made.
        if (AppUtils.shouldShowAds(this)) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        } else adView.setVisibility(View.GONE);

        requestCameraPermissions();

        // Needs navigationView, which was looked up above.
        updateProfileHeader();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each screen item logs a Sidebar event, shows its fragment and then sets its own bar
        // colour, since showFragment recolours only for HomeFragment.
        if (id == R.id.nav_news) {
            AppUtils.trackEvent("Sidebar", "click", "news");
            showFragment(new NewsTabsFragment(), getString(R.string.news));
            setActionBarColor(R.color.h_teal_700);
        } else if (id == R.id.nav_currency) {
            AppUtils.trackEvent("Sidebar", "click", "currency converter");
            showFragment(new ForexFragment(), getString(R.string.title_activity_currency_converter));
            setActionBarColor(R.color.h_blue_900);
        } else if (id == R.id.nav_videos) {
            AppUtils.trackEvent("Sidebar", "click", "Videos");
            showFragment(new VideoTabFragment(), getString(R.string.videos));
            setActionBarColor(R.color.h_red_900);
        } else if (id == R.id.nav_calender) {
            AppUtils.trackEvent("Sidebar", "click", "calender");
            showFragment(new EventsCalendarFragment(), getString(R.string.calender));
            setActionBarColor(R.color.h_cyan_700);
        } else if (id == R.id.nav_ecards) {
            AppUtils.trackEvent("Sidebar", "click", "ecards");
            showFragment(new EcardsFragment(), getString(R.string.title_activity_ecards));
            setActionBarColor(R.color.h_purple_700);
        } else if (id == R.id.nav_rashi) {
            AppUtils.trackEvent("Sidebar", "click", "rashifal");
            showFragment(new RashiFalFragment(), getString(R.string.title_activity_rashi_fal_detail));
            setActionBarColor(R.color.h_indigo_700);
        } else if (id == R.id.nav_home) {
            AppUtils.trackEvent("Sidebar", "click", "home");
            showFragment(new HomeFragment(), getString(R.string.home));
        } else if (id == R.id.nav_radio) {
            AppUtils.trackEvent("Sidebar", "click", "radio");
            showFragment(new RadioTabFragment(), "Radio");
            setActionBarColor(R.color.h_amber_900);
        } else if (id == R.id.nav_land) {
            AppUtils.trackEvent("Sidebar", "click", "Area converter");
            showFragment(new AreaConverterFragment(), getString(R.string.area_converter));
            setActionBarColor(R.color.h_orange_900);
        } else if (id == R.id.nav_anthem) {
            AppUtils.trackEvent("Sidebar", "click", "national anthem");
            showFragment(new AnthemFragment(), getString(R.string.national_anthem));
            setActionBarColor(R.color.h_blue_700);
        } else if (id == R.id.nav_share) {
            AppUtils.shareApp(this);
        } else if (id == R.id.nav_logout) {
            // Nothing is cleared until Yes is pressed, and Cancel just closes the dialog. Yes
            // clears the login flag and the saved profile data, signs out through LoginManager and
            // reruns updateProfileHeader, which then takes its logged-out branch.
            new AlertDialog.Builder(this)
                    .setTitle("Log out")
                    .setMessage("Are you sure?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //saving sharepref value as loggedIn and data value
                            prefs.saveBoolean("isLoggedIn", false);
                            prefs.saveString("fbdata", "");

                            LoginManager.getInstance().logOut();
                            updateProfileHeader();
                        }
                    })
                    .setNegativeButton("Cancel", null).show();

        }
        else if (id == R.id.nav_rate) {
            AppUtils.rateApp(this);
        }

        // Runs for every item, including share, rate and logout, so the drawer closes behind any
        // dialog; returning true marks the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Settings and notifications return true at once; the other cases break and fall through
        // to the superclass call.
        switch (id) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingActivity.class));
                return true;
            case R.id.action_notification:
                AppUtils.trackEvent("Home", "action bar", "Notifications");
                // Unlike the badge click in onPrepareOptionsMenu, this path leaves the bar colour
                // as it was.
                showFragment(new NotificationFragment(), getString(R.string.notification));
                return true;
            case R.id.action_disclaimer:
                AlertDialog.Builder disclaimer = new AlertDialog.Builder(this);
                disclaimer.setTitle("Disclaimer");
                disclaimer.setMessage(R.string.disclaimer);
                disclaimer.setNegativeButton("Dismiss", null);
                disclaimer.show();
                break;
            case R.id.action_about:
                AlertDialog.Builder about = new AlertDialog.Builder(this);
                about.setTitle(R.string.about);
                about.setMessage(Html.fromHtml("Hamara App is the utility application targeting Indian users where they can stay updated with latest news, calendar, forex, gold price and many other tools." +
                        "<br/><br/><b><h3>Main Features</h3></b><br/>" +
                        "1. Indian Calendar<br/>Information about major festivals in India and public holiday are listed in calendar.<br/><br/>" +
                        "2. News<br/>Stay updated with latest news and happenings around India and world with compiled news from various popular news sites. Favorite your news to read it later.<br/><br/>" +
                        "3. Forex<br/>Daily updated forex with conversion facility to easily convert from one currency to another.<br/><br/>" +
                        "4. Area Converter<br/>This tool is helpful to convert all the basic units of Land or Area conversion in India. The available units are: Bigha, Bigha(Bengal), " +
                        "Guntha, Biswa, Biswa(Bengal), Acre, Hectare, Square Feet, Square Meter, and Ares.<br/><br/>" +
                        "5. Gold Price<br/>Stay updated with current Gold price in India.<br/><br/>" +
                        "6. FM Stations<br/>Browse more than 100 FM Stations of India.<br/><br/>" +
                        "7. Quote of the Day<br/>Daily updated quote to make your motivated.<br/><br/>" +
                        "8. National Anthem<br/>Play national anthem in audio version with lyrics.<br/><br/>" +
                        "9. Flash Light<br/><br/>" +
                        "10. Videos<br/>Stay updated with trending hindi news, movie trailers, documentaries, comedies and other videos from various channels..<br/>"));
                about.setNegativeButton("Dismiss", null);
                about.show();
                break;
            case R.id.action_tourch:
                // flashOn decides which call is made, and the icon is then set to offer the
                // opposite action.
                if (flashOn) {
                    turnOffFlash();
                    AppUtils.trackEvent("Home", "action bar", "tourch on");
                    item.setIcon(R.drawable.ic_light_on);
                } else {
                    turnOnFlash();
                    AppUtils.trackEvent("Home", "action bar", "tourch off");
                    item.setIcon(R.drawable.ic_light_off);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The notification item uses a custom action view, whose clicks do not reach
        // onOptionsItemSelected, so a listener is attached to nt_count directly; the badge number
        // comes from notificationStore.
        notificationActionView = menu.findItem(R.id.action_notification).getActionView();
        int count = notificationStore.getNotificationCount();
        notificationCountView = (TextView) notificationActionView.findViewById(R.id.notif_count);
        // A zero count hides the badge; any other count is shown as its number, so a count of 3
        // shows "3".
        if (count == 0) {
            notificationCountView.setVisibility(View.GONE);
        } else {
            notificationCountView.setText(String.valueOf(count));
        }

        notificationActionView.findViewById(R.id.nt_count).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.trackEvent("Home", "action bar", "Notifications");
                showFragment(new NotificationFragment(), getString(R.string.notification));
                setActionBarColor(R.color.h_blue_grey_500);
            }
        });

        return true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The torch's camera is not kept while the app is away; the menu shows it off on return.
        if (flashOn) turnOffFlash();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes onPrepareOptionsMenu run again, so the badge count is refreshed whenever the
        // screen comes back, for example after returning from settings.
        invalidateOptionsMenu();
    }

}

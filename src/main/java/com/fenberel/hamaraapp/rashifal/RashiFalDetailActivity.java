/*
 * Shows one rashi's forecast in four tabbed pages, one per period. The rashi index and the whole
 * forecast JSON arrive as intent extras. For each page, the adapter takes that rashi's entry from
 * the period's "data" array and hands it to a fragment, which renders the period date and the
 * "desc" HTML in a WebView. The page opened first comes from MyApplication.selectedTab, which the
 * list screen sets when a tab is chosen.
 */
package com.fenberel.hamaraapp.rashifal;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenberel.hamaraapp.MyApplication;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RashiFalDetailActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private DetailPagerAdapter pagerAdapter;
    /**
     * Whole forecast response; it is expected to hold "daily", "weekly", "monthly" and "yearly"
     * objects, each with a "date" string and a "data" array ordered by rashi.
     */
    JSONObject rashiFalJson;
    /**
     * Decimal index kept as a string. It selects both the title in R.array.rashi and the element
     * of each period's "data" array; for example "3" selects the fourth entry of each.
     */
    String rashiId;
    /**
     * Each getItem call overwrites this, so it holds the date of the page built most recently.
     */
    String date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rashi_fal_detail);

        rashiId = getIntent().getStringExtra("rashi_id");
        AppUtils.log("Rashi id " + rashiId);
        setTitle(getResources().getStringArray(R.array.rashi)[Integer.parseInt(rashiId)]);
        try {
            rashiFalJson = new JSONObject(getIntent().getStringExtra("rashifal"));
        } catch (JSONException e) {
            // On malformed JSON the activity finishes and returns before the toolbar and pager are
            // set up.
            finish();
            e.printStackTrace();
            return;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
        viewPager = ((ViewPager) findViewById(R.id.container));
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = ((TabLayout) findViewById(R.id.tabs));
        tabLayout.setupWithViewPager(viewPager);
        // Must run after setAdapter, so that the requested position exists in the pager.
        viewPager.setCurrentItem(MyApplication.selectedTab);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Returns true for every item, so no selection reaches the superclass handling; only home
        // closes the screen.
        return true;
    }

    public class DetailPagerAdapter extends FragmentPagerAdapter {

        /**
         * Read from the activity's resources when the adapter is built. Its length sets the page
         * count, and getItem builds pages only for positions 0 to 3.
         */
        String[] tabTitles = getResources().getStringArray(R.array.tab_rashi);

        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // The position picks the period key, then the rashiId element of that period's array
            // is serialized and passed to a new fragment together with the period's date.
            // FragmentPagerAdapter calls this only for positions that have no fragment yet.
            JSONObject jsonObject;
            JSONArray jsonArray;
            Fragment fragment = null;
            switch (position) {

                case 0:
                    jsonObject = rashiFalJson.optJSONObject("daily");
                    try {
                        jsonArray = jsonObject.optJSONArray("data");
                        date = jsonObject.optString("date");
                        fragment = RashiFalDetailFragment.newInstance(jsonArray.get(Integer.parseInt(rashiId)).toString(), date);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 1:
                    jsonObject = rashiFalJson.optJSONObject("weekly");
                    try {
                        date = jsonObject.optString("date");
                        jsonArray = jsonObject.optJSONArray("data");
                        fragment = RashiFalDetailFragment.newInstance(jsonArray.get(Integer.parseInt(rashiId)).toString(), date);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 2:
                    jsonObject = rashiFalJson.optJSONObject("monthly");
                    try {
                        date = jsonObject.optString("date");
                        jsonArray = jsonObject.optJSONArray("data");
                        fragment = RashiFalDetailFragment.newInstance(jsonArray.get(Integer.parseInt(rashiId)).toString(), date);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 3:
                    jsonObject = rashiFalJson.optJSONObject("yearly");
                    try {
                        date = jsonObject.optString("date");
                        jsonArray = jsonObject.optJSONArray("data");
                        fragment = RashiFalDetailFragment.newInstance(jsonArray.get(Integer.parseInt(rashiId)).toString(), date);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;


            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }


    }

    /**
     * Static, so the framework can recreate it without an enclosing activity instance; all of its
     * input comes through the arguments bundle.
     */
    public static class RashiFalDetailFragment extends Fragment {

        String rashi;
        WebView webView;
        String date;

        public RashiFalDetailFragment() {
        }

        /**
         * Both values go into the arguments bundle, so they survive recreation of the fragment.
         */
        public static RashiFalDetailFragment newInstance(String rashi, String date) {
            RashiFalDetailFragment fragment = new RashiFalDetailFragment();
            Bundle args = new Bundle();
            args.putString("rashi", rashi);
            args.putString("date", date);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_rashi_fal_detail, container, false);
            rashi = getArguments().getString("rashi");
            date = getArguments().getString("date");

            try {
                JSONObject jsonObject = new JSONObject(rashi);
                webView = (WebView) view.findViewById(R.id.webview);

                // With a null base URL the page has no origin for relative links. The date becomes
                // an h3 heading above a rule, followed by the raw "desc" HTML, or an empty string
                // when that key is absent.
                webView.loadDataWithBaseURL(null, "<h3>" + date + "</h3><hr>" + jsonObject.optString("desc"), "text/html", "UTF-8", null);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }
    }
}

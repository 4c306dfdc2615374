/*
 * Loads the rashifal response through CachedApiLoader and shows it as four tabbed lists, one per
 * period, each listing every rashi. The pager adapter is attached only in onResult, so pages are
 * built after the static rashiFalJson has been filled. Tab changes are stored in
 * MyApplication.selectedTab, and tapping a row opens RashiFalDetailActivity with the row position
 * and the full response. A row's position serves as the rashi id throughout: for the preference
 * highlight, the image key and the detail screen.
 */
package com.fenberel.hamaraapp.rashifal;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenberel.hamaraapp.MyApplication;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.utils.AppUtils;
import com.fenberel.hamaraapp.utils.LandUnitData;
import com.fenberel.hamaraapp.data.api.ApiCallback;
import com.fenberel.hamaraapp.data.api.CachedApiLoader;
import com.fenberel.hamaraapp.data.prefs.PreferenceStore;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RashiFalFragment extends Fragment implements ApiCallback {
    /**
     * Built with this fragment as its callback, so responses arrive in onResult or onError.
     */
    CachedApiLoader api;
    RashiTabPagerAdapter pagerAdapter;
    /**
     * Static so the nested list fragments can read it in their click handlers; it holds the
     * response parsed most recently.
     */
    static JSONObject rashiFalJson;
    ViewPager viewPager;
    TabLayout tabLayout;

    public RashiFalFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_tab, container, false);
        api = new CachedApiLoader(getActivity(), this);
        // Created here but attached only in onResult. This keeps getItem from reading rashiFalJson
        // before a response exists.
        pagerAdapter = new RashiTabPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) rootView.findViewById(R.id.container);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        rootView.findViewById(R.id.tool).setBackgroundColor(getResources().getColor(R.color.h_indigo_700));
        HashMap<String, String> params = new HashMap<>();
        // The only request parameter; the response is expected to contain the four period objects.
        params.put("action", "rashifal");
        api.load("http://tools.api.example/", params);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Shared with the detail activity, which opens on the same tab position.
                MyApplication.selectedTab = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        return rootView;
    }

    @Override
    public void onResult(String tag, String json) {
        try {
            rashiFalJson = new JSONObject(json);
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String tag, int status, String msg) {

    }

    public class RashiTabPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Uses the same array as the detail activity's adapter, so a tab position means the same
         * period on both screens.
         */
        String[] tabTitles = getActivity().getResources().getStringArray(R.array.tab_rashi);


        public RashiTabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    AppUtils.log("Result = " + rashiFalJson);
                    fragment = RashiListFragment.newInstance(rashiFalJson.optJSONObject("daily").toString());
                    break;

                case 1:
                    fragment = RashiListFragment.newInstance(rashiFalJson.optJSONObject("weekly").toString());
                    break;

                case 2:
                    fragment = RashiListFragment.newInstance(rashiFalJson.optJSONObject("monthly").toString());
                    break;

                case 3:
                    fragment = RashiListFragment.newInstance(rashiFalJson.optJSONObject("yearly").toString());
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
     * Holds the title, description and icon views of one row, so binding does not repeat the
     * lookups.
     */
    static class RashiViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView description;
        ImageView icon;

        public RashiViewHolder(final View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.desc);
            icon = (ImageView) itemView.findViewById(R.id.image);
        }
    }

    public static class RashiListFragment extends Fragment {

        RecyclerView recyclerView;
        /**
         * Starts as an empty array, so the list shows zero rows when arguments are missing or fail
         * to parse.
         */
        JSONArray data;
        /**
         * Receives the serialized period object from the arguments.
         */
        String type;
        PreferenceStore prefsHelper;
        /**
         * Defaults to empty, so the header shows no text when the period has no date.
         */
        String date = "";

        public RashiListFragment() {
        }

        public static RashiListFragment newInstance(String rashi) {
            RashiListFragment fragment = new RashiListFragment();
            Bundle args = new Bundle();
            args.putString("type", rashi);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            data = new JSONArray();
            prefsHelper = new PreferenceStore(getActivity());
            if (getArguments() != null) {

                try {
                    type = getArguments().getString("type");
                    // An empty argument skips parsing and leaves the empty defaults in place.
                    if (!type.isEmpty()) {
                        JSONObject result = new JSONObject(type);
                        date = result.optString("date");
                        data = result.optJSONArray("data");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_rashi, container, false);
            final TextView nodata = (TextView) view.findViewById(R.id.nodata);
            TextView date = (TextView) view.findViewById(R.id.date);
            // this.date is the field; the local variable of the same name is the TextView.
            date.setText(this.date);
            recyclerView = (RecyclerView) view.findViewById(R.id.rv_rashi);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(new RecyclerView.Adapter() {
                @Override
                public int getItemCount() {
                    return data.length();
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

                    RashiViewHolder rashiHolder = (RashiViewHolder) holder;
                    // The position is also the rashi id, so the "data" array must follow the rashi
                    // order used by the preference, the images and the detail screen.
                    final JSONObject object = data.optJSONObject(position);

                    // highlight the user's own rashi
                    if (prefsHelper.getString("pref_rashi").equals(position + "")) {
                        // The preference holds the rashi index as a string, compared with the
                        // position as text.
                        rashiHolder.itemView.setBackgroundColor(getResources().getColor(R.color.h_green_100));
                    } else {
                        // Rows are recycled, so a highlight set in an earlier binding must be
                        // cleared here.
                        rashiHolder.itemView.setBackgroundResource(0);
                    }

                    rashiHolder.title.setText(object.optString("title"));
                    // Removes every semicolon, not only the one ending "&nbsp". For example
                    // "a&nbsp;b" becomes "ab".
                    String desc = AppUtils.cleanText(object.optString("desc")).replaceAll("&nbsp", "").replaceAll(";", "");
                    // Text over 200 characters keeps its first 199 plus "..."; for example, a
                    // 250-character description is shown as 202 characters.
                    rashiHolder.description.setText(Html.fromHtml(desc.length() > 200 ? (desc.substring(0, 199) + "...") : desc));
                    // Icons are looked up by position string in the map from
                    // LandUnitData.rashiImages.
                    rashiHolder.icon.setImageResource(LandUnitData.rashiImages().get(position + ""));
                    rashiHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the position as the rashi id along with the whole response,
                            // not just this period, so the detail screen can show every period for
                            // the tapped rashi.
                            startActivity(new Intent(getActivity(), RashiFalDetailActivity.class)
                                    .putExtra("rashi_id", String.valueOf(position)).putExtra("rashifal", rashiFalJson.toString()));
                        }
                    });
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                    // There is only one view type, so every row uses the same layout and holder.
                    View row = inflater.inflate(R.layout.row_rashi, parent, false);
                    return new RashiViewHolder(row);
                }

            });

            // Checked once when the view is created; the "no data" text shows only for an empty
            // array.
            if (recyclerView.getAdapter().getItemCount() > 0) {
                nodata.setVisibility(View.GONE);
            } else {
                nodata.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }
}

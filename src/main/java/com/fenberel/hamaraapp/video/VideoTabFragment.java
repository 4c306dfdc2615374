/*
 * Builds a tabbed video screen by inflating a layout, backing its ViewPager with a state-saving
 * adapter of child fragments, and linking a TabLayout to that pager. The adapter takes its tab
 * count and titles from a string array, and maps positions 0 to 2 to list or grid fragments.
 */
package com.fenberel.hamaraapp.video;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenberel.hamaraapp.R;

public class VideoTabFragment extends Fragment {
    VideoPagerAdapter pagerAdapter;
    ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_tab, container, false);
        // Using the child fragment manager makes the page fragments owned by this fragment, so
        // they are saved and restored along with it.
        pagerAdapter = new VideoPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) view.findViewById(R.id.container);
        // The adapter is attached before the TabLayout is linked, because the tabs are built from
        // the adapter's count and page titles.
        viewPager.setAdapter(pagerAdapter);
        view.findViewById(R.id.tool).setBackgroundColor(getResources().getColor(R.color.h_red_900));
        ((TabLayout) view.findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        return view;
    }

    public class VideoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * This is read when the adapter is constructed, so the fragment must already be attached
         * to an activity.
         */
        String[] titles = getActivity().getResources().getStringArray(R.array.tab_videos);

        public VideoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    // The first tab lists the latest videos from the network, not the bookmarks
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("notFab", true);
                    fragment = new VideoListFragment();
                    fragment.setArguments(bundle);
                    break;
                case 1:
                    fragment = new VideoGridFragment();
                    break;
                case 2:
                    fragment = new VideoListFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are indexed by the same position as getItem, so the array order must match
            // the switch cases.
            return titles[position];
        }

    }
}

/*
 * Builds the radio screen as a toolbar, a swipeable pager and a tab strip that share one layout.
 * An inner adapter supplies the pages and their titles, and the tabs are bound to the pager so
 * that swiping and tapping stay in step. The number of tabs comes from a string array resource,
 * and getItem creates a stations page at position 0 and a list page at position 1.
 */
package com.fenberel.hamaraapp.radio;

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

public class RadioTabFragment extends Fragment {
    RadioPagerAdapter pagerAdapter;
    ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_tab, container, false);
        // Pages go into this fragment's child manager, so they live and go with it.
        pagerAdapter = new RadioPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) view.findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        view.findViewById(R.id.tool).setBackgroundColor(getResources().getColor(R.color.h_amber_900));
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // This runs after setAdapter, so the tabs are built from the adapter's count and page
        // titles straight away.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.h_white_1000));
        return view;
    }

    public class RadioPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * This initializer runs when the adapter is constructed in onCreateView, while the
         * fragment is attached, so getActivity() is available. The array's length sets the tab
         * count.
         */
        String[] tabTitles = getActivity().getResources().getStringArray(R.array.tab_radio);

        public RadioPagerAdapter(FragmentManager fm) {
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
                    fragment = new RadioStationsFragment();
                    break;

                case 1:
                    fragment = new RadioListFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}

/*
 * Hosts a three-tab pager of news screens linked to a TabLayout. TabPagerAdapter takes its titles
 * from the tab_news string array. It maps the positions to the network news list, SourcesFragment
 * and the bookmark list. It uses the child fragment manager, so the pages belong to this fragment.
 */
package com.fenberel.hamaraapp.news;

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

public class NewsTabsFragment extends Fragment {

    ViewPager viewPager;

    TabPagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_news_tab, container, false);

        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) view.findViewById(R.id.container);

        viewPager.setAdapter(pagerAdapter);

        view.findViewById(R.id.tool).setBackgroundColor(getResources().getColor(R.color.h_teal_700));

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    public class TabPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Read when the adapter is built in onCreateView, while getActivity is available; its
         * length sets the tab count.
         */
        String tabTitles[] = getActivity().getResources().getStringArray(R.array.tab_news);

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            // Only position 0 passes notFab as true. Position 2 gets no arguments, which
            // NewsListFragment treats as bookmark mode. Positions past 2 get null.
            switch (position) {
                case 0:
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("notFab", true);
                    fragment = new NewsListFragment();
                    fragment.setArguments(bundle);
                    break;
                case 1:
                    fragment = new SourcesFragment();
                    break;
                case 2:
                    fragment = new NewsListFragment();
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

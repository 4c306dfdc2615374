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
        // Shares the news tab layout, which supplies the container, tool and tabs views used
        // below.
        View v = inflater.inflate(R.layout.fragment_news_tab, container, false);
        pagerAdapter = new VideoPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) v.findViewById(R.id.container);
        // The adapter is set before the tab layout is linked, so the tabs take their titles from
        // it.
        viewPager.setAdapter(pagerAdapter);
        v.findViewById(R.id.tool).setBackgroundColor(getResources().getColor(R.color.h_red_900));
        ((TabLayout) v.findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        return v;
    }

    public class VideoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Read when the adapter is built, so getActivity() needs the fragment attached; its length
         * sets the tab count and titles.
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
        public Fragment getItem(int i) {
            Fragment f = null;
            // Positions follow the order of tab_videos; only indexes 0 to 2 create a fragment, so
            // the array is expected to hold three entries.
            switch (i) {
                case 0:
                    // First tab shows the list without its floating action button
                    Bundle bun = new Bundle();
                    bun.putBoolean("notFab", true);
                    f = new VideoListFragment();
                    f.setArguments(bun);
                    break;
                case 1:
                    f = new VideoGridFragment();
                    break;
                case 2:
                    f = new VideoListFragment();
                    break;
            }
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

    }
}

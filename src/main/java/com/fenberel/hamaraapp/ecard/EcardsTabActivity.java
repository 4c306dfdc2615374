/*
 * Shows an event's e-card section as two swipeable tabs under a toolbar. onCreate stores the event
 * id from the intent, titles the screen with the event name and gives a pager adapter to the
 * ViewPager, which the TabLayout then mirrors. The adapter builds an EcardListFragment or a
 * MessagesFragment per position, passing both the same eventId, and takes the tab count and titles
 * from the tab_ecard string array.
 */
package com.fenberel.hamaraapp.ecard;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.fenberel.hamaraapp.R;

public class EcardsTabActivity extends AppCompatActivity{
    public class EcardsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Being an inner class, the adapter reads the activity's resources when it is created.
         * getCount comes from this array's length, while getItem builds fragments only for
         * positions 0 and 1 and returns null for any other.
         */
        String tabTitles[] = getResources().getStringArray(R.array.tab_ecard);
        public EcardsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = EcardListFragment.newInstance(eventId);
                    break;
                case 1:
                    fragment = MessagesFragment.newInstance(eventId);
                    break;
                default:
            }
            return fragment;
        }
        @Override
        public int getCount() {
            return tabTitles.length;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
    private EcardsPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    String eventId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecards_tab);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // eventId is set before the adapter is attached, since getItem reads it when the pager
        // builds each page.
        eventId = getIntent().getStringExtra("id");
        setTitle(getIntent().getStringExtra("event"));
        pagerAdapter = new EcardsPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int menuId = menuItem.getItemId();
        // Up closes the activity; other items go to the default handling.
        if (menuId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}

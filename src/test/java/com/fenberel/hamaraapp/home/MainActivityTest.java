package com.fenberel.hamaraapp.home;

import android.support.v4.app.Fragment;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenberel.hamaraapp.ApiStandIn;
import com.fenberel.hamaraapp.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStandIn.start();
    }

    @Test
    public void startShowsHomeWithTheStandInsData() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(shown instanceof HomeFragment);
        assertEquals("हमारा ऐप", activity.getSupportActionBar().getTitle());
        TextView headerName = (TextView) ((android.support.design.widget.NavigationView) activity.findViewById(R.id.nav_view))
                .getHeaderView(0).findViewById(R.id.name);
        assertEquals("Hamara App", headerName.getText().toString());
        final LinearLayout news = (LinearLayout) activity.findViewById(R.id.ll_news);
        ApiStandIn.waitFor(() -> news.getChildCount() > 0);
    }
}

/*
 * Shows one video in full: title, category, channel, date, an HTML description and a thumbnail. A
 * button opens PlayerActivity, and a menu action shares a YouTube link. Everything comes from the
 * Video passed as the "video" extra, so onCreate needs that extra before it fills any view.
 */
package com.fenberel.hamaraapp.video;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.utils.AppUtils;

public class VideoDetailActivity extends AppCompatActivity {

    Video video;
    TextView channelView, titleView, dateView, categoryView;

    WebView descriptionView;

    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Put by VideoAdapter's row click; it must be present, because every later line
        // dereferences video.
        video = (Video) getIntent().getSerializableExtra("video");

        titleView = (TextView) findViewById(R.id.title);
        dateView = (TextView) findViewById(R.id.date);
        channelView = (TextView) findViewById(R.id.channel);
        categoryView = (TextView) findViewById(R.id.category);
        imageView = (ImageView) findViewById(R.id.image);

        descriptionView = (WebView) findViewById(R.id.description);

        CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        toolbarLayout.setBackgroundColor(getResources().getColor(R.color.h_red_900));

        // Names over 70 characters are cut to their first 69 and given "...". An 80-character name
        // therefore shows as 72 characters, while a 70-character name is shown whole.
        toolbarLayout.setTitle(video.name.length() > 70 ? video.name.substring(0, 69) + "..." : video.name);

        titleView.setText(video.name);

        categoryView.setText(video.category);
        channelView.setText(video.channel);
        dateView.setText(video.publishedDate);

        // The description is rendered as an HTML page in UTF-8, so markup from the feed is laid
        // out rather than shown as text.
        descriptionView.loadDataWithBaseURL(null, video.description, "text/html", "UTF-8", null);


        if (!TextUtils.isEmpty(video.youtubeId)) {
            Picasso.with(this)
                    .load(AppUtils.getYoutubeThumbnail(video.youtubeId, "hq"))
                    .placeholder(R.drawable.flag)
                    .into(imageView);
        }


        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // PlayerActivity receives the youtubeId under the "path" key and the name under
                // "name".
                startActivity(new Intent(VideoDetailActivity.this, PlayerActivity.class)
                        .putExtra("name", video.name)
                        .putExtra("path", video.youtubeId)
                );
            }
        });

        AdView adView = (AdView) findViewById(R.id.adView);


        // The ad is requested only when a network is reported; otherwise its view is hidden so no
        // empty space remains.
        if (AppUtils.isNetworkAvailable(this)) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }

        AppUtils.trackScreen("Video/" + video.name);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Id 100 ties this item to the share case in onOptionsItemSelected; SHOW_AS_ACTION_ALWAYS
        // keeps its icon in the toolbar.
        MenuItem shareItem = menu.add(Menu.FIRST, 100, 300, "Settings");
        shareItem.setIcon(R.drawable.ic_share_white);

        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {


            case android.R.id.home:

                finish();

                break;

            case 100:

                // Shares the YouTube watch page for this video's youtubeId.
                AppUtils.share("Share video", "https://www.youtube.com/watch?v=" + video.youtubeId);

                break;
        }

        // Every item is reported as handled, including ids not matched above.
        return true;
    }
}

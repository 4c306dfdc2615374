/*
 * Shows one category's videos as an endlessly scrolling list. onCreate reads the category id and
 * title from the Intent, wires a VideoAdapter over the shared videos list, and requests the first
 * page. Every response arrives in onResult, which appends the page, moves offset forward and tells
 * the adapter whether more pages exist. The adapter's load-more callback requests the next page at
 * the current offset. onResult or onError must call resetLoading so that another request can
 * start.
 */
package com.fenberel.hamaraapp.video;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.api.ApiCallback;
import com.fenberel.hamaraapp.data.api.CachedApiLoader;
import com.fenberel.hamaraapp.utils.AppUtils;
import com.fenberel.hamaraapp.utils.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoActivity extends AppCompatActivity implements ApiCallback {

    CachedApiLoader loader;

    List<Video> videos;

    RecyclerView recyclerView;

    VideoAdapter adapter;

    TextView statusText;

    ProgressBar progressBar;

    LinearLayout loadingLayout;
    String categoryId;

    /**
     * Start index of the next page. It only grows in onResult, by 10 per non-empty page, so after
     * the first full page it is 10 and the next request asks for start=10.
     */
    int offset = 0;

    /**
     * The request always filters by the categoryId field taken from the Intent. The limit of 10
     * matches the page size that onResult checks against.
     */
    public HashMap<String, String> buildParams(String category) {

        HashMap<String, String> params = new HashMap<>();
        params.put("action", "videos");
        params.put("start", offset + "");
        params.put("limit", "10");
        params.put("cat_id", categoryId);

        return params;

    }

    @Override
    public void onError(String url, int errCode, String msg) {
        adapter.resetLoading();

        try {
            AppUtils.showToast(this, msg);
        } catch (Exception e) {

        }

    }

    @Override
    public void onResult(String url, String result) {

        AppUtils.log(result);

        List<Video> list = Video.parseList(result);

        // When the reported url carries start=0, the page is a fresh first page: earlier items are
        // dropped and offset restarts before the += 10. An empty page leaves offset unchanged, so
        // an empty first response keeps offset at 0 and the load-more callback sends nothing.
        if (list.size() > 0) {
            if (url.contains("start=0")) {
                videos.clear();
                offset = 0;
            }
            offset += 10;
        }

        videos.addAll(list);

        if (videos.size() > 0) {
            loadingLayout.setVisibility(View.GONE);
        } else {
            statusText.setText("No data available");
            progressBar.setVisibility(View.GONE);
        }
        adapter.resetLoading();
        // A page shorter than ten is the last one.
        if (list.size() < 10) {
            adapter.setNoMoreItems();
        }

        adapter.notifyDataSetChanged();
    }

    void loadVideos(String keyword) {

        if (AppUtils.isNetworkAvailable(this)) {

            // Results come back through onResult or onError on this activity, which was passed to
            // CachedApiLoader as its callback.
            loader.load("http://api.videos.example/", buildParams(keyword));

        } else {
            statusText.setText("No internet connection");
            progressBar.setVisibility(View.GONE);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setBackgroundColor(getResources().getColor(R.color.h_red_900));

        statusText = (TextView) findViewById(R.id.tv_load);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
        recyclerView = (RecyclerView) findViewById(R.id.rv_news);
        progressBar = (ProgressBar) findViewById(R.id.prog);

        videos = new ArrayList<>();

        // Both extras are put by VideoGridFragment when a category row is tapped.
        categoryId = getIntent().getStringExtra("category_id");

        setTitle(getIntent().getStringExtra("category"));

        loader = new CachedApiLoader(this, this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new VideoAdapter(this, videos, recyclerView);

        if (videos.size() > 0) {
            loadingLayout.setVisibility(View.GONE);
        }

        adapter.setOnLoadMoreListener(new Callback() {
            @Override
            public void onDone() {

                AppUtils.log("On load more start = " + offset);

                // Offset 0 is the first page, which loadVideos has already asked for.
                if (offset > 0)
                    loader.load("http://api.videos.example/", buildParams(categoryId));
            }
        });

        recyclerView.setAdapter(adapter);

        loadVideos(categoryId);

        AppUtils.trackScreen("Video/category " + getIntent().getStringExtra("category"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }
}

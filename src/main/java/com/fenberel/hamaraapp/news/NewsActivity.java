/*
 * Shows a paged news list for the one source named in the launching intent, ten items per page.
 * Replies from CachedApiLoader come back through onResult and onError. NewsAdapter's scroll
 * listener asks for more pages through the load-more callback. The offset field links buildParams
 * and onResult: each non-empty page moves it on by ten, and the next request sends it as start.
 */
package com.fenberel.hamaraapp.news;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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

public class NewsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        ApiCallback{

    RecyclerView recyclerView;
    CachedApiLoader apiRequester;
    NewsAdapter adapter;
    List<NewsItem> items;
    TextView loadText;
    ProgressBar progressBar;
    LinearLayout loadingLayout;

    /**
     * Start index of the next page. It stays 0 until the first page arrives, then grows by 10 for
     * each non-empty page: 0, 10, 20.
     */
    int offset = 0;

    /**
     * The page size is fixed at 10, the same number onResult uses to advance offset and to spot
     * the last page.
     */
    public HashMap<String, String> buildParams(String source) {
        HashMap<String, String> params = new HashMap<>();

        params.put("action", "news");
        params.put("start", offset+ "");
        params.put("limit","10");
        params.put("source", source);

        return params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setBackgroundColor(getResources().getColor(R.color.h_teal_700));

        loadText = (TextView) findViewById(R.id.tv_load);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
        recyclerView = (RecyclerView) findViewById(R.id.rv_news);
        progressBar = (ProgressBar)findViewById(R.id.prog);

        items = new ArrayList<>();

        // source picks the feed for the first request and for every later page; site only sets the
        // toolbar title.
        final String source = getIntent().getStringExtra("source");
        setTitle(getIntent().getStringExtra("site"));

        apiRequester = new CachedApiLoader(this, this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new NewsAdapter(this, items, recyclerView);

        if (items.size() > 0) {
            loadingLayout.setVisibility(View.GONE);
        }

        // The adapter runs this when the list nears its end, then ignores further triggers until
        // onLoadMoreFinished. While offset is still 0 the trigger is dropped, and only the first
        // page's result clears the flag.
        adapter.setOnLoadMoreListener(new Callback() {
            @Override
            public void onDone() {
                AppUtils.log("On load more start = " + offset);
                // Offset 0 is the first page, which loadNews has already asked for.
                if (offset > 0)
                    apiRequester.load("http://tools.api.example/", buildParams(source));
            }
        });

        recyclerView.setAdapter(adapter);

        loadNews(source);
    }

    void loadNews(String source) {
        // With no network the loader is never called, so the loading layout stays up with the
        // message and the spinner is hidden.
        if (AppUtils.isNetworkAvailable(this)) {
           apiRequester.load("http://tools.api.example/", buildParams(source));
        } else {
            loadText.setText("No internet connection");
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Example: a first page of 10 items replaces the list, offset becomes 10 and the loader row
     * stays. A later page of 4 items is appended, offset becomes 20 and the end is marked.
     */
    @Override
    public void onResult(String source, String result) {
        AppUtils.log(result);

        // Text that doesn't parse gives an empty list, which is handled below like an empty page.
        List<NewsItem> newItems = NewsItem.fromJsonString(result);

        // An empty page leaves offset unchanged, so the next trigger asks for the same start
        // again.
        if (newItems.size() > 0) {
            // A callback source string containing start=0 marks a first-page reply. Only then are
            // the old items dropped and offset reset before it advances.
            if (source.contains("start=0")) {
                items.clear();
                offset = 0;
            }
            offset += 10;
        }

        items.addAll(newItems);

        if (items.size() > 0) {
            loadingLayout.setVisibility(View.GONE);
        } else {
            loadText.setText("No data available");
            progressBar.setVisibility(View.GONE);
        }
        // Clears the adapter's loading flag so the next scroll near the end can ask for another
        // page.
        adapter.onLoadMoreFinished();
        // A page shorter than ten is the last one.
        if (newItems.size() < 10) {
            adapter.markEndReached();
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onError(String source, int code, String message) {
        // Clearing the flag on failure too lets a later scroll retry the page.
        adapter.onLoadMoreFinished();
        try {
            AppUtils.showToast(this, message);
        } catch (Exception e) {
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home)
            finish();

        return true;
    }
}

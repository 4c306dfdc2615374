/*
 * Shows either the paged network news list or the saved news bookmarks in a NewsAdapter, chosen by
 * the notFab argument. In network mode, onActivityCreated asks for the first page and sets a
 * load-more callback that moves offset on by ten before each later request. In bookmark mode, the
 * list comes from BookmarkStore rows of type News, and the end is marked at once so no loader row
 * shows. onCreateView must run first, since it builds everything the later callbacks use.
 */
package com.fenberel.hamaraapp.news;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.database.BookmarkStore;
import com.fenberel.hamaraapp.data.api.ApiCallback;
import com.fenberel.hamaraapp.data.api.CachedApiLoader;
import com.fenberel.hamaraapp.utils.AppUtils;
import com.fenberel.hamaraapp.utils.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListFragment extends Fragment implements ApiCallback {

    RecyclerView recyclerView;
    CachedApiLoader apiRequester;
    NewsAdapter adapter;
    List<NewsItem> items;
    TextView loadText;
    ProgressBar progressBar;
    LinearLayout loadingLayout;
    BookmarkStore bookmarkStore;

    int offset = 0;

    /**
     * Set to true only by the notFab argument; the tab opened without arguments shows bookmarks.
     */
    boolean networkMode = false;

    public HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();

        params.put("action", "news");
        params.put("start", offset + "");
        params.put("limit", "10");

        return params;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_rv, container, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            networkMode = bundle.getBoolean("notFab");
        }

        loadText = (TextView) view.findViewById(R.id.tv_load);
        loadingLayout = (LinearLayout) view.findViewById(R.id.ll_loading);
        progressBar = (ProgressBar) view.findViewById(R.id.prog);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_radio);

        items = new ArrayList<>();

        bookmarkStore = new BookmarkStore(getActivity());

        apiRequester = new CachedApiLoader(getActivity(), this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new NewsAdapter(getActivity(), items, recyclerView);

        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Reloads bookmarks each time this tab is shown, so stars toggled in another tab appear.
     * isVisible is false until the fragment is added and its view is shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisible() && !networkMode) {
            loadBookmarks();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    void fetchNews() {
        apiRequester.load("http://tools.api.example/", buildParams());
    }

    @Override
    public void onResult(String source, String result) {

        // A reply that arrives after the view is gone is dropped.
        if (getView() == null)
            return;

        try {
            // The reply is parsed here only to count it, and fewer than 10 entries marks the end.
            // Invalid JSON skips the update, but the loading flag is still cleared below.
            JSONArray array = new JSONArray(result);
            if (array.length() > 0 && source.contains("start=0")) {
                items.clear();
            }

            items.addAll(NewsItem.fromJsonString(result));

            if (adapter.getItemCount() > 0) {
                loadingLayout.setVisibility(View.GONE);
            }
            if (array.length() < 10) {
                adapter.markEndReached();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        adapter.onLoadMoreFinished();
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onError(String source, int code, String message) {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (networkMode) {
            fetchNews();

            // offset moves on before the request, so the first trigger asks for start=10 after the
            // initial start=0.
            adapter.setOnLoadMoreListener(new Callback() {
                @Override
                public void onDone() {
                    offset = offset + 10;
                    apiRequester.load("http://tools.api.example/", buildParams());
                }
            });
        } else {
            loadBookmarks();
            adapter.onLoadMoreFinished();
            adapter.markEndReached();
            adapter.notifyDataSetChanged();
        }

        // In bookmark mode the end is already marked, so an empty store gives a count of 0 and
        // shows the empty message.
        if (adapter.getItemCount() > 0) {
            loadingLayout.setVisibility(View.GONE);
        } else {
            if (networkMode) {
                loadText.setText("No data available");
            } else {
                loadText.setText("Not bookmarked yet");
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    public void loadBookmarks() {
        items.clear();

        // Each row's data column holds the raw JSON written by NewsAdapter's star button. Rows
        // whose data fails to parse are skipped.
        JSONArray articles = bookmarkStore.query("bookmarks", "type", "News", 0, 0);
        for (int i = 0; i < articles.length(); i++) {

            JSONObject jsonItem = articles.optJSONObject(i);

            AppUtils.log(jsonItem + " data");

            NewsItem newsItem;

            try {
                newsItem = new NewsItem(new JSONObject(jsonItem.optString("data")));
                items.add(newsItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}

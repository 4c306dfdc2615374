/*
 * Shows a list of videos in one of two modes chosen by the "notFab" argument. Network mode pages
 * through all videos ten at a time, and bookmark mode lists videos saved by VideoAdapter's star
 * button. Network mode starts with fetchPage, advances offset in the load-more callback before
 * each request, and has onResult append each page. Bookmark mode rebuilds Video objects from
 * stored JSON, marks the adapter complete, and reloads when setUserVisibleHint runs while visible.
 */
package com.fenberel.hamaraapp.video;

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
import com.fenberel.hamaraapp.data.api.ApiCallback;
import com.fenberel.hamaraapp.data.api.CachedApiLoader;
import com.fenberel.hamaraapp.data.database.BookmarkStore;
import com.fenberel.hamaraapp.utils.AppUtils;
import com.fenberel.hamaraapp.utils.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoListFragment extends Fragment implements ApiCallback {

    RecyclerView recyclerView;

    VideoAdapter adapter;

    CachedApiLoader loader;

    List<Video> videos;

    TextView messageView;

    ProgressBar progressBar;

    LinearLayout loadingLayout;
    BookmarkStore bookmarkStore;

    /**
     * Raised by 10 before each load-more request, so the first request asks for start=0 and the
     * first scroll trigger asks for start=10.
     */
    int offset = 0;

    boolean networkMode = false;

    private void loadBookmarks() {

        // Reads rows saved with type "Videos"; each row's data field holds the full video JSON
        // written by VideoAdapter.
        JSONArray array = bookmarkStore.query("bookmarks", "type", "Videos", 0, 0);

        for (int i = 0; i < array.length(); i++) {

            JSONObject obj = array.optJSONObject(i);

            AppUtils.log(obj + " data");

            try {
                // A row whose data is not valid JSON is logged and skipped, and the other rows
                // still load.
                videos.add(new Video(new JSONObject(obj.optString("data"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    void fetchPage() {

        loader.load("http://api.videos.example/", buildParams());

    }

    @Override
    public void onError(String tag, int errCode, String message) {

    }

    @Override
    public void onResult(String tag, String result) {

        // A result that arrives after the fragment's view is gone is dropped.
        if (getView() != null) {
            try {

                // Parsed here only to read the page length; Video.parseList parses the same text
                // again to build the items.
                JSONArray page = new JSONArray(result);

                if (page.length() > 0) {
                    // A start=0 response is a fresh first page, so it replaces the previous items;
                    // an empty response never clears them.
                    if (tag.contains("start=0")) {
                        videos.clear();
                    }

                }

                videos.addAll(Video.parseList(result));

                if (adapter.getItemCount() > 0) loadingLayout.setVisibility(View.GONE);

                if (page.length() < 10) {
                    adapter.setNoMoreItems();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached even when parsing failed, so isLoading is always cleared and a later scroll
            // can retry.
            adapter.resetLoading();
            adapter.notifyDataSetChanged();
        }

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_rv, parent, false);

        Bundle bundle = getArguments();

        if (bundle != null) networkMode = bundle.getBoolean("notFab");

        messageView = (TextView) rootView.findViewById(R.id.tv_load);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.ll_loading);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_radio);

        progressBar = (ProgressBar) rootView.findViewById(R.id.prog);

        videos = new ArrayList<>();

        bookmarkStore = new BookmarkStore(getActivity());


        loader = new CachedApiLoader(getActivity(), this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new VideoAdapter(getActivity(), videos, recyclerView);
        recyclerView.setAdapter(adapter);

        return rootView;

    }

    /**
     * Carries no category filter, unlike VideoActivity; the limit of 10 matches the page-size
     * check in onResult.
     */
    public HashMap<String, String> buildParams() {

        HashMap<String, String> params = new HashMap<>();
        params.put("action", "videos");
        params.put("start", offset + "");
        params.put("limit", "10");

        return params;

    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (networkMode) {
            fetchPage();

            adapter.setOnLoadMoreListener(new Callback() {
                @Override
                public void onDone() {

                    offset += 10;

                    loader.load("http://api.videos.example/", buildParams());
                }
            });

        } else {
            loadBookmarks();
            adapter.resetLoading();
            adapter.setNoMoreItems();
            adapter.notifyDataSetChanged();
        }

        // In network mode the footer row already counts (0 videos + 1), so the loading layout is
        // hidden and the footer shows progress. Bookmark mode has no footer, so zero bookmarks
        // shows the message.
        if (adapter.getItemCount() > 0) {
            loadingLayout.setVisibility(View.GONE);
        } else {

            if (networkMode) {
                messageView.setText("No data available");
            } else {
                messageView.setText("Not bookmarked yet");
            }

            progressBar.setVisibility(View.GONE);

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // isVisible() is false until the fragment is added with its view attached, so this never
        // touches videos before onCreateView creates the list.
        if (isVisible() && !networkMode) {
            // reload the stored bookmarks instead of appending them again
            videos.clear();
            loadBookmarks();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }


}

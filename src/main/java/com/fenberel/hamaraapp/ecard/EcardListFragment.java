/*
 * Shows the e-cards of one event in a list. newInstance stores the event id in the arguments, and
 * onCreateView reads it and builds the views and the shared ecards list. onActivityCreated then
 * creates the adapter over that list and sends one request, whose answer comes back through
 * onResult or onError. Both callbacks fill or end the list and then settle whether the loading
 * area shows.
 */
package com.fenberel.hamaraapp.ecard;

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
import com.fenberel.hamaraapp.data.prefs.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class EcardListFragment extends Fragment implements ApiCallback{

    EcardsAdapter adapter;
    List<Ecard> ecards;
    CachedApiLoader apiClient;
    PreferenceStore session;
    int page = 0;
    RecyclerView recyclerView;
    LinearLayout loadingLayout;
    TextView emptyText;
    ProgressBar progressBar;
    String eventId;

    public static EcardListFragment newInstance(String id) {
        EcardListFragment fragment = new EcardListFragment();

        Bundle args = new Bundle();
        args.putString("id",id);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The adapter's count includes a trailing loading row until markReachedEnd is called. With no
     * cards and no end mark the count is 1 and the loading area stays hidden; only after the end
     * mark does an empty list show the empty text.
     */
    private void updateEmptyState() {
        if (adapter.getItemCount() > 0) {
            loadingLayout.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
            emptyText.setText("No data available");
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The answer arrives later through this fragment's onResult or onError, since onCreateView
     * passed this fragment to the loader as its callback.
     */
    void loadEcards() {

        apiClient.load("http://service.example/", buildParams());
    }

    @Override
    public void onError(String url, int code, String error) {
        if(getView() != null) {
            // No more rows are coming, so the loading row goes and the error replaces the
            // empty text.
            adapter.markReachedEnd();
            updateEmptyState();
            emptyText.setText(error);
        }
    }

    @Override
    public void onResult(String url, String response) {
        if(getView() != null) {
            try {
                // Parsing first means a response that is not a JSON array throws before the list
                // is cleared, which leaves the previous cards in place.
                JSONArray page = new JSONArray( response);
                // This is the same list object the adapter holds, so it is refilled in place
                // rather than reassigned.
                ecards.clear();
                ecards.addAll(Ecard.parseEcards(response));
                if (adapter.getItemCount() > 0) {
                    loadingLayout.setVisibility(View.GONE);
                }
                if(page.length() < 10) {
                    adapter.markReachedEnd();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // These run even after a parse failure, so once a response arrives while the view
            // exists, the loading row is removed and the scroll flag is cleared.
            adapter.resetLoading();
            adapter.markReachedEnd();
            adapter.notifyDataSetChanged();
            if(getView() != null)updateEmptyState();
        }
    }


    public HashMap<String, String> buildParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("action", "ecards");
        map.put("events_id", eventId);

        return map;
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter constructor reads the RecyclerView's layout manager, so this must run after
        // onCreateView has set one.
        adapter = new EcardsAdapter(getActivity(), ecards, recyclerView);
        recyclerView.setAdapter(adapter);
        updateEmptyState();
        loadEcards();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rv, container, false);
        eventId = getArguments().getString("id");
        session = new PreferenceStore(getActivity());
        ecards = new ArrayList<>();
        // Passing this fragment as the callback is what routes the loader's answers to onResult
        // and onError.
        apiClient = new CachedApiLoader(getActivity(), this);
        emptyText = (TextView) view.findViewById(R.id.tv_load);
        loadingLayout = (LinearLayout) view.findViewById(R.id.ll_loading);
        progressBar = (ProgressBar) view.findViewById(R.id.prog);
        loadingLayout.setVisibility(View.GONE);


        recyclerView = (RecyclerView) view.findViewById(R.id.rv_radio);



        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));


        return view;
    }
}

/*
 * Builds a list of news sources from the cached "home" JSON entry and shows it in a RecyclerView.
 * The sources list is filled once, before the adapter is set, and the adapter reads straight from
 * it, so its count and rows always match that list. Each row shows the site name, the source and a
 * logo that Picasso loads from a URL built from the source. Tapping a row logs a tracking event
 * and opens NewsActivity with that row's site name and source as extras. The loading layout is
 * hidden only when the cache gave at least one source.
 */
package com.fenberel.hamaraapp.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.prefs.PreferenceStore;
import com.fenberel.hamaraapp.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SourcesFragment extends Fragment {

    List<NewsSource> sources;
    RecyclerView sourceList;
    PreferenceStore cache;
    ProgressBar progressBar;
    TextView emptyText;
    LinearLayout loadingLayout;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rv, container, false);
        emptyText = (TextView) view.findViewById(R.id.tv_load);
        loadingLayout = (LinearLayout) view.findViewById(R.id.ll_loading);
        sources = new ArrayList<>();
        progressBar = (ProgressBar) view.findViewById(R.id.prog);

        cache = new PreferenceStore(getActivity());
        // With no sources in the cached "home" entry (none cached, unparsable or empty), show the
        // no-data text and stop the spinner. The list stays empty.
        if (cache.hasKey("home")) {
            JSONObject homeData = null;
            try {
                homeData = new JSONObject(cache.getString("home"));
                // A missing "sources" key makes optJSONArray return null, and whatever
                // NewsSource.fromJsonArray returns for that is added here. A JSONException from
                // the JSONObject constructor skips this line entirely.
                sources.addAll(NewsSource.fromJsonArray(homeData.optJSONArray("sources")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (sources.isEmpty()) {
            emptyText.setText("No data available.");
            progressBar.setVisibility(View.GONE);
        }

        sourceList = (RecyclerView) view.findViewById(R.id.rv_radio);
        sourceList.setLayoutManager(new LinearLayoutManager(getActivity()));
        sourceList.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = inflater.inflate(R.layout.row_sites, parent, false);
                return new SourceViewHolder(row);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                SourceViewHolder sourceHolder = (SourceViewHolder) holder;
                // Position is always below sources.size(), because getItemCount returns that size
                // and the list does not change after onCreateView.
                final NewsSource source = sources.get(position);
                sourceHolder.siteName.setText(source.siteName);
                sourceHolder.source.setText(source.source);
                // The logo URL is derived from the source string by AppUtils, not read from a
                // stored field.
                Picasso.with(getActivity()).load(AppUtils.getLogoUrl(source.source)).into(sourceHolder.logo);
                sourceHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.trackEvent("News sources", "Browse", source.source);
                        // The extras are keyed "site" and "source" and carry the tapped row's
                        // values, which are captured as the final local source when the row is
                        // bound.
                        startActivity(new Intent(getActivity(), NewsActivity.class)
                                .putExtra("site", source.siteName)
                                .putExtra("source", source.source));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return sources.size();
            }
        });

        // The item count equals sources.size(), so with an empty list the loading layout stays
        // visible, showing the no-data text and no spinner.
        if (sourceList.getAdapter().getItemCount() > 0)
            loadingLayout.setVisibility(View.GONE);

        return view;
    }

    /**
     * Looks up the three row views from row_sites once, so that binding a row only sets their
     * contents.
     */
    class SourceViewHolder extends RecyclerView.ViewHolder {
        TextView source, siteName;
        ImageView logo;

        public SourceViewHolder(View itemView) {
            super(itemView);
            source = (TextView) itemView.findViewById(R.id.source);
            siteName = (TextView) itemView.findViewById(R.id.sitename);
            logo = (ImageView) itemView.findViewById(R.id.logo);
        }
    }

}

/*
 * Shows the user's bookmarked radio stations and starts playback from them. Stations come from
 * "bookmarks" rows of type "Radio" in BookmarkStore, and each row's "data" JSON is parsed back
 * into a RadioStation. The list is reloaded, and the empty state refreshed, whenever the fragment
 * becomes visible. Tapping a row replaces MyApplication.playlist with this list and sets
 * AudioPlayerService.currentIndex. It then sends PLAY only when a different station was tapped,
 * and opens AudioPlayerActivity. The star on each row adds or removes that station's bookmark.
 */
package com.fenberel.hamaraapp.radio;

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
import com.fenberel.hamaraapp.MyApplication;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.database.BookmarkStore;
import com.fenberel.hamaraapp.radio.services.AudioPlayerService;
import com.fenberel.hamaraapp.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioListFragment extends Fragment {

    List<RadioStation> stations;
    RecyclerView recyclerView;
    BookmarkStore bookmarkStore;
    LinearLayout loadingLayout;
    TextView emptyText;
    ProgressBar progressBar;

    /**
     * Hides the loading layout when there are rows. Otherwise it shows the layout with the no-data
     * text and without the spinner.
     */
    private void updateEmptyState() {
        if (recyclerView.getAdapter().getItemCount() > 0) {
            loadingLayout.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
            emptyText.setText("No data available");
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the stations list in place. A row whose "data" is not valid JSON is logged and
     * skipped. It does not notify the adapter, so any caller after setup must call
     * notifyDataSetChanged.
     */
    public void loadBookmarks() {
        stations.clear();
        JSONArray rawBookmarks = bookmarkStore.query("bookmarks", "type", "Radio", 0, 0);
        for (int i = 0; i < rawBookmarks.length(); i++) {
            JSONObject bookmark = rawBookmarks.optJSONObject(i);
            AppUtils.log(bookmark + " data");
            try {
                stations.add(new RadioStation(new JSONObject(bookmark.optString("data"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs after onCreateView, so the adapter and loadingLayout that updateEmptyState needs are
     * both set by then.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateEmptyState();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rv, container, false);

        bookmarkStore = new BookmarkStore(getActivity());

        stations = new ArrayList<>();
        emptyText = (TextView) view.findViewById(R.id.tv_load);
        progressBar = (ProgressBar) view.findViewById(R.id.prog);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_radio);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Loading before setAdapter means the adapter's first layout already has the bookmarked
        // rows.
        loadBookmarks();
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = inflater.inflate(R.layout.row_radio, parent, false);

                return new RadioViewHolder(row);
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                final RadioViewHolder radioHolder = (RadioViewHolder) holder;
                final RadioStation station = stations.get(position);
                radioHolder.title.setText(station.name);
                radioHolder.description.setText(station.frequency
                        + ((station.city.isEmpty() || station.frequency.isEmpty()) ? "" : " | ")
                        + station.city);
                // A logo load is started only for a non-empty image URL.
                if (!stations.get(position).imageUrl.isEmpty())
                    Picasso.with(getActivity()).load(station.imageUrl).into(radioHolder.logo);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The player's shared list is replaced with this list, so the row position
                        // is a valid AudioPlayerService.currentIndex for the service and the
                        // player screen. The station playing now is read before that.
                        int playing = AudioPlayerService.currentIndex;
                        // playingId stays null when currentIndex is outside the current playlist.
                        // In that case the equals check below fails, so the tap always sends PLAY.
                        String playingId = playing >= 0 && playing < MyApplication.playlist.size() ? MyApplication.playlist.get(playing).id : null;
                        // The shared playlist is replaced before the network check, so it holds
                        // this list even when the tap only shows the no-internet toast.
                        MyApplication.playlist.clear();
                        MyApplication.playlist.addAll(stations);
                        if (!AppUtils.isNetworkAvailable(getActivity())) {
                            AppUtils.showToast(getActivity(), getString(R.string.no_internet));
                        } else {

                            // PLAY is sent only when another station is tapped. Tapping the current
                            // station just opens the player.
                            AudioPlayerService.currentIndex = position;
                            if (!station.id.equals(playingId)) {

                                Intent intent = new Intent("com.fenberel.hamaraapp.radio.action.PLAY");
                                intent.setPackage(getActivity().getPackageName());
                                getActivity().startService(intent);
                            }
                            startActivity(new Intent(getActivity(), AudioPlayerActivity.class));
                        }
                    }
                });
                // The star reflects the stored bookmark state each time the row is bound.
                radioHolder.favorite.setImageResource(bookmarkStore.exists("bookmarks", station.id) ? R.drawable.star_on : R.drawable.star);
                radioHolder.favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bookmarkStore.exists("bookmarks", station.id)) {
                            // Removes the stored row by its "id". The station stays on screen
                            // until the next loadBookmarks.
                            bookmarkStore.delete("bookmarks", "id", station.id);
                            radioHolder.favorite.setImageResource(R.drawable.star);
                        } else {
                            // The stored row keeps the station's own JSON under "data", which
                            // loadBookmarks parses back. "id" is the key used by exists and
                            // delete.
                            HashMap<String, String> map = new HashMap<>();
                            map.put("id", station.id);
                            map.put("type", "Radio");
                            map.put("data", station.json);

                            // The column names come from a template object with the same three
                            // keys as map.
                            bookmarkStore.insert("bookmarks", new JSONObject(map), bookmarkStore.getColumns("{\"id\":\"\",\"type\":\"\",\"data\":\"\"}"));
                            radioHolder.favorite.setImageResource(R.drawable.star_on);
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return stations.size();
            }
        });

        // Assigned last, which is safe because nothing in onCreateView calls updateEmptyState.
        loadingLayout = (LinearLayout) view.findViewById(R.id.ll_loading);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisible()) {
            loadBookmarks();
            recyclerView.getAdapter().notifyDataSetChanged();
            updateEmptyState();
        }
    }

    /**
     * Looks up the title, description, logo and star views from row_radio once per row view.
     */
    class RadioViewHolder extends RecyclerView.ViewHolder {
        TextView title, description;
        ImageView logo, favorite;

        public RadioViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.radio_title);
            description = (TextView) itemView.findViewById(R.id.radio_desc);
            logo = (ImageView) itemView.findViewById(R.id.radio_logo);
            favorite = (ImageView) itemView.findViewById(R.id.fav);
        }
    }

}

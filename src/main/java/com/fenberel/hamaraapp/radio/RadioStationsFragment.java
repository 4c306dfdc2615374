/*
 * Lists radio stations from the JSON kept in PreferenceStore under "radio", then swaps in the
 * network result. onCreateView loads the cached rows and installs an inline adapter over the
 * stations field; onActivityCreated starts the CachedApiLoader request, whose onResult caches the
 * body, refills stations in place and notifies the adapter. A row tap copies the list into
 * MyApplication.playlist, sets AudioPlayerService.currentIndex, sends the PLAY action only when
 * the station differs from the one playing and opens AudioPlayerActivity. The star adds or removes
 * a bookmark row holding the station's JSON.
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
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.fenberel.hamaraapp.MyApplication;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.database.BookmarkStore;
import com.fenberel.hamaraapp.data.api.ApiCallback;
import com.fenberel.hamaraapp.data.api.CachedApiLoader;
import com.fenberel.hamaraapp.data.prefs.PreferenceStore;
import com.fenberel.hamaraapp.radio.services.AudioPlayerService;
import com.fenberel.hamaraapp.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Station list tab. Rows come from cached JSON under "radio" right away, then a network result
 * replaces them when it arrives.
 */
public class RadioStationsFragment extends Fragment implements ApiCallback {
    RecyclerView recyclerView;
    CachedApiLoader apiRequest;
    /**
     * Used here only as the cache of the raw station response.
     */
    PreferenceStore radioCache;
    /**
     * Backs the adapter. onCreateView gives it a new list each time the view is created, and
     * onResult clears and refills that same list before notifying.
     */
    List<RadioStation> stations;
    /**
     * Held so onResult can hide it once the network list has rows.
     */
    LinearLayout loadingLayout;
    BookmarkStore bookmarkStore;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has set up stations, radioCache and the adapter, all of which
        // onResult uses.
        apiRequest = new CachedApiLoader(getActivity(), this);
        // The response comes back through this fragment's onResult or onError, since the fragment
        // is passed as the callback above.
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "fms");
        apiRequest.load("http://tools.radio-api.example/", params);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rv, container, false);
        radioCache = new PreferenceStore(getActivity());
        bookmarkStore = new BookmarkStore(getActivity());
        // A fresh list per view, so rows from an earlier view of this fragment are not carried
        // over.
        stations = new ArrayList<>();
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_radio);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The cached list is shown before the request returns, so the loading view can be hidden
        // at once when it has rows.
        if (radioCache.hasKey("radio")) {
            // The cache holds the last response longer than two characters, so rows appear before
            // the request returns, even offline.
            stations.addAll(RadioStation.fromJsonString(radioCache.getString("radio")));
        }
        recyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // inflater is the parameter of onCreateView, usable here because it is final.
                View row = inflater.inflate(R.layout.row_radio, parent, false);
                return new RadioViewHolder(row);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                final RadioViewHolder radioHolder = (RadioViewHolder) holder;
                // position indexes stations directly, so stations may only change together with a
                // notify call, as onResult does.
                final RadioStation station = stations.get(position);
                radioHolder.title.setText(station.name);
                // Separator only when both parts are non-empty: "98.3" and "Delhi" give "98.3 |
                // Delhi", while an empty city gives just "98.3". Neither field may be null.
                radioHolder.description.setText(station.frequency + (!station.city.isEmpty() && !station.frequency.isEmpty() ? " | " : "") + station.city);
                // Picasso rejects an empty path, so stations without an image skip the request.
                if (!station.imageUrl.isEmpty()) {
                    Picasso.with(getActivity()).load(station.imageUrl).into(radioHolder.logo);
                }

                radioHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The whole list is copied into the shared playlist so the service can
                        // step through it by index for next and previous. The station playing
                        // now is read before that.
                        int playing = AudioPlayerService.currentIndex;
                        // For example, with currentIndex 2 and a three-station playlist, playingId
                        // is the id of the third entry; -1 or an index past the end gives null, so
                        // any tap then counts as a new station.
                        String playingId = playing >= 0 && playing < MyApplication.playlist.size() ? MyApplication.playlist.get(playing).id : null;
                        MyApplication.playlist.clear();
                        // Copied from the list on screen, so position in stations equals the index
                        // into the playlist.
                        MyApplication.playlist.addAll(stations);
                        AppUtils.trackEvent("Radio","Listen",station.name);
                        // Logs the old index beside the tapped position, before currentIndex is
                        // changed below.
                        AppUtils.log(AudioPlayerService.currentIndex + " = " + position);
                        // The shared playlist has already been replaced when this check returns
                        // early.
                        if (!AppUtils.isNetworkAvailable(getActivity())) {
                            AppUtils.showToast(getActivity(), getString(R.string.no_internet));
                            return;
                        }

                        // Only restart playback when a different station is chosen
                        AudioPlayerService.currentIndex = position;
                        // Ids are compared, not indexes, so the same station at a new position
                        // after a refresh keeps playing without a restart.
                        if (!station.id.equals(playingId)) {
                            Intent intent = new Intent("com.fenberel.hamaraapp.radio.action.PLAY");
                            // setPackage makes the intent explicit, which startService requires
                            // from Android 5.0 on.
                            intent.setPackage(getActivity().getPackageName());
                            // The service reads the station from the shared playlist at
                            // currentIndex, and both were set above, so this must come after them.
                            getActivity().startService(intent);
                        }

                        // The player screen opens even when the tapped station is already
                        // playing, without restarting the stream.
                        startActivity(new Intent(getActivity(), AudioPlayerActivity.class));
                    }
                });

                // Set on every bind because rows are recycled; a reused row would otherwise show
                // the previous station's star.
                radioHolder.favoriteButton.setImageResource(bookmarkStore.exists("bookmarks", station.id) ? R.drawable.star_on : R.drawable.star);

                radioHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The store is checked again at click time instead of relying on the icon.
                        if (bookmarkStore.exists("bookmarks", station.id)) {
                            AppUtils.trackEvent("Radio","Un Fav",station.name);
                            // Removes every bookmark row with this id, whatever its type.
                            bookmarkStore.delete("bookmarks","id",station.id);
                            radioHolder.favoriteButton.setImageResource(R.drawable.star);
                        } else {
                            AppUtils.trackEvent("Radio","Fav",station.name);
                            // new JSONObject(map) wraps the three entries, and insert reads id,
                            // type and data back from it with optString.
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("id",station.id);
                            map.put("type","Radio");
                            map.put("data",station.json);
                            // The template names the same three keys as the map.
                            bookmarkStore.insert("bookmarks",new JSONObject(map),bookmarkStore.getColumns("{\"id\":\"\",\"type\":\"\",\"data\":\"\"}"));
                            radioHolder.favoriteButton.setImageResource(R.drawable.star_on);
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                // Also read by the two loading checks, which hide the loading view once it is
                // above zero.
                return stations.size();
            }
        });
        loadingLayout = (LinearLayout) view.findViewById(R.id.ll_loading);
        // Loading stays visible when the cache gave no rows, until onResult brings some.
        if (recyclerView.getAdapter().getItemCount() > 0) {
            view.findViewById(R.id.ll_loading).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResult(String url, String json) {
        // Writes the whole response body to the log.
        AppUtils.log(json);
        // A null view means the view is gone, so the result is dropped.
        if (this.getView() != null) {
            // Responses of two characters or fewer, such as "[]", don't overwrite the cache, but
            // they still replace the shown list below.
            if (json.length() > 2) {
                // For example "[]" is two characters and is not saved, and an empty string is not
                // saved either; longer text is saved as it is, whether it parses or not.
                radioCache.saveString("radio", json);
            }

            stations.clear();
            stations.addAll(RadioStation.fromJsonString(json));
            // With no rows the loading view stays up; it is not shown again if an earlier list had
            // already hidden it.
            if (recyclerView.getAdapter().getItemCount() > 0) {
                loadingLayout.setVisibility(View.GONE);
            }
            // Needed because stations was changed in place; every visible row is bound again.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onError(String url, int statusCode, String error) {
        // getActivity() is null once detached; any failure while showing the message is swallowed.
        try {
            AppUtils.showToast(getActivity(), error);
        } catch (Exception ex) { }
    }

    /**
     * Holds the row's views so binding doesn't look them up again.
     */
    class RadioViewHolder extends RecyclerView.ViewHolder {
        TextView title, description;
        ImageView logo, favoriteButton;

        public RadioViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.radio_title);
            description = (TextView) itemView.findViewById(R.id.radio_desc);
            logo = (ImageView) itemView.findViewById(R.id.radio_logo);
            // fav is the star whose icon and click handler onBindViewHolder sets for each station.
            favoriteButton = (ImageView) itemView.findViewById(R.id.fav);
        }
    }
}

/*
 * Shows an event's e-card messages in a list and lets the user share one by tapping it. The event
 * id arrives through the arguments set by newInstance. onCreateView builds the list, the loader
 * and the views, and then onActivityCreated shows the empty state and starts the request. The
 * loader answers through onResult or onError, which refill the shared messages list that the
 * inline adapter reads and switch the loading layout according to the adapter's count.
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
import com.fenberel.hamaraapp.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessagesFragment extends Fragment implements ApiCallback {
    /**
     * The event id travels in the fragment arguments, which the framework keeps across
     * re-creation; onCreateView reads it back under the same "id" key.
     */
    public static MessagesFragment newInstance(String id) {
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    RecyclerView messageList;
    String eventsId;
    PreferenceStore prefs;
    TextView emptyText;
    List<EcardMessage> messages;
    CachedApiLoader apiClient;
    LinearLayout loadingLayout;
    int itemCount = 0;
    ProgressBar progressBar;

    /**
     * Reads the adapter's count, so the adapter must already be set by onCreateView. With rows,
     * the loading layout is hidden; with none, it is shown with "No data available" and the
     * spinner hidden.
     */
    private void updateEmptyState() {
        if (messageList.getAdapter().getItemCount() > 0) {
            loadingLayout.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
            emptyText.setText("No data available");
            progressBar.setVisibility(View.GONE);
        }
    }

    void loadMessages() {
        // The reply comes back asynchronously through onResult or onError, since this fragment is
        // passed to the loader as its callback.
        apiClient.load("http://api.example/", buildParams());
    }

    @Override
    public void onError(String requestTag, final int errorCode, final String errorMessage) {
        // getView() is null once the view is gone, so a late reply does not touch destroyed
        // widgets.
        if (getView() != null) {
            updateEmptyState();
            // Set after updateEmptyState so the error message replaces the empty-state text it
            // just wrote.
            emptyText.setText(errorMessage);
        }
    }

    @Override
    public void onResult(String requestTag, String result) {
        if (getView() != null) {

            try {
                // Cleared first so a repeated load replaces the rows instead of appending; the
                // adapter reads this same list object.
                messages.clear();
                messages.addAll(EcardMessage.parseMessages(result));

                if (messageList.getAdapter().getItemCount() > 0) {
                    loadingLayout.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                // If parsing throws, the list stays empty and the steps below show the empty-state
                // text.
                e.printStackTrace();
            }

            // Tells the RecyclerView to redraw from the list's new contents, whether or not
            // parsing succeeded.
            messageList.getAdapter().notifyDataSetChanged();

            if (getView() != null) {
                updateEmptyState();
            }
        }
    }

    /**
     * Needs eventsId, which onCreateView sets, so it must not run before the view is created.
     */
    public HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "messages");
        params.put("events_id", eventsId);

        return params;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is still empty here, so the empty-state text shows until the first reply
        // replaces it.
        updateEmptyState();
        loadMessages();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_rv, container, false);

        eventsId = getArguments().getString("id");
        prefs = new PreferenceStore(getActivity());
        messages = new ArrayList<>();
        apiClient = new CachedApiLoader(getActivity(), this);

        emptyText = (TextView) view.findViewById(R.id.tv_load);
        loadingLayout = (LinearLayout) view.findViewById(R.id.ll_loading);

        progressBar = (ProgressBar)view.findViewById(R.id.prog);

        // Starts hidden; updateEmptyState decides its visibility from the item count.
        loadingLayout.setVisibility(View.GONE);

        messageList = (RecyclerView)view.findViewById(R.id.rv_radio);
        messageList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter reads the fragment's messages list directly, so changing that list and
        // calling notifyDataSetChanged is all an update needs.
        messageList.setAdapter(new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return messages.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                MessageViewHolder viewHolder = ((MessageViewHolder)holder);
                viewHolder.description.setText(messages.get(position).description);
                // A fresh listener is set on each bind, so a recycled row shares the message it
                // currently shows, found by the position captured here.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(AppUtils.createShareIntent("Share message", messages.get(position).description));
                    }
                });
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row  = inflater.inflate(R.layout.row_messages,parent,false);
                return new MessageViewHolder(row);
            }
        });

        return view;
    }
}

/*
 * Shows two lists: e-card files saved on the device and event categories from the server, plus a
 * card that toggles a bottom sheet. onCreateView builds the views, both lists and the category
 * adapter. onActivityCreated then wires the toggle, fills the local list and requests events,
 * whose answer reaches onResult or onError. onResult keeps only events marked as having e-cards,
 * sorts them by date and refreshes the category list. Tapping a category opens EcardsTabActivity,
 * and tapping a saved card opens a share dialog for that file.
 */
package com.fenberel.hamaraapp.ecard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.api.ApiCallback;
import com.fenberel.hamaraapp.data.api.CachedApiLoader;
import com.fenberel.hamaraapp.data.prefs.PreferenceStore;
import com.fenberel.hamaraapp.events.EventItem;
import com.fenberel.hamaraapp.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class EcardsFragment extends Fragment implements ApiCallback {

    RecyclerView categoryList, ecardList;
    BottomSheetBehavior bottomSheet;
    LinearLayout loadingLayout;
    TextView emptyText;
    ProgressBar progressBar;
    /**
     * allEvents holds every parsed event. categories is the subset whose hasEcards is "1", sorted
     * by date, and it backs the category adapter.
     */
    List<EventItem> allEvents, categories;
    CachedApiLoader apiClient;
    PreferenceStore session;

    private CardView bottomSheetCard;

    /**
     * Lists the plain files in AppUtils.ECARDS_DIR, where EcardsAdapter saves shared cards, and
     * shows them in ecardList. If the folder does not exist or cannot be listed, ecardList is left
     * as it was.
     */
    private void loadLocalEcards() {
        final ArrayList<File> localEcards = new ArrayList<>();
        File path = new File(AppUtils.ECARDS_DIR);
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) return;
            // newest names first
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return f2.getName().compareTo(f1.getName());
                }
            });

            for (File file : files) {
                AppUtils.log( file.getAbsolutePath());
                if (!file.isDirectory())
                    localEcards.add(file);
            }


            ecardList.setLayoutManager(new LinearLayoutManager(getActivity()));
            // The adapter holds this snapshot of files, so cards saved later appear only when this
            // method runs again.
            ecardList.setAdapter(new RecyclerView.Adapter() {
                @Override
                public int getItemCount() {
                    return localEcards.size();
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                    EcardImageViewHolder cardHolder = (EcardImageViewHolder) holder;
                    cardHolder.image.setImageURI(Uri.fromFile(localEcards.get(position)));
                    cardHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // position is captured at bind time and indexes the snapshot list.
                            showShareDialog(localEcards.get(position));
                        }
                    });

                }



                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = getActivity().getLayoutInflater().inflate(R.layout.grid_ecards, parent, false);
                    return new EcardImageViewHolder(view);
                }
            });
        }

    }

    private void showShareDialog(final File file) {
        AppUtils.log("Show alert");
        View alert = getActivity().getLayoutInflater().inflate(R.layout.alert_share_image, null);
        final ImageView shareBtn = (ImageView) alert.findViewById(R.id.share);
        final ImageView image = (ImageView) alert.findViewById(R.id.image);
        try {
            image.setImageURI(Uri.fromFile(file));
        } catch (Exception e) {
            e.printStackTrace();
        }


        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!file.isDirectory()) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    shareIntent.setType("image/*");
                    startActivity(Intent.createChooser(shareIntent, "Share Image"));
                }
            }
        });
        // Asks the media scanner to index the file each time the dialog opens, so that it can
        // appear in gallery apps.
        getActivity().sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        new AlertDialog.Builder(getActivity())
                .setView(alert)
                .setNegativeButton("Cancel", null).show();

    }

    @Override
    public void onError(String url, int code, String error) {
        // The loading area shows the error in place of the spinner.
        emptyText.setText(error);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Both lists are cleared and rebuilt from the full response, so a repeated answer does not
     * duplicate categories.
     */
    @Override
    public void onResult(String url, String response) {
        AppUtils.log("Result = " + response);
        allEvents.clear();
        categories.clear();
        allEvents.addAll(EventItem.fromJsonString(response));
        for (int i = 0; i < allEvents.size(); i++) {
            // equals is called on hasEcards, so only the exact string "1" counts.
            if (allEvents.get(i).hasEcards.equals("1"))
                categories.add(allEvents.get(i));

        }
        Collections.sort(categories, new Comparator<EventItem>() {
            public int compare(EventItem f1, EventItem f2) {
                // Dates are compared as strings in ascending order, which matches time order only
                // for a format that sorts as text.
                return f1.date.compareTo(f2.date);
            }
        });
        categoryList.getAdapter().notifyDataSetChanged();
        // The adapter count is categories.size(), so when no event has e-cards, the empty text
        // shows and the spinner hides.
        if (categoryList.getAdapter().getItemCount() > 0)
            loadingLayout.setVisibility(View.GONE);
        else {
            loadingLayout.setVisibility(View.VISIBLE);
            emptyText.setText("No data available.");
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tapping the card expands the sheet from any state other than expanded, and collapses it
        // when it is expanded.
        bottomSheetCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        loadLocalEcards();
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "events");
        // Set before the request, whose answer (or error) may come at once.
        emptyText.setText("Loading...");
        apiClient.load("http://service.example/", params);
        // categories starts empty in onCreateView, so this hides the loading area only when the
        // loader has already delivered a result inside load.
        if (categoryList.getAdapter().getItemCount() > 0)
            loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ecards, container, false);
        // All views and both lists are created here, before onActivityCreated and the loader
        // callbacks use them.
        emptyText = root.findViewById(R.id.tv_load);
        loadingLayout = root.findViewById(R.id.ll_loading);
        ecardList = root.findViewById(R.id.rv_myecards);
        allEvents = new ArrayList<>();
        bottomSheetCard = root.findViewById(R.id.botton_sheet);
        bottomSheet = BottomSheetBehavior.from(bottomSheetCard);
        categories = new ArrayList<>();
        progressBar = root.findViewById(R.id.prog);
        apiClient = new CachedApiLoader(getActivity(), this);
        session = new PreferenceStore(getActivity());

        categoryList = root.findViewById(R.id.rv_radio);
        categoryList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The category adapter reads the categories field on every call, so onResult only needs to
        // refill that list and notify.
        categoryList.setAdapter(new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return categories.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
                categoryHolder.title.setText(categories.get(position).title);
                if (!TextUtils.isEmpty(categories.get(position).imageUrl))
                    Picasso.with(getActivity()).load(categories.get(position).imageUrl).into(categoryHolder.image);
                categoryHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.trackEvent("Ecards Category", "Click", categories.get(position).title);
                        // Passes the event id as "id" and its title as "event".
                        startActivity(new Intent(getActivity(), EcardsTabActivity.class)
                                .putExtra("id", categories.get(position).id).putExtra("event", categories.get(position).title));
                    }
                });
            }



            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Uses the inflater passed to onCreateView, kept for creating rows later.
                View view = inflater.inflate(R.layout.row_videos_category, parent, false);
                return new CategoryViewHolder(view);
            }
        });

        return root;
    }

    class EcardImageViewHolder extends RecyclerView.ViewHolder{
        ImageView image;

        public EcardImageViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.ecard_image);
        }
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            image = itemView.findViewById(R.id.image);

        }
    }
}

/*
 * Lists the video categories and opens VideoActivity for the one tapped. onCreateView builds the
 * views, a CachedApiLoader and an inline adapter over the categories list. onActivityCreated sends
 * the single category request, and onResult replaces the whole list and switches between the list
 * and the empty-state message. The adapter reads categories on every bind, so the list must only
 * change together with notifyDataSetChanged.
 */
package com.fenberel.hamaraapp.video;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.fenberel.hamaraapp.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoGridFragment extends Fragment
        implements ApiCallback {

    /**
     * Shared by the inline adapter and onResult. It is created in onCreateView, which must run
     * before any result arrives.
     */
    List<Category> categories;

    RecyclerView recyclerView;

    CachedApiLoader loader;

    TextView messageView;

    ProgressBar progressBar;

    LinearLayout loadingLayout;

    PreferenceStore store;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_rv, parent, false);

        messageView = (TextView) rootView.findViewById(R.id.tv_load);

        loadingLayout = (LinearLayout) rootView.findViewById(R.id.ll_loading);

        categories = new ArrayList<>();

        progressBar = (ProgressBar) rootView.findViewById(R.id.prog);

        loader = new CachedApiLoader(getActivity(), this);

        store = new PreferenceStore(getActivity());


        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_radio);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The anonymous adapter reads categories directly, so its count follows the list with no
        // copy.
        recyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return categories.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

                CategoryViewHolder viewHolder = (CategoryViewHolder) holder;

                final Category category = categories.get(position);

                viewHolder.titleView.setText(category.name);

                // Category images go through AppUtils.getImageUrl with "400" before Picasso loads
                // them, and the ind_flag drawable shows while loading.
                if (!TextUtils.isEmpty(category.imageUrl)) {
                    Picasso.with(getActivity()).load(AppUtils.getImageUrl(category.imageUrl, "400")).placeholder(R.drawable.ind_flag).into(viewHolder.imageView);
                } else {
                    // No address: a recycled row drops the previous category's image.
                    Picasso.with(getActivity()).load((String) null).placeholder(R.drawable.ind_flag).into(viewHolder.imageView);
                }

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        AppUtils.trackEvent("Video category", "Browse", category.name);

                        // The "category" and "category_id" extras are the ones VideoActivity reads
                        // for its title and for its cat_id request parameter.
                        startActivity(new Intent(getActivity(), VideoActivity.class).putExtra("category", category.name).putExtra("category_id", category.categoryId));
                    }
                });

            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                // Uses the LayoutInflater given to onCreateView, which the adapter can capture
                // because it is declared final.
                View rootView = inflater.inflate(R.layout.row_videos_category, parent, false);

                return new CategoryViewHolder(rootView);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        HashMap<String, String> params = new HashMap<>();
        params.put("action", "video_categories");
        // One request with action video_categories and no paging, since onResult replaces the
        // whole list.
        loader.load("http://api.videos.example/", params);

        messageView.setText("Loading...");

        // Hides the loading layout only if categories already exist at this point; otherwise
        // onResult decides.
        if (recyclerView.getAdapter().getItemCount() > 0) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResult(String tag, String result) {

        AppUtils.log("Result = " + result);

        // Clearing first means a repeated response replaces the rows rather than duplicating them.
        // A response that fails to parse yields an empty list and the "No data available."
        // message.
        categories.clear();
        categories.addAll(Category.parseList(result));

        recyclerView.getAdapter().notifyDataSetChanged();

        if (recyclerView.getAdapter().getItemCount() == 0) {
            // The loading layout is shown again to hold the message, with its spinner hidden.
            loadingLayout.setVisibility(View.VISIBLE);
            messageView.setText("No data available.");
            progressBar.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onError(String tag, int errCode, String message) {

    }

    /**
     * Not static, so each holder keeps a reference to this fragment; it caches the title and image
     * views of a category row.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView imageView;

        public CategoryViewHolder(View itemView) {

            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title);

            imageView = (ImageView) itemView.findViewById(R.id.image);
        }
    }
}

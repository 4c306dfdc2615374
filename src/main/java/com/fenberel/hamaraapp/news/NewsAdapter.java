/*
 * Binds NewsItem rows into a RecyclerView and adds one loader row after them until markEndReached
 * is called. The constructor installs a scroll listener that calls the load-more callback once the
 * last visible position comes within five of the item count. The loadingMore flag blocks repeat
 * calls until the owner calls onLoadMoreFinished. Tapping a row opens the article in
 * WebViewActivity. The star toggles a BookmarkStore row holding the item's raw JSON, which
 * NewsListFragment reads back.
 */
package com.fenberel.hamaraapp.news;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.database.BookmarkStore;
import com.fenberel.hamaraapp.utils.AppUtils;
import com.fenberel.hamaraapp.utils.Callback;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Every row before newsItems.size() is an item; the single row at that index is the loader.
     */
    private final int ITEM_VIEW_TYPE = 0, LOADER_VIEW_TYPE = 1;
    /**
     * endReached removes the loader row. loadingMore stays true from a load-more trigger until
     * onLoadMoreFinished.
     */
    private boolean endReached, loadingMore;
    private Callback loadMoreListener;
    /**
     * itemCount and lastVisiblePosition are recomputed on every scroll. visibleThreshold is how
     * many rows from the end a load is triggered.
     */
    private int itemCount, visibleThreshold = 5;
    private int lastVisiblePosition;


    private LayoutInflater inflater;
    /**
     * The owner's own list is kept here, so the owner adds items and then calls
     * notifyDataSetChanged.
     */
    private List<NewsItem> newsItems;
    private Context context;
    private BookmarkStore bookmarkStore;

    public NewsAdapter(Context context, List<NewsItem> newsItems, RecyclerView recyclerView) {

        inflater = LayoutInflater.from(context);

        this.context = context;
        this.newsItems = newsItems;

        bookmarkStore = new BookmarkStore(context);

        // Depends on the RecyclerView already having a LinearLayoutManager; both callers set one
        // before building the adapter.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        //Handles the load more scroll listener
        recyclerView
                .addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView,
                                           int dx, int dy) {

                        super.onScrolled(recyclerView, dx, dy);
                        if (loadMoreListener != null) {
                            itemCount = layoutManager.getItemCount();
                            lastVisiblePosition = layoutManager
                                    .findLastVisibleItemPosition();

                            // Example: 10 items plus the loader row make a count of 11. A load
                            // fires once the last visible position reaches 6, since 11 <= 6 + 5.
                            if (!loadingMore
                                    && (itemCount <= (lastVisiblePosition + visibleThreshold))) {
                                loadingMore = true;
                                loadMoreListener.onDone();

                            }
                        }
                    }
                });
    }

    /**
     * Resets the loading flag once a page has been loaded.
     */
    public void onLoadMoreFinished() {
        loadingMore = false;
    }

    /**
     * Sets the listener notified when more items should be loaded.
     */
    public void setOnLoadMoreListener(Callback loadMoreListener) {
        this.loadMoreListener = loadMoreListener;

    }

    /**
     * Nothing resets this, so the loader row stays gone for the adapter's lifetime.
     */
    public void markEndReached() {
        endReached = true;
    }

    @Override
    public int getItemCount() {
        // Adds one row for the loader until the end is reached, so 20 items give 21 rows.
        return newsItems.size() + (endReached ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        return (newsItems.size() == position) ? LOADER_VIEW_TYPE
                : ITEM_VIEW_TYPE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only item rows are bound; the loader row needs no data.
        if (holder instanceof NewsViewHolder) {

            final NewsViewHolder viewHolder = (NewsViewHolder) holder;

            final NewsItem newsItem = newsItems.get(position);

            viewHolder.title.setText(Html.fromHtml(newsItem.title));

            // Descriptions over 100 characters are cut to their first 99 plus an ellipsis, so a
            // 150-character text shows as 102 characters.
            viewHolder.description.setText(Html.fromHtml((newsItem.description.length() > 100) ? newsItem.description.substring(0, 99) + "..." : newsItem.description));

            viewHolder.author.setText(newsItem.siteName);

            Picasso.with(context).load(AppUtils.getLogoUrl(newsItem.source)).into(viewHolder.logo);

            // An item with no image skips loading, and the view is hidden further down, so a
            // recycled row hides the previous picture.
            if (!newsItem.image.isEmpty()) {
                Picasso.with(context).load(AppUtils.getImageUrl(newsItem.image, "200")).placeholder(R.drawable.ind_flag).into(viewHolder.image);
            }

            viewHolder.date.setText(AppUtils.formatDate(newsItem.date));

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AppUtils.isNetworkAvailable(context)) {
                        // These extras match what WebViewActivity reads when it isn't opened from
                        // a link.
                        context.startActivity(new Intent(context, WebViewActivity.class)
                                .putExtra("source", newsItems.get(position).source)
                                .putExtra("title", newsItems.get(position).title)
                                .putExtra("link", newsItems.get(position).link));
                    } else {
                        AppUtils.showToast(context, "No internet connection.");
                    }
                }
            });

            viewHolder.image.setVisibility(newsItem.image.isEmpty() ? View.GONE : View.VISIBLE);

            // The star is set from the store on each bind, because rows are recycled.
            viewHolder.bookmarkButton.setImageResource(bookmarkStore.exists("bookmarks", newsItem.newsId) ? R.drawable.star_on : R.drawable.star);

            viewHolder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The toggle checks the store again at click time rather than trusting the
                    // icon. The inserted row keeps rawJson under data so the bookmark list can
                    // rebuild the item.
                    if (bookmarkStore.exists("bookmarks", newsItem.newsId)) {
                        bookmarkStore.delete("bookmarks", "id", newsItem.newsId);
                        viewHolder.bookmarkButton.setImageResource(R.drawable.star);
                    } else {
                        HashMap<String, String> item = new HashMap<>();
                        item.put("id", newsItem.newsId);
                        item.put("type", "News");
                        item.put("data", newsItem.rawJson);

                        bookmarkStore.insert("bookmarks", new JSONObject(item), bookmarkStore.getColumns("{\"id\":\"\",\"type\":\"\",\"data\":\"\"}"));

                        viewHolder.bookmarkButton.setImageResource(R.drawable.star_on);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder = null;

        // getItemViewType produces only these two types, so a holder is always created.
        if (viewType == ITEM_VIEW_TYPE) {
            view = inflater.inflate(R.layout.row_news, parent, false);
            viewHolder = new NewsViewHolder(view);
        } else if (viewType == LOADER_VIEW_TYPE) {
            view = inflater.inflate(R.layout.item_load_more, parent, false);
            viewHolder = new LoadMoreViewHolder(view);
        }

        return viewHolder;
    }

    public static class NewsViewHolder extends RecyclerView.ViewHolder {

        TextView title, description, date, author;

        ImageView logo, image, bookmarkButton;

        public NewsViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            date = (TextView) itemView.findViewById(R.id.date);
            logo = (ImageView) itemView.findViewById(R.id.logo);
            author = (TextView) itemView.findViewById(R.id.author);
            image = (ImageView) itemView.findViewById(R.id.image);
            bookmarkButton = (ImageView) itemView.findViewById(R.id.fab);
        }
    }

    public static class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadMoreViewHolder(View view) {
            super(view);

            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }
}

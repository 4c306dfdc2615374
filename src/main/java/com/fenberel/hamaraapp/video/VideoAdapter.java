/*
 * Feeds a RecyclerView with video rows plus a trailing load-more footer, and triggers paging as
 * the user scrolls. The owner passes in the list it fills and sets a load-more callback. After
 * each response the owner calls resetLoading, optionally setNoMoreItems, then
 * notifyDataSetChanged; the scroll listener, isLoading and noMoreItems tie these steps together.
 * Each row also toggles a bookmark in BookmarkStore's "bookmarks" table with type "Videos", which
 * VideoListFragment reads back.
 */
package com.fenberel.hamaraapp.video;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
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

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;

    /**
     * Shared with the owning screen, which adds and clears entries directly; the adapter keeps the
     * reference and never copies the list.
     */
    private List<Video> videos;

    private Context context;

    private BookmarkStore bookmarkStore;

    private Callback loadMoreListener;
    /**
     * Once set it stays set, because nothing in this class clears it, so the footer is gone for
     * the adapter's lifetime.
     */
    private boolean noMoreItems;

    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * True from the moment the load-more callback fires until the owner calls resetLoading. This
     * stops repeated scroll events from requesting the same page twice.
     */
    private boolean isLoading;
    private int visibleThreshold = 5;
    private int lastVisiblePosition, totalItems;

    public static class VideoViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail, bookmarkButton;

        TextView titleView, descriptionView, dateView, channelView;

        public VideoViewHolder(View itemView) {

            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.image);
            titleView = (TextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            dateView = (TextView) itemView.findViewById(R.id.date);
            channelView = (TextView) itemView.findViewById(R.id.channel);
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

    public void resetLoading() {
        isLoading = false;
    }

    public void setOnLoadMoreListener(Callback loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setNoMoreItems() {
        this.noMoreItems = true;
    }

    public VideoAdapter(Context context, List<Video> videos, RecyclerView recyclerView) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.videos = videos;

        bookmarkStore = new BookmarkStore(context);

        // The RecyclerView must already hold a LinearLayoutManager when the adapter is built; both
        // the cast and the captured reference depend on it.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx,
                                   int dy) {

                super.onScrolled(recyclerView, dx, dy);

                if (loadMoreListener != null) {

                    // Example: 10 videos plus the footer give totalItems 11. Once row 6 is the
                    // last visible, 6 + 5 = 11 meets the threshold and exactly one request fires.
                    totalItems = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                    // request the next page once the end of the list comes within the threshold
                    if (!isLoading
                            && totalItems <= (lastVisiblePosition
                            + visibleThreshold)) {

                        isLoading = true;
                        loadMoreListener.onDone();
                    }
                }

            }

        });

    }

    @Override
    public int getItemCount() {

        // one extra row for the load-more footer until there are no more items
        return videos.size() + (noMoreItems ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {

        // The only position equal to videos.size() is the footer, which exists only while
        // noMoreItems is false.
        return videos.size() == position ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof VideoViewHolder) {

            final VideoViewHolder viewHolder = (VideoViewHolder) holder;

            final Video video = videos.get(position);


            // The name goes through Html.fromHtml, so markup or entities in it are rendered rather
            // than shown literally.
            viewHolder.titleView.setText(Html.fromHtml(video.name));
            viewHolder.descriptionView.setText(video.category);
            viewHolder.channelView.setText(video.channel);

            if (!video.youtubeId.isEmpty()) {
                Picasso.with(context).load(AppUtils.getYoutubeThumbnail(video.youtubeId, ""))
                        .placeholder(R.drawable.ind_flag)
                        .into(viewHolder.thumbnail);
            }

            viewHolder.dateView.setText(AppUtils.getRelativeTime(video.publishedDate, DateUtils.DAY_IN_MILLIS));

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Video is Serializable, which lets it travel as the "video" extra that
                    // VideoDetailActivity reads.
                    context.startActivity(new Intent(context, VideoDetailActivity.class).putExtra("video", videos.get(position)));
                }
            });


            // The star reflects the stored state every time the row is bound, since a recycled
            // view may still show another video's star.
            viewHolder.bookmarkButton.setImageResource(bookmarkStore.exists("bookmarks", video.videoId) ? R.drawable.star_on : R.drawable.star);

            viewHolder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Toggle: an existing bookmark with this videoId is deleted. Otherwise a row
                    // is inserted with id, type "Videos" and the video's full JSON as data, with
                    // the column list built from a template holding the same three keys.
                    if (bookmarkStore.exists("bookmarks", video.videoId)) {
                        bookmarkStore.delete("bookmarks", "id", video.videoId);
                        viewHolder.bookmarkButton.setImageResource(R.drawable.star);
                    } else {

                        HashMap<String, String> bookmark = new HashMap<>();
                        bookmark.put("id", video.videoId);
                        bookmark.put("type", "Videos");
                        bookmark.put("data", video.json);

                        bookmarkStore.insert("bookmarks", new JSONObject(bookmark), bookmarkStore.getColumns("{\"id\":\"\",\"type\":\"\",\"data\":\"\"}"));
                        viewHolder.bookmarkButton.setImageResource(R.drawable.star_on);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only the two view types produced by getItemViewType arrive here; any other value would
        // return null.
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == VIEW_TYPE_ITEM) {
            View view = inflater.inflate(R.layout.row_videos, parent, false);
            viewHolder = new VideoViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = inflater.inflate(R.layout.item_load_more, parent, false);
            viewHolder = new LoadMoreViewHolder(view);
        }

        return viewHolder;
    }
}

/*
 * Adapts a list of Ecard objects to a RecyclerView of image rows plus an optional trailing loading
 * row. The list is held by reference, so the owner edits it and then calls notifyDataSetChanged.
 * markReachedEnd drops the loading row. A scroll listener sets isLoading and calls
 * loadMoreListener when the last visible row nears the end, until resetLoading clears the flag.
 * Tapping a card opens EcardsActivity for a logged-in session, or otherwise a share dialog plus a
 * login snackbar; sharing first saves the shown bitmap as a JPEG file.
 */
package com.fenberel.hamaraapp.ecard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.prefs.PreferenceStore;
import com.fenberel.hamaraapp.utils.AppUtils;
import com.fenberel.hamaraapp.utils.Callback;
import com.fenberel.hamaraapp.home.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class EcardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private final int viewTypeItem = 0;
    private final int viewTypeLoading = 1;
    /**
     * Both are refreshed on each scroll event and are used only for the load-more check.
     */
    private int lastVisibleItem, totalItemCount;
    private boolean isLoading;
    /**
     * The number of rows left below the last visible one at which loading more starts.
     */
    private int visibleThreshold = 5;
    private Callback loadMoreListener;
    private List<Ecard> ecards;
    /**
     * While this is false, getItemCount adds one row for the loading spinner; this class never
     * sets it back to false.
     */
    private boolean reachedEnd;
    private PreferenceStore session;

    /**
     * The RecyclerView must already have a LinearLayoutManager, since it is read and cast here and
     * then used by the scroll listener.
     */
    public EcardsAdapter(Context context, List<Ecard> eCards, RecyclerView recyclerView) {
        this.context = context;
        this.ecards = eCards;
        this.session = new PreferenceStore(context);
        this.inflater = LayoutInflater.from(context);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (loadMoreListener != null) {
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // Example: with 20 items and the last visible position at 15, 20 <= 15 + 5
                    // fires once, and isLoading then blocks further calls until resetLoading.
                    if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {

                        loadMoreListener.onDone();
                        isLoading = true;
                    }
                }
            }
        });
    }

    /**
     * Picasso fills the dialog image in the background. A tap on share before it has loaded finds
     * no bitmap, gets a null Uri and does nothing.
     */
    private void showShareDialog(String url) {
        View alert = inflater.inflate(R.layout.alert_share_image, null);
        final ImageView shareBtn = (ImageView) alert.findViewById(R.id.share);
        final ImageView image = (ImageView) alert.findViewById(R.id.image);
        try {
            Picasso.with(context).load(url).into(image);
        } catch (Exception e) {
            e.printStackTrace();
        }


        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = saveImageAndGetUri(image);

                if (uri != null) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType("image/*");
                    context.startActivity(Intent.createChooser(shareIntent, "Share Image"));
                }

            }
        });
        new AlertDialog.Builder(context)
                .setView(alert)

                .setPositiveButton("Login To Customize", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        context.startActivity(new Intent(context, LoginActivity.class));

                    }
                })
                .setNegativeButton("Cancel", null).show();

    }

    /**
     * Writes the image's bitmap as a JPEG at quality 90 into AppUtils.ECARDS_DIR, named by the
     * current time in milliseconds, and creates the folder if needed. EcardsFragment lists these
     * files. Returns null when the drawable is not a BitmapDrawable or the write throws an
     * IOException.
     */
    public Uri saveImageAndGetUri(ImageView image) {
        Uri uri = null;
        if (image.getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();

            FileOutputStream out = null;
            try {
                File newFile = new File(AppUtils.ECARDS_DIR, System.currentTimeMillis() + ".jpg");
                newFile.getParentFile().mkdirs();
                out = new FileOutputStream(newFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);


                out.close();
                uri = Uri.fromFile(newFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return uri;
    }

    public void resetLoading() {
        this.isLoading = false;
    }

    public void markReachedEnd() {
        reachedEnd = true;
    }

    @Override
    public int getItemCount() {
        // Example: 3 cards give 4 rows before the end mark and 3 rows after it.
        return ecards.size() + (reachedEnd ? 0 : 1);
    }


    @Override
    public int getItemViewType(int position) {
        // The position just past the last card is the loading row; with 3 cards, position 3 gets
        // viewTypeLoading.
        if(ecards.size() == position) {
            return viewTypeLoading;
        } else {
            return viewTypeItem;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Loading rows need no binding, so only card rows are handled here.
        if (viewHolder instanceof EcardViewHolder) {
            final EcardViewHolder holder = (EcardViewHolder) viewHolder;
            // The position is fixed at bind time. The click handler reads the card at this index
            // when tapped.
            // optString yields "" for a missing "image" key, so this skips cards without one. Their
            // recycled row is cleared instead.
            if(!TextUtils.isEmpty(ecards.get(position).image))
            Picasso.with(context).load(ecards.get(position).image).into(holder.image);
            else Picasso.with(context).load((String) null).into(holder.image);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.trackEvent("Ecard", "Click", ecards.get(position).name);
                    // A logged-in session gets the customize screen with the card's name and image
                    // URL. Other sessions get the share dialog and a login prompt.
                    if(session.isLoggedIn()) {
                        context.startActivity(new Intent(context, EcardsActivity.class)
                                .putExtra("name", ecards.get(position).name)

                                .putExtra("image", ecards.get(position).image));
                    } else {
                        showShareDialog(ecards.get(position).image);
                        // LENGTH_INDEFINITE keeps the snackbar up until it is dismissed or its
                        // LOGIN action is tapped.
                        Snackbar snackbar = Snackbar
                                .make(holder.itemView, "Login To Customize", Snackbar.LENGTH_INDEFINITE)
                                .setAction("LOGIN", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        context.startActivity(new Intent(context, LoginActivity.class));
                                    }
                                });
                        snackbar.show();
                    }

                }
            });

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Only the two view types returned by getItemViewType reach here.
        if (viewType == viewTypeItem) {
            View view = inflater.inflate(R.layout.grid_ecards, viewGroup, false);
            holder = new EcardViewHolder(view);
        } else if (viewType == viewTypeLoading) {
            View view = inflater.inflate(R.layout.item_load_more, viewGroup, false);
            holder = new LoadMoreViewHolder(view);
        }
        return holder;
    }

    public static class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public LoadMoreViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    class EcardViewHolder extends RecyclerView.ViewHolder {
        ImageView image;


        public EcardViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.ecard_image);

        }
    }

}

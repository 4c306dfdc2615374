/*
 * Lists stored notifications and lets the user read, open, clear or mark them. onCreateView
 * creates the BookmarkStore and binds the views, and onActivityCreated then parses the stored JSON
 * into the shared notifications list and attaches an inline adapter that reads that list directly.
 * Rows show a shortened message that can be expanded, and a tap marks the row read in both the
 * database and memory, then opens its link. The clear and mark-all buttons first change the
 * database, then rebuild or empty the list, notify the adapter, refresh the empty state and ask
 * the activity to rebuild its menu.
 */
package com.fenberel.hamaraapp.home;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.database.BookmarkStore;
import com.fenberel.hamaraapp.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class NotificationFragment extends Fragment {
    RecyclerView recyclerView;
    TextView emptyText;
    ProgressBar progressBar;
    LinearLayout loadingLayout, clearButton, markReadButton;
    List<NotificationItem> notifications;
    BookmarkStore database;

    /**
     * Reads the count from the adapter, so it must run after the adapter is set and after each
     * change to the list. With zero rows, the loading layout shows the empty text with its spinner
     * hidden.
     */
    private void updateEmptyState() {
        if (recyclerView.getAdapter().getItemCount() == 0) {
            emptyText.setText("No Notifications yet.");
            loadingLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be filled before the adapter is attached, since getItemCount reads this list.
        notifications = new ArrayList<>();
        notifications.addAll(NotificationItem.parseList(database.getNotifications()));

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(
                new RecyclerView.Adapter() {
                    @Override
                    public int getItemCount() {
                        return notifications.size();
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                        final NotificationViewHolder viewHolder = (NotificationViewHolder) holder;

                        viewHolder.title.setText(notifications.get(position).title);
                        final String message = notifications.get(position).message;
                        // A message longer than 50 characters shows its first 49 followed by "...
                        // (more)"; a 60-character message is cut to 49, while one of exactly 50 is
                        // shown whole.
                        viewHolder.message.setText(message.length()>50?message.substring(0,49)+"... (more)":message);
                        // Each row starts collapsed, also when its view is recycled. The toggle
                        // shows only when the message is cut.
                        viewHolder.expanded = false;
                        viewHolder.more.setImageResource(R.drawable.down);
                        if (message.length() <= 50) {
                            viewHolder.more.setVisibility(View.GONE);
                        } else {
                            viewHolder.more.setVisibility(View.VISIBLE);
                        }
                        // A new listener is set on each bind, so a recycled view toggles the
                        // message of the row it now shows.
                        viewHolder.more.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (viewHolder.expanded) {
                                    viewHolder.message.setText(message.length()>50?message.substring(0,49)+"... (more)":message);
                                    viewHolder.expanded = false;
                                    viewHolder.more.setImageResource(R.drawable.down);
                                } else {
                                    viewHolder.message.setText(message);
                                    viewHolder.expanded = true;
                                    viewHolder.more.setImageResource(R.drawable.up);
                                }
                            }
                        });

                        // When formatDate throws on a date it cannot handle, the raw stored string
                        // is shown instead.
                        try {
                            viewHolder.date.setText(AppUtils.formatDate(notifications.get(position).date));
                        } catch (Exception e) {
                            viewHolder.date.setText(notifications.get(position).date);
                        }
                        AppUtils.log("Date = " + notifications.get(position).date);

                        // A flag of "1" means read, and read rows are dimmed to 0.7 opacity.
                        viewHolder.itemView.setAlpha(notifications.get(position).flag.equals("1")?0.7f:1f);
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The row is dimmed and saved as read before the link is opened,
                                // so it stays read even when opening fails.
                                viewHolder.itemView.setAlpha(0.7f);
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("flag", "1");
                                // Rows are matched by title, escaped with sqlEscapeString so
                                // quotes in a title keep the WHERE clause intact. Every row
                                // sharing that title is marked read, and so is this in-memory item.
                                notifications.get(position).flag = "1";
                                database.update("notification", "alert_title=" + DatabaseUtils.sqlEscapeString(notifications.get(position).title), contentValues);

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                try {
                                    // The link comes from the item's "data" field; a parse failure
                                    // or a missing handler activity is caught and only printed.
                                    intent.setData(Uri.parse(notifications.get(position).link));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        View view = getActivity().getLayoutInflater().inflate(R.layout.row_notification, parent, false);
                        return new NotificationViewHolder(view);
                    }
                }
        );
        updateEmptyState();

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Clear Notifications")
                        .setMessage("Are you sure?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The table is emptied first and the list after it, so the adapter
                                // and the empty-state check both see zero rows.
                                database.clearTable("notification");
                                notifications.clear();
                                recyclerView.getAdapter().notifyDataSetChanged();
                                updateEmptyState();
                                // Lets the host activity rebuild its options menu now that the
                                // stored notifications have changed.
                                getActivity().invalidateOptionsMenu();
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        });

        markReadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.log("Mark as read clicked");
                // Reloads from the database instead of editing flags in memory, so every row's
                // alpha matches the stored flag.
                database.markAllAsRead();
                notifications.clear();
                notifications.addAll(NotificationItem.parseList(database.getNotifications()));
                recyclerView.getAdapter().notifyDataSetChanged();
                updateEmptyState();
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        // Created here because onActivityCreated, which runs later, reads notifications through
        // it.
        database = new BookmarkStore(getActivity());
        clearButton = (LinearLayout) view.findViewById(R.id.clear);
        markReadButton = (LinearLayout) view.findViewById(R.id.mark);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_radio);
        emptyText = (TextView) view.findViewById(R.id.tv_load);
        progressBar = (ProgressBar) view.findViewById(R.id.prog);
        loadingLayout = (LinearLayout) view.findViewById(R.id.ll_loading);

        return view;
    }

    /**
     * Holds one row's views and its expanded state; that state is reset to collapsed on every
     * bind.
     */
    class NotificationViewHolder extends RecyclerView.ViewHolder {
        TextView title,message, date;
        ImageView more;
        boolean expanded;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            message = (TextView) itemView.findViewById(R.id.message);
            date = (TextView) itemView.findViewById(R.id.date);
            more=(ImageView)itemView.findViewById(R.id.more);
        }
    }
}

/*
 * Shows a month calendar with event days highlighted, and a bottom-sheet list of the events in the
 * month on view. onCreateView binds the views and preferences. onActivityCreated then embeds the
 * calendar, builds the list adapter, replays the stored events JSON and starts a network load
 * through CachedApiLoader. Every delivered result passes through onResult, which stores the JSON,
 * rebuilds the event list and calls setupCalendar to mark dates and filter the current month.
 * events holds everything loaded, while visibleEvents, the adapter's data, holds only the chosen
 * month's subset.
 */
package com.fenberel.hamaraapp.events;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.api.ApiCallback;
import com.fenberel.hamaraapp.data.api.CachedApiLoader;
import com.fenberel.hamaraapp.data.prefs.PreferenceStore;
import com.fenberel.hamaraapp.ecard.EcardsTabActivity;
import com.fenberel.hamaraapp.home.DateUtils;
import com.fenberel.hamaraapp.utils.AppUtils;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EventsCalendarFragment extends Fragment implements ApiCallback
{
    CaldroidFragment calendar;
    RecyclerView eventsView;
    private CardView sheetCard;
    BottomSheetBehavior sheetBehavior;
    PreferenceStore prefs;
    CachedApiLoader api;
    List<EventItem> events;
    List<EventItem> visibleEvents;
    TextView noDataView;

    /**
     * Refills visibleEvents with events whose date text contains the year and zero-padded 1-based
     * month, then sorts and refreshes the list. For example, year Y and month 3 match "Y-03", and
     * month 11 matches "Y-11".
     */
    private void showEventsForMonth(int year, int month)
    {
        visibleEvents.clear();

        for (int i = 0; i < events.size(); i++)
        {
            // contains matches the pattern anywhere in the date string, not only at the start.
            if (events.get(i).date.contains(year + "-" + (month > 9 ? month : "0" + month)))
            {
                visibleEvents.add(events.get(i));
            }
        }

        Collections.sort(visibleEvents, new Comparator<EventItem>()
        {
            @Override
            public int compare(EventItem lhs, EventItem rhs)
            {
                // Comparing yyyy-MM-dd strings orders events by date without parsing them.
                return lhs.date.compareTo(rhs.date);
            }
        });

        // The adapter count reads visibleEvents, which was already refilled above, so this
        // reflects the new month.
        if (eventsView.getAdapter().getItemCount() > 0)
            noDataView.setVisibility(View.GONE);

        else
        {
            noDataView.setText("No data available");
            noDataView.setVisibility(View.VISIBLE);

        }

        eventsView.getAdapter().notifyDataSetChanged();

    }

    /**
     * Builds a dialog with the event's title and HTML summary. A summary that is empty or the
     * literal text null shows a placeholder instead.
     */
    private void showEventDialog(final EventItem item)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(item.title)
                .setMessage((item.summary.isEmpty() || item.summary.equals("null")) ? "No information available" : Html.fromHtml(item.summary))
                .setNegativeButton("Dismiss", null);

        // Only events flagged "1" get a button that opens the e-card screen with the event's id
        // and title as extras.
        if (item.hasEcards.equals("1"))
        {
            // More options
            builder
                    .setPositiveButton("Send Ecard / Message", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            startActivity(new Intent(getActivity(), EcardsTabActivity.class)
                                    .putExtra("id", item.id)
                                    .putExtra("event", item.title));
                        }
                    });
        }
        builder.show();
    }

    /**
     * Registers the month-change listener, marks every parseable event date with a red background
     * and white text, then shows the events for the current month. It runs again on every result.
     */
    void setupCalendar()
    {
        calendar.setCaldroidListener(new CaldroidListener()
        {
            @Override
            public void onSelectDate(Date date, View view)
            {
            }

            @Override
            public void onChangeMonth(int month, int year)
            {
                // Caldroid reports month before year, so the arguments are swapped into
                // showEventsForMonth's year, month order.
                super.onChangeMonth(month, year);
                showEventsForMonth(year, month);
            }
        });

        for (int i = 0; i < events.size(); i++)
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // A date that fails to parse as yyyy-MM-dd throws, and that event is left unmarked
            // without stopping the loop.
            try
            {
                Date date = format.parse(events.get(i).date);
                ColorDrawable eventBackground = new ColorDrawable(getResources().getColor(android.R.color.holo_red_light));
                calendar.refreshView();
                calendar.setBackgroundDrawableForDate(eventBackground, date);
                calendar.setTextColorForDate(R.color.caldroid_white, date);
                calendar.refreshView();

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        Date today = new Date();
        // Date counts years from 1900 and months from 0, so adding 1900 and 1 gives the 1-based
        // month that showEventsForMonth expects.
        int year = today.getYear() + 1900;
        int month = today.getMonth() + 1;
        AppUtils.log("Date = " + year + " Month = " + month);
        showEventsForMonth(year, month);
    }

    @Override
    public void onError(String action, int errorCode, String errorMessage)
    {
        // Any exception while showing the toast is caught and ignored.
        try
        {
            AppUtils.showToast(getActivity(), errorMessage);
        } catch (Exception e){}
    }

    /**
     * Handles the cached and fresh results from the loader as well as the replay from
     * onActivityCreated. The action argument is not used.
     */
    @Override
    public void onResult(String action, String result)
    {

        // Results that arrive after the view is gone are dropped, since setupCalendar works on the
        // views.
        if (getView() == null) return;

        // An empty result leaves the previously stored JSON in place, so the list is rebuilt from
        // the last stored copy.
        if (!result.isEmpty())
        {
            // Result is found. Save it for offline first.
            prefs.saveString("events", result);
        }
        events.clear();
        // Parsing the stored copy rather than result gives the same list whether the data came
        // from the network or from storage.
        events.addAll(EventItem.fromJsonString(prefs.getString("events")));
        setupCalendar();

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The calendar opens on today's month. Caldroid months are 1-based, hence Calendar.MONTH
        // plus 1.
        calendar = new CaldroidFragment();
        // Set up caldroid as an embedded fragment
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
        args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.SUNDAY);

        args.putInt(CaldroidFragment._TEXT_COLOR_FOR_DATETIME_MAP,android.R.color.holo_red_dark);

        args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
        calendar.setArguments(args);
        ColorDrawable todayBackground = new ColorDrawable(getResources().getColor(android.R.color.holo_green_dark));
        // Today gets a green background and white text before the calendar is attached. Event
        // dates get red later through the same calls.
        calendar.setBackgroundDrawableForDate(todayBackground, new Date());
        calendar.setTextColorForDate(R.color.caldroid_white, new Date());

        calendar.refreshView();
        // Uses the activity's fragment manager to place the calendar in the R.id.calendar
        // container.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.calendar, calendar);
        transaction.commit();

        // Both lists and the adapter must exist before the cached replay below, because onResult
        // clears events and showEventsForMonth reads the adapter.
        events = new ArrayList<>();
        visibleEvents = new ArrayList<>();
        eventsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        eventsView.setAdapter(new RecyclerView.Adapter()
        {
            @Override
            public int getItemCount()
            {
                return visibleEvents.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
                EventViewHolder viewHolder = (EventViewHolder) holder;

                final EventItem event = visibleEvents.get(position);
                viewHolder.titleView.setText(event.title);
                viewHolder.dateView.setText(DateUtils.formatDisplayDate(event.date));
                viewHolder.ecardBadge.setVisibility(event.hasEcards.equals("1") ? View.VISIBLE : View.GONE);

                viewHolder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        showEventDialog(event);
                    }
                });
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                View row = getActivity().getLayoutInflater().inflate(R.layout.row_events, parent, false);
                return new EventViewHolder(row);
            }
        });

        // Load cached JSON values first
        if (prefs.hasKey("events"))
        {
            onResult("events", prefs.getString("events"));
        }

        // Shows the no-data view when there was no cache or the replay left nothing for this
        // month.
        if (eventsView.getAdapter().getItemCount() > 0)
            noDataView.setVisibility(View.GONE);

        else
            noDataView.setVisibility(View.VISIBLE);

        // Set up API
        api = new CachedApiLoader(getActivity(), this);
        HashMap<String, String> params = new HashMap<>();

        // The loading text is set only when a request can start. Offline, the loader reports an
        // error toast and the view keeps its earlier text.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            noDataView.setText("Loading....");
        }

        params.put("action", "events");
        // Results arrive later through onResult, possibly twice: first a cached copy, then a fresh
        // one once the cache window has passed.
        api.load("http://api.example/", params);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before onActivityCreated, so prefs and the bound views are ready when loading
        // starts.
        View rootView = inflater.inflate(R.layout.fragment_calender, container, false);
        prefs = new PreferenceStore(getActivity());

        eventsView = (RecyclerView) rootView.findViewById(R.id.events_view);
        noDataView = (TextView) rootView.findViewById(R.id.nodata);
        sheetCard = (CardView) rootView.findViewById(R.id.botton_sheet);
        sheetBehavior = BottomSheetBehavior.from(sheetCard);
        // Tapping the sheet card toggles the bottom sheet between expanded and collapsed.
        sheetCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // calendar is null until onActivityCreated, so its state is saved only after that point.
        if (calendar != null) {
            calendar.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
        }
    }


    /**
     * Caches the title, date and e-card badge views of one row_events row for the adapter.
     */
    class EventViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, dateView;
        ImageView ecardBadge;

        public EventViewHolder(View itemView)
        {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.title);
            dateView = (TextView)itemView.findViewById(R.id.date);
            ecardBadge = (ImageView) itemView.findViewById(R.id.card);
        }
    }
}

/*
 * Shows an event's agenda as a list built from JSON passed in the launching Intent. onCreate
 * decodes the event from the "EVENT" extra and finds the list view. showAgenda then takes one of
 * two paths: a single track's days in their stored order, or all tracks merged into days by
 * session date. Both paths fill an AdapterEventAgenda with one header row per day followed by one
 * row per session of that day.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Adapters.AdapterEventAgenda;
import com.calvadex.scheduit.Objects.Event;
import com.calvadex.scheduit.Objects.EventDay;
import com.calvadex.scheduit.Objects.EventDaySessionExistance;
import com.calvadex.scheduit.Objects.EventSession;
import com.calvadex.scheduit.Objects.EventSessionItem;
import com.calvadex.scheduit.Objects.EventTrack;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventAgendaActivity extends AppCompatActivity implements IActivity {
    Activity act;
    private AbsListView mListView;
    Event event;
    EventTrack track;
    List<EventTrack> tracks;
    /**
     * These keys must match the extras written by EventAgendaListActivity, which puts only one of
     * the two on each launch.
     */
    final String SINGLE_TRACK = "SINGLE_TRACK";
    final String MULTIPLE_TRACKS = "MULTIPLE_TRACKS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_agenda);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        act = this;

        // Must run before showAgenda, because both adapters receive event and the multi-track path
        // reads its start date.
        getCurrentEvent();
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();

        showAgenda();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Event Agenda View");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void getElementsReferences() {
        // The layout has to give this view the platform id android.R.id.list, and it has to be a
        // ListView for the cast to hold.
        mListView = (ListView) findViewById(android.R.id.list);
    }

    @Override
    public void setElementsDisplays() {

    }

    @Override
    public void setElementsListeners() {

    }

    private void getCurrentEvent() {
        String rawEvent = getIntent().getStringExtra("EVENT");
        Gson gson = new Gson();
        // Decodes the whole Event from the JSON string the caller stored under "EVENT".
        event = gson.fromJson(rawEvent, Event.class);
    }

    private void showAgenda() {
        Gson gson = new Gson();
        String singleTrack = getIntent().getStringExtra(SINGLE_TRACK);
        // SINGLE_TRACK wins when present. If neither extra is present, no title is set and no
        // adapter is attached, so the list stays empty.
        if (singleTrack != null) {
            track = gson.fromJson(singleTrack, EventTrack.class);
            this.setTitle(track.getTitle());
            showSingleTrack();
        }
        else {
            String rawTracks = getIntent().getStringExtra(MULTIPLE_TRACKS);
            if (rawTracks != null) {
                tracks = gson.fromJson(rawTracks, new TypeToken<List<EventTrack>>() {
                }.getType());
                this.setTitle("All Tracks");
                showMultipleTrack();
            }
        }
    }

    private void showSingleTrack() {
        AdapterEventAgenda mAdapter = new AdapterEventAgenda(this, android.R.layout.simple_list_item_1, false, event);
        for (int i = 0; i < track.getDays().size(); i++) {
            EventDay day = track.getDays().get(i);
            // A header row carries the title and a null session, e.g. "Day 2 - " plus the
            // description; the session rows after it carry an empty title. In this path the day
            // number comes from the stored EventDay and is not computed.
            mAdapter.addItem(new EventSessionItem("Day " + day.getDayNumber() + " - " + day.getDateDescription(), null));
            for (int j = 0; j < day.getSessions().size(); j++) {
                mAdapter.addItem(new EventSessionItem("", track.getDays().get(i).getSessions().get(j)));
            }
        }
        mListView.setAdapter(mAdapter);
    }

    private void showMultipleTrack() {
        // The day-of-year of the event start anchors the numbering of every merged day below.
        int eventStartDayOfYear = ScheduitUtils.getInstance().dayOfYear(event.getStartDate());
        List<EventDay> flattenedDays = new ArrayList<EventDay>();
        for (EventTrack track : tracks) {
            for (EventDay day : track.getDays()) {
                for (EventSession session : day.getSessions()) {
                    // Looks in flattenedDays for a day that matches this session, using the rule
                    // in Event.checkIfEventDayExistsInEventDays. Sessions from different tracks
                    // that fall on the same day therefore end up in one EventDay.
                    EventDaySessionExistance eventDayExistsInEventDays = Event.checkIfEventDayExistsInEventDays(flattenedDays, session);
                    if (!eventDayExistsInEventDays.isExists()) {
                        //Event day does not exists in events yet, so create a new one

                        //Calculating day number;
                        int eventDayDayOfYear = ScheduitUtils.getInstance().dayOfYear(session.getStart());
                        EventDay newEventDay = new EventDay();
                        // The date and description of a new day are copied from the first session
                        // seen for that day.
                        newEventDay.setDate(session.getStart());
                        newEventDay.getSessions().add(session);
                        newEventDay.setDateDescription(session.getStartDescription());
                        // Day number is the session's day-of-year minus the start's day-of-year
                        // plus one; e.g. an event starting on day 100 with a session on day 102
                        // gives 102 - 99 = 3.
                        newEventDay.setDayNumber(eventDayDayOfYear - (eventStartDayOfYear - 1));

                        flattenedDays.add(newEventDay);
                    }
                    else {
                        //Event Day exists in collection, so add the session to the collection
                        eventDayExistsInEventDays.getEventDay().getSessions().add(session);
                    }
                }
            }
        }

        //Sort the flattenedDays and sort each flattenedDays sessions
        Collections.sort(flattenedDays);
        // Days are sorted first by EventDay's natural order, then each day's sessions by
        // EventSession's order. The merged list therefore reads chronologically whatever order the
        // tracks came in, and sessions from several tracks interleave within a day.
        for (EventDay eventDay : flattenedDays){
            Collections.sort(eventDay.getSessions());
        }

        // Rows are built the same way as in showSingleTrack, but from the merged days.
        AdapterEventAgenda mAdapter = new AdapterEventAgenda(this, android.R.layout.simple_list_item_1, true, event);
        for (int i = 0; i < flattenedDays.size(); i++) {
            EventDay day = flattenedDays.get(i);
            mAdapter.addItem(new EventSessionItem("Day " + day.getDayNumber() + " - " + day.getDateDescription(), null));
            for (int j = 0; j < day.getSessions().size(); j++) {
                mAdapter.addItem(new EventSessionItem("", flattenedDays.get(i).getSessions().get(j)));
            }
        }
        mListView.setAdapter(mAdapter);
    }
}

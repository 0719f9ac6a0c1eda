/*
 * Lists an event's tracks after a leading "All Tracks" entry and opens EventAgendaActivity for the
 * tapped choice. The event arrives as JSON under "EVENT". showTracks builds the rows in the same
 * order as event.getTracks(), so the click handler can map a row back to a track by subtracting
 * one from its position. Each launch re-serializes the event and passes exactly one of the
 * SINGLE_TRACK or MULTIPLE_TRACKS extras.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Event;
import com.calvadex.scheduit.Objects.EventTrack;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.R;

import java.util.ArrayList;
import java.util.List;

public class EventAgendaListActivity extends AppCompatActivity implements IActivity {
    Activity act;
    ListView listView;
    Event event;
    /**
     * Shared with EventAgendaActivity, which reads these keys to choose its display mode.
     */
    final String SINGLE_TRACK = "SINGLE_TRACK";
    final String MULTIPLE_TRACKS = "MULTIPLE_TRACKS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_agenda_list);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        act = this;

        getCurrentEvent();
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();

        showTracks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Event Agenda List View");
    }

    @Override
    public void getElementsReferences() {
        // Uses the app's R.id.list here, not the platform id that the agenda screen uses.
        listView = (ListView)  findViewById(R.id.list);
    }

    @Override
    public void setElementsDisplays() {

    }

    @Override
    public void setElementsListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Intent i = new Intent(act, EventAgendaActivity.class);
                Gson gson = new Gson();

                // Row 0 is the "All Tracks" entry added first in showTracks, so row n is track
                // n-1; e.g. position 2 selects getTracks().get(1).
                if (position != 0) { //An actual track was selected
                    String track = gson.toJson(event.getTracks().get(position - 1));
                    i.putExtra(SINGLE_TRACK, track);
                    // The event is sent as well, because the agenda screen hands it to its adapter
                    // and computes day numbers from its start date.
                    String rawEvent = gson.toJson(event);
                    i.putExtra("EVENT", rawEvent);
                    startActivity(i);
                }
                else { //"All Tracks" was selected
                    // The whole track list goes as one JSON array, which the agenda screen merges
                    // by day.
                    String tracks = gson.toJson(event.getTracks());
                    i.putExtra(MULTIPLE_TRACKS, tracks);
                    String rawEvent = gson.toJson(event);
                    i.putExtra("EVENT", rawEvent);
                    startActivity(i);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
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

    private void getCurrentEvent() {
        String rawEvent = getIntent().getStringExtra("EVENT");
        Gson gson = new Gson();
        event = gson.fromJson(rawEvent, Event.class);
    }

    private void showTracks() {
        // With no event extra, event is null and no adapter is attached, so there are no rows to
        // click.
        if (event != null) {
            List<String> tracks = new ArrayList<String>();
            tracks.add("All Tracks");
            for (EventTrack eventTrack : event.getTracks()) {
                tracks.add(eventTrack.getTitle());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, tracks);
            listView.setAdapter(adapter);
        }
    }
}

package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvadex.scheduit.Objects.DiscoveryEvent;
import com.calvadex.scheduit.Objects.Enums.DateClassification;
import com.calvadex.scheduit.Objects.Event;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.ViewHolders.ViewHolderEvent;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * All events, those running now first, then the coming ones, then the past ones. An event opens
 * EventViewActivity; a changed subscription reloads the list, and its Announcements button
 * (result 100) comes back to the feed.
 */
public class EventDiscoveryActivity extends AppCompatActivity implements IActivity, SwipeRefreshLayout.OnRefreshListener {

    private final int EVENT_VIEW_REQUEST_CODE = 1;
    private final int OPEN_ANNOUNCEMENTS_RESULT_CODE = 100;

    private Activity act;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AbsListView mListView;
    private DiscoveryEvent discoveryEvent = new DiscoveryEvent();
    private List<Event> events = new ArrayList<>();
    private EventAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_discovery);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        act = this;

        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
        getEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Event Discovery View");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EVENT_VIEW_REQUEST_CODE) {
            if (resultCode == OPEN_ANNOUNCEMENTS_RESULT_CODE) {
                finish();
            } else if (resultCode == RESULT_OK && data != null && data.hasExtra("SUBSCRIBED")) {
                getEvents();
            }
        }
    }

    @Override
    public void getElementsReferences() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mListView = (AbsListView) findViewById(android.R.id.list);
    }

    @Override
    public void setElementsDisplays() {
        adapter = new EventAdapter(act, events);
        mListView.setAdapter(adapter);
    }

    @Override
    public void setElementsListeners() {
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        getEvents();
    }

    private void getEvents() {
        ScheduitAPI.getInstance(act).getAllEvents(new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, String jsonData) {
                swipeRefreshLayout.setRefreshing(false);
                if (!success) {
                    ScheduitAPI.getInstance(act).logEvent("Get All Events", 4, errorCode + " - " + jsonData);
                    return;
                }
                discoveryEvent.clearAll();
                try {
                    JSONArray rawEvents = new JSONObject(jsonData).getJSONArray("events");
                    for (int i = 0; i < rawEvents.length(); i++) {
                        Event event = new Event(rawEvents.get(i).toString());
                        DateClassification classification = event.dateClassification();
                        if (classification == DateClassification.Past) {
                            discoveryEvent.getPastEvents().add(event);
                        } else if (classification == DateClassification.Present) {
                            discoveryEvent.getPresentEvents().add(event);
                        } else {
                            discoveryEvent.getFutureEvents().add(event);
                        }
                    }
                } catch (Exception e) {
                    ScheduitAPI.getInstance(act).logEvent("Get All Events", 4, e);
                }
                events.clear();
                events.addAll(discoveryEvent.getPresentEvents());
                events.addAll(discoveryEvent.getFutureEvents());
                events.addAll(discoveryEvent.getPastEvents());
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Rows of events: logo, name, start and whether the user goes.
     */
    private class EventAdapter extends ArrayAdapter<Event> {
        EventAdapter(Activity context, List<Event> events) {
            super(context, android.R.layout.simple_list_item_1, events);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderEvent holder;
            if (convertView == null) {
                convertView = ((LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_event_card, null);
                holder = new ViewHolderEvent();
                holder.imgProfilePicture = (RoundedImageView) convertView.findViewById(R.id.imgProfilePicture);
                holder.imgLogo = (ImageView) convertView.findViewById(R.id.imgLogo);
                holder.txtStartDate = (TextView) convertView.findViewById(R.id.txtStartDate);
                holder.txtEventName = (TextView) convertView.findViewById(R.id.txtEventName);
                holder.txtGoing = (TextView) convertView.findViewById(R.id.txtGoing);
                holder.llHolder = (LinearLayout) convertView.findViewById(R.id.llHolder);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderEvent) convertView.getTag();
            }
            final Event event = getItem(position);
            holder.position = position;
            holder.imgLogo.setImageResource(R.drawable.ic_event_large);
            ImageLoader.getInstance().displayImage(event.getImageUrl(), holder.imgLogo);
            holder.txtEventName.setText(Html.fromHtml(event.getName()));
            holder.txtStartDate.setText(event.getDateTime());
            holder.txtGoing.setVisibility(event.getSubscribed() ? View.VISIBLE : View.GONE);
            holder.llHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(act, EventViewActivity.class);
                    i.putExtra("EVENT", new Gson().toJson(event));
                    startActivityForResult(i, EVENT_VIEW_REQUEST_CODE);
                }
            });
            return convertView;
        }
    }
}

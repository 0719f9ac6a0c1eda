/*
 * Shows a paged, pull-to-refresh list of users suggested for the selected event's location, and
 * opens a user's detail screen on tap. Pages of LIMIT_DEFAULT users are fetched through
 * ScheduitAPI with a skip offset. Each response's "users" array is appended to the attendees list
 * that the adapter wraps, and the adapter is notified on the UI thread. The scroll listener asks
 * for the next page when the bottom of the list is reached, using lastSkip and isLoading to avoid
 * repeated requests. A refresh clears the list and starts again from offset zero.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvadex.scheduit.Objects.Adapters.AdapterUser;
import com.calvadex.scheduit.Objects.Event;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventAttendeesActivity extends AppCompatActivity implements IActivity, SwipeRefreshLayout.OnRefreshListener {
    private AbsListView mListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The adapter is built over this same list, so adds and clears here become visible rows after
     * notifyDataSetChanged.
     */
    private List<User> attendees = new ArrayList<User>();
    private ArrayAdapter adapter;
    private Activity act;
    private final int LIMIT_DEFAULT = 25;
    private final int NO_SKIP = 0;
    private ProgressDialog dialog;
    /**
     * The offset of the last page requested, equal to the item count at request time; it stops the
     * same offset being requested twice.
     */
    private int lastSkip;
    /**
     * isLoading is set in onScroll before a page request and cleared when that request's callback
     * finishes.
     */
    private Boolean isScrollEnabled = false, isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_attendees);
        act = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();

        // Only the first load shows a centered progress dialog; later loads rely on the swipe
        // indicator or show nothing.
        getSuggestedUsers(NO_SKIP, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Event Attendees");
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
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        // onScroll does nothing while this flag is false, so paging is only enabled once the
        // listener is attached.
        isScrollEnabled = false;
        mListView = (AbsListView) findViewById(android.R.id.list);
        mListView.setOnScrollListener(scrollListener);
        isScrollEnabled = true;

        adapter = new AdapterUser(this, android.R.layout.simple_list_item_1, attendees);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Intent i = new Intent(act, MasterActivity.class);
                i.putExtra("MASTER_CONTROL_TYPE", "user");

                Gson gson = new Gson();
                // The position indexes attendees directly because the adapter shows that list in
                // order. The chosen user is passed as JSON with control type "user".
                String jsonUser = gson.toJson(attendees.get(position));

                i.putExtra("MASTER_CONTROL_EXTRA", jsonUser);
                startActivity(i);
            }
        });
    }

    @Override
    public void setElementsDisplays() {
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
    }

    @Override
    public void setElementsListeners() {
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        // Empties the list and resets lastSkip before requesting offset 0, so the scroll check can
        // page again from the start.
        attendees.clear();
        lastSkip = NO_SKIP;
        getSuggestedUsers(NO_SKIP, false);
    }

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Image loading is paused during touch or fling scrolling and resumed in any other
            // state.
            if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                ImageLoader.getInstance().pause();
            }
            else {
                ImageLoader.getInstance().resume();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (isScrollEnabled) {
                // True when the last visible row reaches the end; e.g. first 20 plus 6 visible
                // against 25 items gives true, which requests skip 25. An empty list gives 0 >= 0,
                // but lastSkip 0 equals the total, so no request is made.
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
                if (loadMore && lastSkip != totalItemCount && !isLoading) {
                    isLoading = true;
                    lastSkip = totalItemCount;
                    getSuggestedUsers(lastSkip, false);
                }
            }
        }
    };

    private void getSuggestedUsers(int skip, Boolean showCenterProgress) {
        if (showCenterProgress) {
            dialog = ScheduitUtils.getInstance().showProgress(this, "Loading...");
        }

        // Requires a selected event with a place already set in ScheduitData, since its
        // coordinates are read straight away.
        Event event = ScheduitData.getInstance(act).getSelectedEvent();
        // The Location only carries latitude and longitude for the API call.
        Location location = new Location("");//provider name is unecessary
        location.setLatitude(event.getPlace().getLatLng().latitude);
        location.setLongitude(event.getPlace().getLatLng().longitude);
        ScheduitAPI.getInstance(this).getSuggestedUsers(location, LIMIT_DEFAULT, skip, new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, final String jsonData) {
                if (success) {
                    try {
                        // The list is changed and the adapter notified inside runOnUiThread,
                        // keeping every change to attendees on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONArray users = null;
                                try {
                                    // Expects a body like {"users":[...]}. On a parse failure
                                    // users stays null, and only the notify runs.
                                    users = new JSONObject(jsonData).getJSONArray("users");
                                } catch (JSONException e) {
                                    ScheduitAPI.getInstance(act).logEvent("Get Suggested Users", 2, e);
                                }

                                if (users != null) {
                                    for (int i = 0; i < users.length(); i++) {
                                        try {
                                            // Each element is parsed into a User on its own, so a
                                            // bad element is logged and skipped while the rest are
                                            // still added.
                                            attendees.add(new User(users.get(i).toString(), false, "user"));
                                        } catch (JSONException e) {
                                            ScheduitAPI.getInstance(act).logEvent("Get Suggested Users", 2, e);
                                        }
                                    }
                                }

                                adapter.notifyDataSetChanged();
                            }
                        });

                        // The dialog is dismissed as soon as the runnable is posted, not after it
                        // has run.
                        ScheduitUtils.getInstance().dismissDialog(act, dialog);
                    } catch (Exception e) {
                        ScheduitAPI.getInstance(act).logEvent("Get Suggested Users", 2, e);
                    }
                }
                else {
                    // On failure the error code and response body are logged together as one
                    // message.
                    ScheduitAPI.getInstance(act).logEvent("Get Latest Users", 2, errorCode + " - " + jsonData);
                    ScheduitUtils.getInstance().dismissDialog(act, dialog);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                // Cleared on both the success and failure paths, so a later scroll can request
                // another page.
                isLoading = false;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stops the pull-to-refresh spinner whatever the outcome.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }
}

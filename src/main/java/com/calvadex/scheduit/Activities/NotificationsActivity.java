/*
 * Shows the user's website notifications in a swipe-to-refresh list and opens a matching screen
 * when one is tapped. On creation it wires the views, loads the list behind a centre progress
 * dialog and asks the API to mark the basic notification group as read. A load goes through a
 * ScheduitAPI callback: the response's result.notifications array is parsed into Notification
 * objects on the UI thread and appended to the list the adapter displays, then the dialog and
 * refresh spinner are dismissed. A pull-to-refresh empties the list first, so the reload replaces
 * the old entries instead of adding to them.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Adapters.AdapterNotification;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.Notification;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity implements IActivity, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Passed to the adapter in getElementsReferences; it is cleared and appended in place rather
     * than reassigned, and each change is followed by notifyDataSetChanged.
     */
    private List<Notification> notificationsData = new ArrayList<Notification>();
    private AbsListView mListView;

    private final int LIMIT_DEFAULT = 25;
    private final int NO_SKIP = 0;
    private Boolean isScrollEnabled = false;
    private Boolean isLoading = false;
    private int lastSkip;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Assigned only by loads that show centre progress, so a pull-to-refresh load dismisses
     * whatever dialog the first load stored.
     */
    private ProgressDialog dialog;

    /**
     * Inside the anonymous listeners and callbacks below, this refers to the listener, so they use
     * this field to reach the activity.
     */
    private Activity act;

    private ArrayAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        act = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();

        // The first load uses the centre dialog instead of the swipe spinner; markAsRead starts
        // right after without waiting for the load's result.
        getNotifications(true);
        markAsRead();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Localytics.tagScreen("Notifications View");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow enabled in onCreate just finishes this activity, returning to
                // whatever screen lies beneath it.
                finish();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    @Override
    public void getElementsReferences() {
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);

        mListView = (AbsListView) findViewById(android.R.id.list);
        // Bound while notificationsData is still empty, so the list shows nothing until the first
        // load's callback fills it.
        adapter = new AdapterNotification(this, android.R.layout.simple_list_item_1, notificationsData);
        mListView.setAdapter(adapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Types are matched by substring in the order announcement, meeting, message, so a
                // type containing both "meeting" and "message" opens MasterActivity; a type
                // matching none does nothing on tap.
                if(notificationsData.get(position).getNotificationType().contains("announcement")){
                    Intent i = new Intent(act,MasterActivity.class);
                    i.putExtra("MASTER_CONTROL_TYPE", "notification");
                    Gson gson = new Gson();
                    // The whole Notification is serialized with Gson and handed to MasterActivity
                    // as a JSON string, with "notification" as the control type.
                    String jsonNotification = gson.toJson(notificationsData.get(position));
                    i.putExtra("MASTER_CONTROL_EXTRA", jsonNotification);
                    startActivity(i);
                }
                else if(notificationsData.get(position).getNotificationType().contains("meeting")){
                    Intent i = new Intent(act,MasterActivity.class);
                    i.putExtra("MASTER_CONTROL_TYPE", "notification");
                    Gson gson = new Gson();
                    String jsonNotification = gson.toJson(notificationsData.get(position));
                    i.putExtra("MASTER_CONTROL_EXTRA", jsonNotification);
                    startActivity(i);
                }
                else if(notificationsData.get(position).getNotificationType().contains("message")) {
                    // Chat is opened with only the sender id; no other notification data is
                    // passed.
                    Intent i = new Intent(act, MessageChatActivity.class);
                    i.putExtra("MESSAGE_SENDER_ID", notificationsData.get(position).getSenderId());
                    startActivity(i);
                }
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
        // Load items
        notificationsData.clear();
        // Notifying right after clearing updates the list view before the reload's callback
        // arrives.
        adapter.notifyDataSetChanged();
        // Refreshing stops once loading finishes
        getNotifications(false);
    }

    private void markAsRead(){
        // Success is ignored; a failure is only logged at level 2 with the error code and response
        // body, and nothing is shown to the user.
        ScheduitAPI.getInstance(this).setWebsiteNotificationsRead("BASIC_NOTIFICATIONS_GROUP",new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, String jsonData) {
                if(!success){
                    ScheduitAPI.getInstance(act).logEvent("Set Website Notifications Read", 2, errorCode + " - " + jsonData);
                }
            }
        });
    }

    private void getNotifications(Boolean showCenterProgress){

        if(showCenterProgress){
            dialog = ScheduitUtils.getInstance().showProgress(this, "Loading...");
        }
        // The outer JSON is parsed inside the callback, while list changes and view updates are
        // posted with runOnUiThread.
        ScheduitAPI.getInstance(this).getWebsiteNotifications(new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, String jsonData) {

                if(success) {

                    try {
                        JSONObject responseJson = new JSONObject(jsonData);

                        // The response is read as {"result":{"notifications":[...]}}; a missing
                        // key throws JSONException, which is logged at level 3 in the catch below.
                        JSONObject result = responseJson.getJSONObject("result");
                        final JSONArray notifications = result.getJSONArray("notifications");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    for (int i = 0; i < notifications.length(); i++) {
                                        // Each array element is turned back into a string for the
                                        // Notification constructor; if one throws, the loop stops
                                        // there, keeps the entries already added, and the adapter
                                        // is still notified.
                                        notificationsData.add(new Notification(notifications.get(i).toString()));
                                    }
                                } catch (JSONException e) {
                                    ScheduitUtils.getInstance().dismissDialog(act, dialog);
                                    ScheduitAPI.getInstance(act).logEvent("Get Website Notifications", 5, e);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });

                        // Runs right after the Runnable is posted, not after it has finished
                        // filling the list.
                        ScheduitUtils.getInstance().dismissDialog(act, dialog);
                    } catch (JSONException e) {
                        ScheduitAPI.getInstance(act).logEvent("Get Website Notifications", 3, e);
                        ScheduitUtils.getInstance().dismissDialog(act, dialog);
                    }
                }
                else {
                    // The list is left as it was, which after a pull-to-refresh means empty.
                    ScheduitAPI.getInstance(act).logEvent("Get Website Notifications", 3, errorCode + " - " + jsonData);
                    ScheduitUtils.getInstance().dismissDialog(act, dialog);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                // Reached on success, parse failure and API failure alike, so the swipe spinner
                // always stops once a response arrives.
                isLoading = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }
}

/*
 * Lists message conversation summaries for the current user and opens a chat when one is tapped.
 * onCreate wires the views, fills the list through getMessageSummaries behind a centered progress
 * dialog, and calls markAsRead to mark the server's message notifications group as read. A
 * swipe-to-refresh empties the shared messagesSummaryData list and reloads it without the dialog.
 * The adapter renders that same list, so every change to it is followed by notifyDataSetChanged. A
 * tapped item is serialized with Gson and handed to MessageChatActivity as a JSON string extra.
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
import com.calvadex.scheduit.Objects.Adapters.AdapterMessageSummary;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.MessageSummary;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageSummaryActivity extends AppCompatActivity
        implements IActivity, SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Kept so the anonymous callbacks and listeners below can reach this activity as a context.
     */
    private Activity act;
    /**
     * Backing list for the adapter: getMessageSummaries fills it, onRefresh empties it, and
     * nothing replaces it with a new list.
     */
    private List<MessageSummary> messagesSummaryData = new ArrayList<MessageSummary>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private AbsListView mListView;
    private ArrayAdapter adapter;
    /**
     * Holds the dialog from the first load; refreshes pass false and leave this field as it was.
     */
    private ProgressDialog dialog;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_summary);
        act = this;
        // Shows the up arrow whose android.R.id.home click is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
        // Passing true shows the centered progress dialog for the first load only; later loads
        // rely on the swipe spinner instead.
        getMessageSummaries(true);
        markAsRead();
    }

    @Override protected void onResume()
    {
        super.onResume();
        Localytics.tagScreen("Messages List View");
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case(android.R.id.home):
            {
                // Closing the activity returns to whichever screen started it.
                finish();
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override public void getElementsReferences()
    {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        /** Getting the ListView and attaching an OnItemClickListener to it **/
        mListView = (AbsListView) findViewById(android.R.id.list);

        /** Creating the adapter to display data **/
        adapter = new AdapterMessageSummary(this, android.R.layout.simple_list_item_1, messagesSummaryData);
        // The adapter is given the activity's own list instance, so appending to
        // messagesSummaryData and then calling notifyDataSetChanged is enough to redraw the rows.
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The click position indexes messagesSummaryData directly, which lines up because
                // the adapter is built over that list.
                MessageSummary selectedMessageSummary = messagesSummaryData.get(position);
                Intent i = new Intent(act, MessageChatActivity.class);
                Gson gson = new Gson();
                // The summary reaches MessageChatActivity as JSON text under the "MESSAGE_SUMMARY"
                // key rather than as an object in the intent.
                String messageSummary = gson.toJson(selectedMessageSummary);
                i.putExtra("MESSAGE_SUMMARY", messageSummary);
                startActivity(i);
            }
        });
    }

    @Override public void setElementsDisplays()
    {
        // Colors cycled by the pull-to-refresh spinner.
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );
    }

    @Override public void setElementsListeners()
    {
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override public void onRefresh()
    {
        // Clearing and notifying at once empties the screen before the reload, so the fresh
        // results are not appended after the old rows.
        messagesSummaryData.clear();
        adapter.notifyDataSetChanged();
        getMessageSummaries(false);
    }

    private void markAsRead()
    {
        ScheduitAPI.getInstance(this)
                .setWebsiteNotificationsRead("MESSAGE_NOTIFICATIONS_GROUP", new IAPICallBackToActivity()
        {
            @Override public void APICallback(boolean wasSuccessful, int statusCode, String responseString)
            {
                // Only a failure is acted on, by logging the status code and response body; a
                // success needs no change on screen.
                if (!wasSuccessful)
                {
                    ScheduitAPI.getInstance(act)
                            .logEvent("Set Website Notifications Read", 2, statusCode + " - " + responseString);
                }
            }
        });
    }

    private void getMessageSummaries(Boolean showCenterProgress)
    {
        if(showCenterProgress)
        {
            this.dialog = ScheduitUtils.getInstance().showProgress(this, "Loading...");
        }
        ScheduitAPI.getInstance(this).getAllowedUsersForMessaging(new IAPICallBackToActivity()
        {
            @Override
            public void APICallback(boolean wasSuccessful, int statusCode, final String jsonData)
            {
                if (wasSuccessful)
                {
                    try
                    {
                        // The response must be an object with a "users" array, and each element's
                        // JSON text builds one MessageSummary in array order. A missing key or
                        // malformed JSON falls to the catch, which logs the exception and still
                        // closes the dialog.
                        JSONObject responseJson = new JSONObject(jsonData);
                        JSONArray users = responseJson.getJSONArray("users");

                        for (int i=0;i<users.length();i++)
                        {
                            JSONObject rawUser = users.getJSONObject(i);
                            messagesSummaryData.add(new MessageSummary(rawUser.toString()));
                        }
                        // Posting to the UI thread makes the redraw run on the main thread,
                        // whichever thread delivers the callback.
                        runOnUiThread(new Runnable()
                        {
                            @Override public void run()
                            {
                                adapter.notifyDataSetChanged();
                            }
                        });
                        ScheduitUtils.getInstance().dismissDialog(act, dialog);
                    }
                    catch (JSONException e)
                    {
                        ScheduitAPI.getInstance(act).logEvent("Get Allowed Users for Messaging", 4, e);
                        ScheduitUtils.getInstance().dismissDialog(act, dialog);
                    }
                }
                else
                {
                    // The log text joins status and body; for example, status 500 gives "500 - "
                    // followed by the response.
                    ScheduitAPI.getInstance(act).logEvent("Get Allowed Users for Messaging", 4, statusCode + " - " + jsonData);
                    ScheduitUtils.getInstance().dismissDialog(act, dialog);
                    runOnUiThread(new Runnable()
                    {
                        @Override public void run()
                        {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                // Runs after every branch, so the swipe spinner stops whether the load succeeded,
                // failed, or could not be parsed.
                runOnUiThread(new Runnable()
                {
                    @Override public void run()
                    {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }
}

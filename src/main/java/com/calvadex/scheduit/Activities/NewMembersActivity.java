/*
 * Shows the newest members in a list that pages in more as the user scrolls to its end, and opens
 * a member in MasterActivity when tapped. getLatestUsers requests LIMIT_DEFAULT users starting at
 * a skip offset and appends them to newMembersData, the list the adapter renders. The scroll
 * listener decides when to fetch the next page, using lastSkip and isLoading to prevent repeated
 * or overlapping requests. It also pauses image loading while the list is moving. Pull-to-refresh
 * empties the list, resets lastSkip and starts again from offset zero.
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvadex.scheduit.Objects.Adapters.AdapterUser;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMembersActivity extends AppCompatActivity
        implements IActivity, SwipeRefreshLayout.OnRefreshListener
{
    private Activity act;
    private List<User> newMembersData = new ArrayList<User>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private AbsListView mListView;
    private ArrayAdapter adapter;
    private ProgressDialog dialog;
    /**
     * Page size sent with every request.
     */
    private final int LIMIT_DEFAULT = 25;
    private final int NO_SKIP = 0;
    /**
     * Offset of the last page requested, equal to the item count at that moment; starts at 0, the
     * same as NO_SKIP.
     */
    private int lastSkip;
    /**
     * Gate for the scroll listener's paging; it is true once the list and listener are set up.
     */
    private Boolean isScrollEnabled = false;
    /**
     * True while a scroll-triggered request is in flight, so further scroll events do not start
     * another; the callback clears it after either outcome.
     */
    private Boolean isLoading = false;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_members);
        act = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
        // Loads the first page at offset 0, with the centered progress dialog.
        getLatestUsers(NO_SKIP, true);
    }

    @Override protected void onResume()
    {
        super.onResume();
        Localytics.tagScreen("New Members View");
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

        isScrollEnabled = false;

        /** Getting the ListView and attaching an OnItemClickListener to it**/
        mListView = (AbsListView) findViewById(android.R.id.list);

        mListView.setOnScrollListener(scrollListener);

        isScrollEnabled = true;

        /** Creating the adapter to display data **/
        adapter = new AdapterUser(this, android.R.layout.simple_list_item_1, newMembersData);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The member opens in MasterActivity with "user" as the control type and the User
                // serialized to JSON as the extra.
                Intent i = new Intent(act, MasterActivity.class);
                i.putExtra("MASTER_CONTROL_TYPE", "user");
                Gson gson = new Gson();
                String jsonUser = gson.toJson(newMembersData.get(position));
                i.putExtra("MASTER_CONTROL_EXTRA", jsonUser);
                startActivity(i);
            }
        });
    }

    @Override public void setElementsDisplays()
    {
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
        newMembersData.clear();
        adapter.notifyDataSetChanged();
        // Resetting lastSkip lets the scroll listener request offset 25 again once the first fresh
        // page fills the list.
        lastSkip = NO_SKIP;
        getLatestUsers(NO_SKIP, false);
    }

    /**
     * Scroll listener for the list view
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            // Image loading pauses during fling and touch scroll and resumes in any other state,
            // such as idle.
            if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL)
            {
                ImageLoader.getInstance().pause();
            }
            else
            {
                ImageLoader.getInstance().resume();
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // loadMore is true when the last visible row is the last item; for example, first 15
            // plus visible 10 is at least total 25.
            boolean loadMore = (firstVisibleItem + visibleItemCount >= totalItemCount);

            // With total 25 and lastSkip 0 this requests skip 25, and lastSkip becomes 25, so
            // further scroll events at the same end do nothing until a page arrives and the total
            // grows. A page with no users leaves the total at 25, so no more requests follow. On
            // an empty list the total is 0, equal to lastSkip, so the first load is not
            // duplicated.
            if (isScrollEnabled && loadMore && lastSkip != totalItemCount && !isLoading)
            {
                isLoading = true;
                lastSkip = totalItemCount;
                getLatestUsers(lastSkip, false);
            }
        }
    };

    private void getLatestUsers(int skip, Boolean showCenterProgress)
    {
        if (showCenterProgress)
        {
            this.dialog = ScheduitUtils.getInstance().showProgress(this, "Loading...");
        }

        ScheduitAPI.getInstance(this).getLatestUsers(LIMIT_DEFAULT, skip, new IAPICallBackToActivity()
        {
            @Override
            public void APICallback(boolean wasSuccessful, int statusCode, final String jsonData)
            {
                if (wasSuccessful)
                {
                    try
                    {
                        // Parsing and appending both run inside the UI-thread runnable, so this
                        // path changes newMembersData on the main thread just before
                        // notifyDataSetChanged. A JSON error is logged, and the adapter is still
                        // notified of whatever was appended.
                        runOnUiThread(new Runnable()
                        {
                            @Override public void run()
                            {
                                try
                                {
                                    JSONObject responseJson = new JSONObject(jsonData);
                                    JSONArray users = responseJson.getJSONArray("users");

                                    for (int i = 0; i < users.length(); i++)
                                    {
                                        // Each array element's JSON text becomes one User,
                                        // appended after the rows already shown.
                                        newMembersData.add(new User(users.get(i).toString(), false, "user"));
                                    }
                                }
                                catch (JSONException e)
                                {
                                    ScheduitAPI.getInstance(act).logEvent("Get Latest Users", 2, e);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });

                        // The dialog is dismissed as soon as the runnable is posted, not after the
                        // runnable has run.
                        ScheduitUtils.getInstance().dismissDialog(act, dialog);
                    }
                    catch (Exception e)
                    {
                        ScheduitAPI.getInstance(act).logEvent("Get Latest Users", 2, e);
                    }
                }
                else
                {
                    ScheduitAPI.getInstance(act).logEvent("Get Latest Users", 2, statusCode + " - " + jsonData);
                    ScheduitUtils.getInstance().dismissDialog(act, dialog);
                    runOnUiThread(new Runnable()
                    {
                        @Override public void run()
                        {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                // Reset for every outcome so the next end-of-list scroll can fetch again.
                isLoading = false;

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

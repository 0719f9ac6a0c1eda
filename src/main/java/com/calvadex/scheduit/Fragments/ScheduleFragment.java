/*
 * Shows the signed-in user's own announcements or meetings in one list, with a spinner choosing
 * which, and reloads that list from the server when the spinner selection changes, when the user
 * pulls to refresh, or when a started activity returns. After the view is created, element lookup,
 * display setup and listener wiring run in that order. Every load goes through getSchedule, which
 * empties both backing lists, binds a new adapter of the matching kind and asks ScheduitAPI for
 * data. The callback parses the JSON, fills the list and posts the adapter refresh and the stop of
 * the refresh indicator to the UI thread. The spinner listener and the callbacks share the
 * scheduleType and firedSpinner fields, and tapping a meeting opens MasterActivity, whose result
 * triggers a reload.
 */
package com.calvadex.scheduit.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.calvadex.scheduit.Activities.MasterActivity;
import com.calvadex.scheduit.Objects.Adapters.AdapterMeeting;
import com.calvadex.scheduit.Objects.Adapters.AdapterOwnAnnouncement;
import com.calvadex.scheduit.Objects.Announcement;
import com.calvadex.scheduit.Objects.Enums.ScheduleType;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.Interfaces.INotification;
import com.calvadex.scheduit.Objects.Meeting;
import com.calvadex.scheduit.Objects.Notification;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment displays a list of data depending on the selection of personal announcements or
 * meetings.  Allows the user to refresh the data displayed.
 */
public class ScheduleFragment extends Fragment implements IActivity, SwipeRefreshLayout.OnRefreshListener, INotification {

    /**
     * Set from the host activity in onAttach and cleared in onDetach; nothing else in this class
     * reads it.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Picks the branch getSchedule runs; onCreate gives it the MyAnnouncements default and the
     * spinner listener changes it.
     */
    private ScheduleType scheduleType;

    /**
     * Both lists are created once and only cleared in place; the meeting click handler reads
     * meetingsData by position, so it sees whatever the latest load filled in.
     */
    private List<Announcement> announcementsData;
    private List<Meeting> meetingsData;

    private SwipeRefreshLayout swipeRefreshLayout; //layout item to refresh lists of items
    /**
     * Bound in onCreateView from the view with id android.R.id.list; getSchedule swaps its adapter
     * and click listener on every load.
     */
    private AbsListView mListView;
    private ArrayAdapter mAdapter;
    private Spinner spnScheduleType;
    /**
     * Holds the dialog from the latest getSchedule call that asked for center progress; the
     * callbacks dismiss whatever this field holds when they run.
     */
    private ProgressDialog dialog;

    //blocks further spinner selections while a fetch is in progress
    private boolean firedSpinner = false;

    /**
     * The lists exist from construction, so getSchedule can clear them before any data has
     * arrived.
     */
    public ScheduleFragment() {
        announcementsData = new ArrayList<>();
        meetingsData = new ArrayList<>();
    }

    /**
     * The host activity must implement this; onAttach enforces it with a cast.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Default State for ScheduleFragment is MyAnnouncements
        scheduleType = ScheduleType.MyAnnouncements;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_schedule_list, container, false);

        mListView = (AbsListView) view.findViewById(android.R.id.list);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // References must be looked up first, because the display and listener steps dereference
        // swipeRefreshLayout and spnScheduleType.
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tags the screen with Localytics every time the fragment resumes, not just the first time
        // it is shown.
        Localytics.tagScreen("Schedule View");

        //If we´re logged in, update the notifications icon count
        if (ScheduitData.getInstance(getActivity()).isLoggedIn())
            getNotificationsCount();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads with the center dialog whatever the request or result code; the only activity
        // started for a result here is MasterActivity, with code 90.
        super.onActivityResult(requestCode, resultCode, data);

        //refresh list
        getSchedule(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here with a ClassCastException
            // whose message names the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void getElementsReferences() {
        // getView() returns the inflated view here because this runs from onViewCreated.
        spnScheduleType = (Spinner) getView().findViewById(R.id.spnScheduleType);
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
    }

    @Override
    public void setElementsDisplays() {
        //Pull-to-Refresh color scheme
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        //Spinner options
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1,
                new String[] {"My Announcements", ScheduleType.Meetings.toString()});

        // Label order must match onItemSelected, which maps position 0 to MyAnnouncements and any
        // other position to Meetings.
        spnScheduleType.setAdapter(spinnerAdapter);
    }

    @Override
    public void setElementsListeners() {
        // The fragment is its own refresh listener, so a pull calls onRefresh.
        swipeRefreshLayout.setOnRefreshListener(this);

        // Nothing loads when the user is logged out, because the selection is then ignored and
        // scheduleType stays unchanged.
        spnScheduleType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                //If the user is logged in, fire the getSchedule
                if (ScheduitData.getInstance(getActivity()).isLoggedIn() && !firedSpinner) {
                    // Set before the fetch starts and cleared in the response callback, whatever
                    // it answers. Selections made while a request is pending are ignored, and
                    // the chosen type is not queued for later.
                    firedSpinner = true;
                    // For example, choosing the second entry (position 1) gives Meetings.
                    scheduleType = position == 0 ? ScheduleType.MyAnnouncements : ScheduleType.Meetings;
                    getSchedule(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onRefresh() {
        // Passes false because the swipe layout already shows its own spinner; this path does not
        // touch firedSpinner.
        getSchedule(false);
    }

    /**
     * Fetches the list of the selected type (Announcement || Meeting)
     */
    private void getSchedule(boolean showCenterProgress) {
        //Clear lists
        announcementsData.clear();
        // Both lists are cleared whatever the type, so switching type also empties the list not
        // being shown.
        meetingsData.clear();

        //show progress dialog if needed
        if (showCenterProgress)
            dialog = ScheduitUtils.getInstance().showProgress(getActivity(), "Loading...");

        switch (scheduleType) {
            case MyAnnouncements:
                //set array adapter
                final AdapterOwnAnnouncement ownAnnouncementAdapter = new AdapterOwnAnnouncement(getActivity(),
                        android.R.layout.simple_list_item_1,
                        announcementsData,
                        mListView);
                // A new adapter is built for every load and replaces the previous one on the list
                // view.
                mListView.setAdapter(ownAnnouncementAdapter);
                // Own announcements have no tap action, which also removes a meeting click
                // listener left over from an earlier load.
                mListView.setOnItemClickListener(null);

                //fetch announcements
                ScheduitAPI.getInstance(getActivity()).getUserAnnouncements(new IAPICallBackToActivity() {

                    @Override
                    public void APICallback(boolean success, int errorCode, String jsonData) {
                        if (success) {
                            try {
                                // Expects an object holding an "announcements" array; each element
                                // goes to Announcement as its JSON text, together with false and
                                // "user".
                                JSONArray jsonAnnouncements = new JSONObject(jsonData).getJSONArray("announcements");

                                for (int i = 0; i < jsonAnnouncements.length(); i++)
                                    announcementsData.add(new Announcement(jsonAnnouncements.get(i).toString(), false, "user"));

                                //refresh the list with the fetched announcements data
                                if (getActivity() == null) return;
                                // The adapter is notified through runOnUiThread so the list change
                                // happens on the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ownAnnouncementAdapter.notifyDataSetChanged();
                                    }
                                });

                                //Allow user to again fire the Spinner trigger
                                firedSpinner = false;
                            } catch (JSONException e) {
                                // A parse error is logged with the exception under the same event
                                // name the failure branch uses; no adapter refresh is posted in
                                // this path.
                                ScheduitAPI.getInstance(getActivity()).logEvent("Get User Announcements", 4, e);
                                //Allow user to again fire the Spinner trigger
                                firedSpinner = false;
                            }
                        }
                        else {
                            // The log text joins the error code and the raw body with " - ", so
                            // code 500 with body "x" gives "500 - x".
                            ScheduitAPI.getInstance(getActivity()).logEvent("Get User Announcements", 4, errorCode + " - " + jsonData);

                            //In case of error, just refresh the adapter
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Refreshing here makes the list show the empty state left by
                                    // the clear at the start of getSchedule.
                                    ownAnnouncementAdapter.notifyDataSetChanged();
                                }
                            });

                            //Allow user to again fire the Spinner trigger
                            firedSpinner = false;
                        }

                        // Runs after both success and failure; on a pull-to-refresh no new dialog
                        // was created, so it receives whatever the field already holds.
                        if (getActivity() != null) ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);

                        // Stops the pull indicator for every load, including spinner and
                        // activity-result loads that never started it.
                        if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                //this makes sure the loading icon stops rotating after refresh
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });

                    }
                });
                break;
            case Meetings:
                //Sets the list adapter
                final AdapterMeeting meetingAdapter = new AdapterMeeting(getActivity(),
                        android.R.layout.simple_list_item_1,
                        meetingsData);
                mListView.setAdapter(meetingAdapter);
                // A tap serializes the tapped meeting with Gson and passes it to MasterActivity
                // together with the "meeting" control type.
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent i = new Intent(getActivity(), MasterActivity.class);
                        i.putExtra("MASTER_CONTROL_TYPE", "meeting");

                        Gson gson = new Gson();
                        String jsonMeeting = gson.toJson(meetingsData.get(position));
                        i.putExtra("MASTER_CONTROL_EXTRA", jsonMeeting);

                        // The result comes back to onActivityResult, which reloads the list so any
                        // changes made there appear.
                        startActivityForResult(i, 90);
                    }
                });

                //fetch meetings
                ScheduitAPI.getInstance(getActivity()).getMeetingsForUser(new IAPICallBackToActivity() {

                    // Follows the same steps as the announcements callback, applied to
                    // meetingsData and meetingAdapter.
                    @Override
                    public void APICallback(boolean success, int errorCode, String jsonData) {
                        if (success) {
                            try {
                                // Expects a "meetings" array; each Meeting is built from the
                                // element's JSON text and the host activity.
                                JSONArray jsonMeetings = new JSONObject(jsonData).getJSONArray("meetings");

                                for (int i = 0; i < jsonMeetings.length(); i++)
                                    meetingsData.add(new Meeting(jsonMeetings.get(i).toString(), getActivity()));

                                //refresh the list with the fetched meetings data
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        meetingAdapter.notifyDataSetChanged();
                                    }
                                });

                                //Allow user to again fire the Spinner trigger
                                firedSpinner = false;
                            } catch (JSONException e) {
                                ScheduitAPI.getInstance(getActivity()).logEvent("Get Meetings for User", 4, e);
                                //Allow user to again fire the Spinner trigger
                                firedSpinner = false;
                            }
                        }
                        else {
                            // Logged in the same "code - body" form as announcement failures.
                            ScheduitAPI.getInstance(getActivity()).logEvent("Get Meetings for User", 4, errorCode + " - " + jsonData);

                            //In case of error, just refresh the adapter
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    meetingAdapter.notifyDataSetChanged();
                                }
                            });

                            //Allow user to again fire the Spinner trigger
                            firedSpinner = false;
                        }

                        // Dismisses the shared dialog field, as the announcements branch does.
                        if (getActivity() != null) ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);

                        if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                //this makes sure the loading icon stops rotating after refresh
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                });
                break;
        }
    }

    /**
     * Fires the request to the notifications count API.
     */
    @Override
    public void getNotificationsCount() {
        // Passes the host activity to Notification.getNotificationCounts; onResume calls this only
        // when the user is logged in.
        Notification.getNotificationCounts(getActivity());
    }
}

/*
 * Shows a paged, pull-to-refresh list of announcements filtered by one of four types (global,
 * nearby, home country, event), fetched through ScheduitAPI into announcementsData, which
 * AdapterAnnouncement renders. getAnnouncements picks the API call from announcementType. Its
 * callbacks parse the JSON on the UI thread, append Announcement objects and notify the adapter,
 * then clear isLoading, re-enable isScrollEnabled, dismiss the progress dialog and stop the swipe
 * spinner. The scroll listener asks for the next page once the last row is visible, using the
 * current row count as the skip offset. Filter changes, pull-to-refresh and OK results from child
 * activities clear the list and fetch from skip 0. onResume also reacts to flags set elsewhere
 * (justCameFromSignup, justInteractedWithEvent) by rebuilding the list or switching into or out of
 * event mode.
 */
package com.calvadex.scheduit.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvadex.scheduit.Activities.AnnouncementDetailActivity;
import com.calvadex.scheduit.Activities.AnnouncementPlaceActivity;
import com.calvadex.scheduit.Activities.EventDiscoveryActivity;
import com.calvadex.scheduit.Activities.MasterActivity;
import com.calvadex.scheduit.Objects.Adapters.AdapterAnnouncement;
import com.calvadex.scheduit.Objects.Announcement;
import com.calvadex.scheduit.Objects.Enums.AnnouncementType;
import com.calvadex.scheduit.Objects.Event;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.Interfaces.ILocation;
import com.calvadex.scheduit.Objects.Interfaces.INotification;
import com.calvadex.scheduit.Objects.Notification;
import com.calvadex.scheduit.Objects.Place;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.ScheduitApplication;
import com.calvadex.scheduit.Utils.Locator;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IActivity for the three view-setup steps run from onViewCreated,
 * SwipeRefreshLayout.OnRefreshListener for pull-to-refresh, and INotification for
 * getNotificationsCount.
 */
public class AnnouncementsFragment extends Fragment implements IActivity, SwipeRefreshLayout.OnRefreshListener, INotification {

    /**
     * Set from the host activity in onAttach and cleared in onDetach; the cast makes attaching to
     * a host without OnFragmentInteractionListener fail at once.
     */
    private OnFragmentInteractionListener mListener;

    private ImageButton btnAnnouncementsFilter;
    private AbsListView mListView;
    private ArrayAdapter mAdapter;
    /**
     * Renders announcementsData. It is created in onCreateView only for a logged-in user, or in
     * onResume right after sign-up, so it can be null, which onRefresh checks.
     */
    private AdapterAnnouncement adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button btnEventStatus;
    private RelativeLayout rlNoEventHolder;
    private Button btnDiscoverEvents;
    private TextView txtEventName;
    private Button btnAddAnnouncement;

    /**
     * Shared backing list: the adapter holds this same instance, so callbacks change it in place
     * and then call notifyDataSetChanged instead of replacing it. A reload from skip 0 must clear
     * it first, or the old rows would stay above the new page.
     */
    private List<Announcement> announcementsData = new ArrayList<Announcement>();
    /**
     * Chooses which endpoint getAnnouncements calls and which icon, button text and event views
     * are shown; it starts as Global in onCreate.
     */
    private AnnouncementType announcementType;
    /**
     * Set to true after a successful fetch. onCreateView skips its initial load when this is
     * already true, for example when only the view is recreated for the same fragment instance.
     */
    private Boolean didPopulateAnnouncements = false;
    /**
     * Guards scroll paging. It is set to true before a page request and cleared at the end of the
     * API callback, or when no location is found, so onScroll does not start a second request
     * while one is in flight.
     */
    private Boolean isLoading = false;
    /**
     * Skip offset of the last page request, equal to the row count at that moment. onScroll
     * compares it with totalItemCount so the same offset is not requested twice. It is reset to
     * NO_SKIP when the list is cleared for a reload.
     */
    private int lastSkip;

    /**
     * Request codes for startActivityForResult; onActivityResult reloads the list on RESULT_OK for
     * either of them.
     */
    private final int ANNOUNCEMENT_PLACE_ACTIVITY_REQUEST_CODE = 0;
    private final int ANNOUNCEMENT_DETAIL_ACTIVITY_REQUEST_CODE = 1;
    /**
     * Page size passed to each announcements API call.
     */
    private final int LIMIT_DEFAULT = 25;
    /**
     * Offset that fetches the first page.
     */
    private final int NO_SKIP = 0;
    /**
     * Request code of the coarse location permission request, matched in
     * onRequestPermissionsResult.
     */
    private final int LOCATION_PERMISSION_REQUEST_CODE = 0;
    private final String ANNOUNCE_YOUR_PRESENCE = "Announce your presence!";
    /**
     * Centered progress dialog, assigned only by loads that ask for it. Callbacks pass it to
     * dismissDialog when they finish, so it may still hold an earlier dialog or be null.
     */
    private ProgressDialog dialog;

    /**
     * Off while a request is being set up or is in flight (getAnnouncements clears it first) and
     * back on when a callback finishes. While it is off, onScroll ignores scroll events, including
     * the call AbsListView makes when a listener is attached.
     */
    private Boolean isScrollEnabled = false;
    /**
     * Pauses ImageLoader while the list is flung or dragged and resumes it when idle, and drives
     * infinite-scroll paging.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Only SCROLL_STATE_IDLE passes this test, since the two moving states are excluded.
            if (scrollState != SCROLL_STATE_FLING && scrollState != SCROLL_STATE_TOUCH_SCROLL) {
                ImageLoader.getInstance().resume();
            } else {
                ImageLoader.getInstance().pause();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (isScrollEnabled) {
                // True when the last adapter row is on screen. Example: with 25 rows and rows 20
                // to 24 visible, 20 + 5 >= 25, so the next page is requested with skip 25.
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
                // lastSkip != totalItemCount stops a repeat request for the same offset when the
                // previous page came back empty and the count did not grow. !isLoading stops a
                // second request while one is still running.
                if (loadMore && lastSkip != totalItemCount && !isLoading) {
                    isLoading = true;
                    lastSkip = totalItemCount;
                    // showCenterProgress is false, so paging adds rows without a blocking dialog.
                    getAnnouncements(lastSkip, false);
                }
            }
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public AnnouncementsFragment() {
        //Required empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new instance starts in Global mode; the chosen type is not written to
        // savedInstanceState.
        announcementType = AnnouncementType.Global;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_announcement, container, false);

        // The list, the adapter and the first load are set up only for a logged-in user. Otherwise
        // adapter stays null until onResume builds it after sign-up.
        if (ScheduitData.getInstance(getActivity()).isLoggedIn()) {
            //Set the adapter
            isScrollEnabled = false;
            // isScrollEnabled is false around setOnScrollListener because AbsListView calls
            // onScroll as soon as a listener is set, and with an empty list that call would
            // already look like the end of the list.
            mListView = (AbsListView) view.findViewById(android.R.id.list);
            mListView.setOnScrollListener(scrollListener);
            isScrollEnabled = true;

            // The layout id is only handed on to AdapterAnnouncement, which gets announcementsData
            // by reference.
            adapter = new AdapterAnnouncement(getActivity(), android.R.layout.simple_list_item_1, announcementsData);
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Opens MasterActivity in "announcement" mode, with the tapped Announcement
                    // serialized to JSON by Gson as the extra. position indexes announcementsData
                    // directly, so the list and the adapter must stay in step.
                    Intent i  = new Intent(getActivity(), MasterActivity.class);
                    i.putExtra("MASTER_CONTROL_TYPE", "announcement");
                    Gson gson = new Gson();
                    String jsonAnnouncement = gson.toJson(announcementsData.get(position));
                    i.putExtra("MASTER_CONTROL_EXTRA", jsonAnnouncement);
                    startActivity(i);
                }
            });

            //Get announcements (if not yet populated); right after sign-up or sign-in onResume loads them
            if (!didPopulateAnnouncements && !ScheduitApplication.justCameFromSignup) {
                // On a fresh instance lastSkip is 0, so this loads the first page with the
                // centered progress dialog.
                getAnnouncements(lastSkip, true);
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getElementsReferences must run first, since the calls after it use the views it looks
        // up. onViewCreated follows onCreateView, so getView() is already set here.
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
        showFilterIcon();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tags the screen for Localytics analytics on each resume.
        Localytics.tagScreen("Announcements View");

        //Check if user just signed up
        if (ScheduitApplication.justCameFromSignup) {
            //Personalize Localytics analytics
            User currUser = ScheduitData.getInstance(getActivity()).getCurrentUser();
            // Relies on getCurrentUser returning a user once justCameFromSignup is set, since its
            // id, email and name are read without a null check.
            Localytics.setCustomerId(currUser.getUserId().toString());
            Localytics.setCustomerEmail(currUser.getUserEmail());
            Localytics.setCustomerFullName(currUser.getDisplayName());

            //Log user info in Crashlytics
            Crashlytics.setUserEmail(currUser.getUserEmail());

            //Define list
            isScrollEnabled = false;
            // The list is built here because onCreateView skipped it while the user was not yet
            // logged in; getView() is available because onResume runs after onViewCreated.
            mListView = (AbsListView) getView().findViewById(android.R.id.list);
            mListView.setOnScrollListener(scrollListener);
            isScrollEnabled = true;

            adapter = new AdapterAnnouncement(getActivity(), android.R.layout.simple_list_item_1, announcementsData);
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent i  = new Intent(getActivity(), MasterActivity.class);
                    i.putExtra("MASTER_CONTROL_TYPE", "announcement");
                    Gson gson = new Gson();
                    String jsonAnnouncement = gson.toJson(announcementsData.get(position));
                    i.putExtra("MASTER_CONTROL_EXTRA", jsonAnnouncement);
                    startActivity(i);
                }
            });

            //Refresh the data
            announcementsData.clear();
            // Loads the first page without the centered dialog.
            getAnnouncements(NO_SKIP, false);

            // Cleared so later resumes do not rebuild the list, reload or fetch subscriptions
            // again.
            ScheduitApplication.justCameFromSignup = false;

            //Get subscribed events in the background
            getSubscribedEventsInBackground();
        }

        //Get notifications count, if user is logged in
        if (ScheduitData.getInstance(getActivity()).isLoggedIn()) {
            getNotificationsCount();
        }

        // Leaves event mode when no event is selected any more: it restores the Global icon,
        // button text, tag and larger font, hides the event views and reloads from the first page.
        if (ScheduitData.getInstance(getActivity()).getSelectedEvent() == null && announcementType == AnnouncementType.Event) {
            announcementType = AnnouncementType.Global;
            btnAnnouncementsFilter.setImageResource(R.drawable.ic_globe);
            btnAddAnnouncement.setText(ANNOUNCE_YOUR_PRESENCE);
            btnAddAnnouncement.setTag(AnnouncementType.Global);

            changeFontSize(false);

            btnEventStatus.setVisibility(View.GONE);
            txtEventName.setVisibility(View.GONE);

            announcementsData.clear();
            lastSkip = NO_SKIP;
            getAnnouncements(NO_SKIP, false);

            // The flag is consumed here as well, so the next branch cannot switch straight back to
            // event mode on a later resume.
            ScheduitData.getInstance(getActivity()).justInteractedWithEvent = false;
        } else if (ScheduitData.getInstance(getActivity()).justInteractedWithEvent) {
            announcementType = AnnouncementType.Event;
            btnAnnouncementsFilter.setImageResource(R.drawable.ic_calendar_thick);
            btnAddAnnouncement.setText("Announce your presence at this event");
            btnAddAnnouncement.setTag(AnnouncementType.Event);

            changeFontSize(true);

            btnEventStatus.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            rlNoEventHolder.setVisibility(View.GONE);
            txtEventName.setVisibility(View.VISIBLE);

            if (ScheduitData.getInstance(getActivity()).getSelectedEvent() != null) {
                // Html.fromHtml renders markup or entities in the event name, while the filter
                // dialog sets the name as plain text.
                txtEventName.setText(Html.fromHtml(ScheduitData.getInstance(getActivity()).getSelectedEvent().getName()));
            }
            btnEventStatus.setText("Discover Events");

            announcementsData.clear();
            lastSkip = NO_SKIP;
            getAnnouncements(NO_SKIP, false);

            ScheduitData.getInstance(getActivity()).justInteractedWithEvent = false;
        }
    }

    /**
     * A successful result from either the place picker or the detail screen reloads from the first
     * page with the centered dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ANNOUNCEMENT_PLACE_ACTIVITY_REQUEST_CODE || requestCode == ANNOUNCEMENT_DETAIL_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Posting through runOnUiThread keeps the list change and the dialog on the main
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        announcementsData.clear();
                        lastSkip = NO_SKIP;
                        getAnnouncements(NO_SKIP, true);
                    }
                });
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast checks the contract at attach time; the caught exception is rethrown with a
            // clearer message.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Rebuilds the locally stored subscriptions from the server: each element of the "events"
     * array whose subscribed flag is set is stored, and then the first stored subscription becomes
     * the selected event.
     */
    private void getSubscribedEventsInBackground() {
        // A logged-out user is unsubscribed locally, but the API call below still runs.
        if (!ScheduitData.getInstance(getActivity()).isLoggedIn()) {
            ScheduitData.getInstance(getActivity()).unsubscribeFromEvents();
        }

        ScheduitAPI.getInstance(getActivity()).getAllEvents(new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, String jsonData) {
                if (success) {
                    try {
                        JSONObject jsonResponse = new JSONObject(jsonData);
                        JSONArray events = jsonResponse.getJSONArray("events");
                        for (int i = 0; i < events.length(); i++) {
                            // Each Event is built from the string form of its raw JSON element.
                            Event currEvent = new Event(events.get(i).toString());
                            if (currEvent != null) {
                                if (currEvent.getSubscribed()) {
                                    ScheduitData.getInstance(getActivity()).subscribeToEvent(currEvent);
                                }
                            }
                        }

                        //Set the selected event (default: first one from the list of subscribed events)
                        List<Event> subscribedEvents = ScheduitData.getInstance(getActivity()).getSubscribedEvents();
                        // With no subscriptions, the selected event is left as it was.
                        if (subscribedEvents.size() > 0) {
                            ScheduitData.getInstance(getActivity()).setSelectedEvent(subscribedEvents.get(0));
                        }
                    } catch (JSONException error) {
                        // Parse failures are only logged; events stored before the failure stay
                        // subscribed.
                        ScheduitAPI.getInstance(getActivity()).logEvent("Get All Events", 4, error);
                    }
                }
            }
        });
    }

    /**
     * Syncs the filter icon with announcementType. setElementsDisplays sets the same icons, so
     * both switches must agree when a type is added.
     */
    private void showFilterIcon() {
        switch (announcementType) {
            case Global :
                btnAnnouncementsFilter.setImageResource(R.drawable.ic_globe);
                break;
            case Nearby :
                btnAnnouncementsFilter.setImageResource(R.drawable.ic_location);
                break;
            case Home :
                btnAnnouncementsFilter.setImageResource(R.drawable.ic_home);
                break;
            case Event :
                btnAnnouncementsFilter.setImageResource(R.drawable.ic_calendar_thick);
                break;
        }
    }

    @Override
    public void getElementsReferences() {
        btnAnnouncementsFilter = (ImageButton) getView().findViewById(R.id.btnAnnouncementsFilter);
        btnAddAnnouncement = (Button) getView().findViewById(R.id.btnAddAnnouncement);
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
        btnEventStatus = (Button) getView().findViewById(R.id.btnEventStatus);
        rlNoEventHolder = (RelativeLayout) getView().findViewById(R.id.rlNoEventHolder);
        btnDiscoverEvents = (Button) getView().findViewById(R.id.btnDiscoverEvents);
        txtEventName = (TextView) getView().findViewById(R.id.txtEventName);
    }

    @Override
    public void setElementsDisplays() {
        switch (announcementType) {
            case Global :
                btnAnnouncementsFilter.setImageResource(R.drawable.ic_globe);
                btnEventStatus.setVisibility(View.GONE);
                break;
            case Nearby :
                btnAnnouncementsFilter.setImageResource(R.drawable.ic_location);
                btnEventStatus.setVisibility(View.GONE);
                break;
            case Home :
                btnAnnouncementsFilter.setImageResource(R.drawable.ic_home);
                btnEventStatus.setVisibility(View.GONE);
                break;
            case Event :
                if (ScheduitData.getInstance(getActivity()).getSubscribedEvents().size() > 0) {
                    btnEventStatus.setText("Discover Events");
                }
                break;
        }
    }

    @Override
    public void setElementsListeners() {
        // Opens a chooser filled from the announcement_type string array. The which index maps to
        // types by position 0 to 3, so the array order must match these cases.
        btnAnnouncementsFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Create alertdialog builder
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.SimpleDialogStyle);
                //Get string array
                String[] itemsToShow = getResources().getStringArray(R.array.announcement_type);
                //Set items
                builder.setItems(itemsToShow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cases 0 to 2 run the same steps: show the list, hide the no-event
                        // placeholder, clear the data, set the type and its icon, restore the
                        // default button text, hide the event views and use the larger font.
                        switch (which) {
                            case 0 : //Global
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                rlNoEventHolder.setVisibility(View.GONE);
                                announcementsData.clear();
                                announcementType = AnnouncementType.Global;
                                btnAnnouncementsFilter.setImageResource(R.drawable.ic_globe);
                                btnAddAnnouncement.setText(ANNOUNCE_YOUR_PRESENCE);
                                btnEventStatus.setVisibility(View.GONE);
                                txtEventName.setVisibility(View.GONE);

                                changeFontSize(false);
                                break;
                            case 1 : //Nearby
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                rlNoEventHolder.setVisibility(View.GONE);
                                announcementsData.clear();
                                announcementType = AnnouncementType.Nearby;
                                btnAnnouncementsFilter.setImageResource(R.drawable.ic_location);
                                btnAddAnnouncement.setText(ANNOUNCE_YOUR_PRESENCE);
                                btnEventStatus.setVisibility(View.GONE);
                                txtEventName.setVisibility(View.GONE);

                                changeFontSize(false);
                                break;
                            case 2 : //Home
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                rlNoEventHolder.setVisibility(View.GONE);
                                announcementsData.clear();
                                announcementType = AnnouncementType.Home;
                                btnAnnouncementsFilter.setImageResource(R.drawable.ic_home);
                                btnAddAnnouncement.setText(ANNOUNCE_YOUR_PRESENCE);
                                btnEventStatus.setVisibility(View.GONE);
                                txtEventName.setVisibility(View.GONE);

                                changeFontSize(false);
                                break;
                            case 3 : //Event
                                btnAnnouncementsFilter.setImageResource(R.drawable.ic_calendar_thick);
                                // Event mode needs at least one subscription. With none, the
                                // no-event placeholder replaces the list and the handler returns
                                // before the reload, so announcementType and the data are
                                // unchanged even though the icon now shows the calendar.
                                List<Event> subscribedEvents = ScheduitData.getInstance(getActivity()).getSubscribedEvents();
                                if (subscribedEvents.size() > 0) {
                                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                                    rlNoEventHolder.setVisibility(View.GONE);
                                    announcementsData.clear();
                                    announcementType = AnnouncementType.Event;
                                    btnAddAnnouncement.setText("Announce your presence at this event");
                                    btnEventStatus.setVisibility(View.VISIBLE);
                                    txtEventName.setVisibility(View.VISIBLE);

                                    //Show event data
                                    btnEventStatus.setText("Discover Events");
                                    // Reads getSelectedEvent without a null check, relying on a
                                    // selected event being set whenever subscriptions exist.
                                    txtEventName.setText(ScheduitData.getInstance(getActivity()).getSelectedEvent().getName());

                                    changeFontSize(true);
                                } else {
                                    swipeRefreshLayout.setVisibility(View.GONE);
                                    rlNoEventHolder.setVisibility(View.VISIBLE);
                                    return;
                                }
                                break;
                        }

                        // The click handler of btnAddAnnouncement reads this tag to choose between
                        // the event flow and the place flow.
                        btnAddAnnouncement.setTag(announcementType);

                        //Refresh data
                        lastSkip = NO_SKIP;
                        // Reloads the first page of the new type with the centered dialog.
                        getAnnouncements(NO_SKIP, true);
                    }
                });
                //Create alertdialog
                AlertDialog alertDialog = builder.create();
                //Show alertdialog
                alertDialog.show();
            }
        });

        btnAddAnnouncement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enum constants are singletons, so comparing references is enough. The tag is
                // null until a filter is chosen or onResume sets it, and then the else branch
                // opens the place picker.
                if (btnAddAnnouncement.getTag() == AnnouncementType.Event) {
                    Event event = ScheduitData.getInstance(getActivity()).getSelectedEvent();
                    // Copies the id, country code, name and coordinates of the selected event's
                    // place into a new Place, then passes it as Gson JSON to
                    // AnnouncementDetailActivity with IS_EVENT set, skipping the place picker.
                    Place place = new Place();
                    place.setPlaceId(event.getPlace().getPlaceId());
                    place.setCountryIso(event.getPlace().getCountryIso());
                    place.setName(event.getPlace().getName());
                    place.setLatLng(new LatLng(event.getPlace().getLatLng().latitude, event.getPlace().getLatLng().longitude));

                    Gson gson = new Gson();
                    String jsonPlace = gson.toJson(place);

                    Intent i = new Intent(getActivity(), AnnouncementDetailActivity.class);
                    i.putExtra("PLACE", jsonPlace);
                    i.putExtra("IS_EVENT", true);
                    startActivityForResult(i, ANNOUNCEMENT_DETAIL_ACTIVITY_REQUEST_CODE);
                } else {
                    // The other types start with the place picker. Both activities report back
                    // through onActivityResult, which reloads on RESULT_OK.
                    Intent i = new Intent(getActivity(), AnnouncementPlaceActivity.class);
                    startActivityForResult(i, ANNOUNCEMENT_PLACE_ACTIVITY_REQUEST_CODE);
                }
            }
        });

        btnEventStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discovery opens from this button only when at least one event is subscribed;
                // btnDiscoverEvents in the placeholder opens it without that check.
                if (ScheduitData.getInstance(getActivity()).getSubscribedEvents().size() > 0) {
                    Intent i = new Intent();
                    i.setClass(getActivity(), EventDiscoveryActivity.class);
                    startActivity(i);
                }
            }
        });

        // Pull-to-refresh calls this fragment's onRefresh; the spinner is stopped by the load
        // callbacks.
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                                               android.R.color.holo_green_light,
                                               android.R.color.holo_orange_light,
                                               android.R.color.holo_red_light);

        btnDiscoverEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), EventDiscoveryActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Sets the text size of btnAddAnnouncement in sp by screen density; decrease is passed for the
     * longer event-mode label. Example: density 2.0 gives 14 with decrease and 16 without it;
     * density 0.75 gives 12 or 14.
     */
    private void changeFontSize(boolean decrease) {
        //Correct font size based on device density
        float density = getResources().getDisplayMetrics().density;
        if (decrease) {
            if (density <= 1) {
                btnAddAnnouncement.setTextSize(12);
            } else if (density <= 3) {
                btnAddAnnouncement.setTextSize(14);
            } else {
                btnAddAnnouncement.setTextSize(16);
            }
        } else {
            if (density <= 1) {
                btnAddAnnouncement.setTextSize(14);
            } else if (density <= 3) {
                btnAddAnnouncement.setTextSize(16);
            } else {
                btnAddAnnouncement.setTextSize(16);
            }
        }
    }

    /**
     * Returns true only when coarse location is already granted. Otherwise it starts a permission
     * request and returns false, and onRequestPermissionsResult reloads once a grant arrives here.
     */
    private boolean hasLocationPermission() {
        Boolean hasPermission = false;

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_PERMISSION_REQUEST_CODE);
            } else {
                //No explanation needed, so request permission
                requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_PERMISSION_REQUEST_CODE);
            }
        } else {
            //Already has permission
            hasPermission = true;
        }
        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            //An interrupted request returns no results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Retries the load from the first page with the centered dialog now that the
                // permission has been granted.
                getAnnouncements(NO_SKIP, true);
            }
        }
    }

    /* This is called from the SwipeRefreshLayout.OnRefreshListener, when requesting a "pull-to-refresh" */
    @Override
    public void onRefresh() {
        // Without a login the list was never built (onCreateView), so there is nothing to reload.
        if (adapter == null) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        // Clearing and notifying first empties the visible list at once. The new page is appended
        // by the callback, which also stops the swipe spinner.
        announcementsData.clear();
        adapter.notifyDataSetChanged();
        lastSkip = NO_SKIP;
        getAnnouncements(NO_SKIP, false);
    }

    /**
     * Gets a location from Locator, then requests a page of nearby announcements at the given
     * skip. A null location ends the load instead: isLoading is cleared, the dialog is dismissed,
     * the list is emptied, the spinner is stopped and a snackbar is shown.
     */
    private void getLocationAndNearbyAnnouncements(final int skip) {
        Locator.getInstance(getActivity()).getLocation(new ILocation() {
            @Override
            public void getLocation(Location currLocation) {
                if (currLocation == null) {
                    isLoading = false;
                    ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);

                    // getActivity() is null once the fragment has detached, so each UI post is
                    // guarded by this check.
                    if (!(getActivity() == null)) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                announcementsData.clear();
                                adapter.notifyDataSetChanged();
                                swipeRefreshLayout.setRefreshing(false);
                                Snackbar.make(mListView, "Enable location", Snackbar.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    // Passes the location, LIMIT_DEFAULT and the skip offset; the flag argument is
                    // true, as in the other two loaders.
                    ScheduitAPI.getInstance(getActivity()).getNearbyAnnouncements(currLocation, LIMIT_DEFAULT, skip, true, new IAPICallBackToActivity() {
                        @Override
                        public void APICallback(boolean success, int errorCode, String jsonData) {
                            if (success) {
                                try {
                                    //Process the new data returned from the API call
                                    if (getActivity() == null) {
                                        return;
                                    }

                                    // Parsing and appending happen inside the UI-thread runnable,
                                    // so announcementsData changes only on the main thread, where
                                    // the adapter reads it.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                JSONObject jsonResponse = new JSONObject(jsonData);
                                                JSONArray announcements = jsonResponse.getJSONArray("announcements");
                                                for (int i = 0; i < announcements.length(); i++) {
                                                    // Each element is converted to a string and passed
                                                    // to the Announcement constructor with true and
                                                    // "user", the same arguments the other loaders use.
                                                    announcementsData.add(new Announcement(announcements.get(i).toString(), true, "user"));
                                                }
                                            } catch (JSONException error) {
                                                ScheduitAPI.getInstance(getActivity()).logEvent("Get Nearby Announcements", 4, error);
                                                ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                                            }
                                            adapter.notifyDataSetChanged();
                                            ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                                        }
                                    });

                                    // Set right after the runnable is posted, before parsing has
                                    // run, so a parse failure still counts as populated.
                                    didPopulateAnnouncements = true;
                                    ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                                } catch (Exception error) {
                                    ScheduitAPI.getInstance(getActivity()).logEvent("Get Nearby Announcements", 4, error);
                                    ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                                }
                            } else {
                                // A failure logs the error code and the response body;
                                // notifyDataSetChanged then redraws whatever the list holds, which
                                // is empty after a reload.
                                ScheduitAPI.getInstance(getActivity()).logEvent("Get Nearby Announcements", 4, errorCode + " - " + jsonData);

                                if (getActivity() == null) {
                                    return;
                                }

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                        ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                                    }
                                });
                            }
                            // Re-enables scroll paging, clears isLoading so it can ask for the next
                            // page, and stops the pull-to-refresh spinner.
                            isScrollEnabled = true;
                            isLoading = false;
                            ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                            if (!(getActivity() == null)) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Central loader. It disables scroll paging, then by announcementType either checks the
     * permission and loads nearby announcements, or calls the country or event endpoint with
     * LIMIT_DEFAULT and skip. showCenterProgress decides whether a blocking dialog appears;
     * paging, pull-to-refresh and resume reloads pass false.
     */
    private void getAnnouncements(int skip, final boolean showCenterProgress) {
        isScrollEnabled = false;
        switch (announcementType) {
            case Nearby: //Nearby
                if (hasLocationPermission()) {
                    if (showCenterProgress)
                        dialog = ScheduitUtils.getInstance().showProgress(getActivity(), "Loading...");

                    getLocationAndNearbyAnnouncements(skip);
                } else {
                    // hasLocationPermission has just started a request in this case; the snackbar
                    // explains the missing results and the swipe spinner is stopped.
                    Snackbar.make(mListView, "Enable location permission", Snackbar.LENGTH_LONG).show();
                    swipeRefreshLayout.setRefreshing(false);
                }
                break;
            // Handles Global and Home. Java matches the Event case by its label, so having default
            // before it does not change the result.
            default: //Global and Home
                if (showCenterProgress)
                    dialog = ScheduitUtils.getInstance().showProgress(getActivity(), "Loading...");

                //Global announcements use an empty country code
                String countryIso = announcementType == AnnouncementType.Global ? ""
                        : ScheduitData.getInstance(getActivity()).getCurrentUser().getHomeLocationIso();
                // For Home, the current user's home country ISO code filters the results, so
                // getCurrentUser must return a user here.
                ScheduitAPI.getInstance(getActivity()).getCountryAnnouncements(countryIso, LIMIT_DEFAULT, skip, true, new IAPICallBackToActivity() {
                    @Override
                    public void APICallback(boolean success, int errorCode, String jsonData) {
                        if (success) {
                            try {
                                //Process the new data returned from the API call
                                if (getActivity() == null) {
                                    return;
                                }

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject jsonResponse = new JSONObject(jsonData);
                                            JSONArray announcements = jsonResponse.getJSONArray("announcements");
                                            for (int i = 0; i < announcements.length(); i++) {
                                                announcementsData.add(new Announcement(announcements.get(i).toString(), true, "user"));
                                            }
                                        } catch (JSONException error) {
                                            ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                                            ScheduitAPI.getInstance(getActivity()).logEvent("Get Announcements", 4, error);
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                });

                                // As in the nearby loader, this is set before the posted parse has
                                // run.
                                didPopulateAnnouncements = true;
                            } catch (Exception error) {
                                ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                                ScheduitAPI.getInstance(getActivity()).logEvent("Get Announcements", 4, error);
                            }
                        } else {
                            ScheduitAPI.getInstance(getActivity()).logEvent("Get Announcements", 4, errorCode + " - " + jsonData);

                            if (getActivity() == null) {
                                return;
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                        // Runs after both success and failure, except when the fragment has
                        // detached, where the early returns skip it. It re-enables paging, allows
                        // the next page request and stops the spinner.
                        isScrollEnabled = true;
                        isLoading = false;
                        ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                        if (!(getActivity() == null)) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    }
                });

                break;
            case Event: //Event
                if (showCenterProgress)
                    dialog = ScheduitUtils.getInstance().showProgress(getActivity(), "Loading...");

                // No event argument is passed to this request; only the page size and the skip
                // offset change between calls.
                ScheduitAPI.getInstance(getActivity()).getEventAnnouncements(LIMIT_DEFAULT, skip, true, new IAPICallBackToActivity() {
                    @Override
                    public void APICallback(boolean success, int errorCode, String jsonData) {
                        if (success) {
                            try {
                                //Process the new data returned from the API call
                                if (getActivity() == null) {
                                    return;
                                }

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject jsonResponse = new JSONObject(jsonData);
                                            JSONArray announcements = jsonResponse.getJSONArray("announcements");
                                            for (int i = 0; i < announcements.length(); i++) {
                                                announcementsData.add(new Announcement(announcements.get(i).toString(), true, "user"));
                                            }
                                        } catch (JSONException error) {
                                            ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                                            ScheduitAPI.getInstance(getActivity()).logEvent("Get Announcements", 5, error);
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                });

                                didPopulateAnnouncements = true;
                            } catch (Exception error) {
                                ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                                ScheduitAPI.getInstance(getActivity()).logEvent("Get Announcements", 5, error);
                            }
                        } else {
                            ScheduitAPI.getInstance(getActivity()).logEvent("Get Announcements", 5, errorCode + " - " + jsonData);

                            if (getActivity() == null) {
                                return;
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                        isScrollEnabled = true;
                        isLoading = false;
                        ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                        if (!(getActivity() == null)) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    }
                });

                break;
        }
    }

    @Override
    public void getNotificationsCount() {
        // Delegates to Notification.getNotificationCounts with the host activity; onResume calls
        // it for logged-in users.
        Notification.getNotificationCounts(getActivity());
    }

    /**
     * Contract the host activity must implement; onAttach enforces it with a cast.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }
}

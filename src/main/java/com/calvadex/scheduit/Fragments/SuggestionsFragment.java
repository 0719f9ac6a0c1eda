/*
 * Shows a paged list of suggested users that the user can pull to refresh, in either a general
 * (Home) mode or a location-based (Nearby) mode picked from a spinner. Each page of up to 25 users
 * is fetched through ScheduitAPI.getSuggestedUsers, and every JSON entry is parsed into a User and
 * appended to usersData, the list that the AdapterUser renders. Scrolling to the bottom asks for
 * the next page, using the current row count as the skip offset. Changing the spinner or
 * refreshing clears the list and reloads from offset zero. The flags isLoading and lastSkip and
 * the shared progress dialog tie the scroll listener to the asynchronous API callbacks. Tapping a
 * row opens MasterActivity with that user serialized as JSON.
 */
package com.calvadex.scheduit.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvadex.scheduit.Activities.MasterActivity;
import com.calvadex.scheduit.Objects.Adapters.AdapterUser;
import com.calvadex.scheduit.Objects.Enums.SuggestionType;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.Interfaces.ILocation;
import com.calvadex.scheduit.Objects.Interfaces.INotification;
import com.calvadex.scheduit.Objects.Notification;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.Locator;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionsFragment extends Fragment implements IActivity, SwipeRefreshLayout.OnRefreshListener, INotification {

    /**
     * Holds the host activity from onAttach and is cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    private AbsListView mListView;
    private ArrayAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Renders usersData by reference, so code that adds to or clears that list must then call
     * notifyDataSetChanged.
     */
    private AdapterUser adapter;
    /**
     * Holds the backing rows for the list, appended across pages and cleared on a spinner change
     * or a refresh; the click handler reads it by row position.
     */
    private List<User> usersData = new ArrayList<User>();
    /**
     * Set to true by the scroll listener before it requests the next page and reset in the API
     * callbacks, so scrolling cannot start overlapping page requests.
     */
    private Boolean isLoading = false;
    /**
     * Page size sent as the limit on every suggestion request.
     */
    private final int LIMIT_DEFAULT = 25;
    private final int NO_SKIP = 0;
    /**
     * Offset of the last page that was requested; the scroll listener compares it with the row
     * count so it does not ask for the same offset twice.
     */
    private int lastSkip;
    /**
     * Matched against the code in onRequestPermissionsResult to spot the location request.
     */
    private final int LOCATION_PERMISSION_REQUEST_CODE = 0;
    /**
     * While false, onScroll ignores events and cannot trigger a load.
     */
    private Boolean isScrollEnabled = false, isFirstTime = true;
    /**
     * Current centre progress dialog; getSuggestions reuses it while it is showing, and the
     * callbacks dismiss it.
     */
    private ProgressDialog dialog;
    private Button btnAddAnnouncement;
    private Spinner spnSuggestionType;
    /**
     * Selects the branch getSuggestions takes; the spinner handler sets it by position.
     */
    private SuggestionType suggestionType;

    public SuggestionsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Home is the default, so the general suggestions are used until the spinner picks Nearby.
        suggestionType = SuggestionType.Home;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_suggestion_list, container, false);

        // Set the adapter
        isScrollEnabled = false;
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        // Scroll handling is switched off around attaching the listener, so an onScroll that
        // happens during setup cannot start a load.
        mListView.setOnScrollListener(scrollListener);
        isScrollEnabled = true;

        // Wraps usersData itself rather than a copy, which is why the callbacks only need
        // notifyDataSetChanged after they append.
        adapter = new AdapterUser(getActivity(), android.R.layout.simple_list_item_1, usersData);

        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Pass in the data for the user object for it to render it
                Intent i = new Intent(getActivity(), MasterActivity.class);
                // MasterActivity receives a type marker together with the user as Gson JSON in
                // MASTER_CONTROL_EXTRA.
                i.putExtra("MASTER_CONTROL_TYPE", "user");

                Gson gson = new Gson();
                // The row position is used as a direct index into usersData, so rows and list
                // entries must stay in the same order.
                String jsonUser = gson.toJson(usersData.get(position));
                i.putExtra("MASTER_CONTROL_EXTRA", jsonUser);

                startActivity(i);

            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // References must be found before the display and listener setup use them, and getView
        // returns the inflated view only once onCreateView has returned, which is why this runs
        // here.
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        Localytics.tagScreen("Suggestions View");

        // Notification counts are fetched on every resume, but only for a logged-in user.
        if (ScheduitData.getInstance(getActivity()).isLoggedIn()) {
            getNotificationsCount();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Fails at once with a readable message if the host activity does not implement the
            // listener interface.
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
        spnSuggestionType = (Spinner) getView().findViewById(R.id.spnSuggestionType);
        btnAddAnnouncement = (Button) getView().findViewById(R.id.btnAddAnnouncement);

        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
    }

    @Override
    public void setElementsDisplays() {
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // The order is Home then Nearby; the position mapping in onItemSelected depends on it.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new String[]{SuggestionType.Home.toString(), SuggestionType.Nearby.toString()});

        spnSuggestionType.setAdapter(spinnerAdapter);
    }

    @Override
    public void setElementsListeners() {
        swipeRefreshLayout.setOnRefreshListener(this);

        spnSuggestionType.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Clear previous data
                usersData.clear();

                // Position 0 maps to Home and any other position to Nearby.
                suggestionType = position == 0 ? SuggestionType.Home : SuggestionType.Nearby;

                // Resetting lastSkip lets scroll paging start again from the first page.
                lastSkip = NO_SKIP;
                // The list is now empty, so the centre progress dialog is shown instead of the
                // swipe indicator.
                getSuggestions(NO_SKIP, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Determine whether the user still has to grant location permission or not.
     *
     * @return A boolean determining whether we have the location permission
     */
    private boolean hasLocationPermission() {
        // Returns true only when coarse location is already granted. Otherwise it fires a
        // permission request and returns false, and the answer arrives later in
        // onRequestPermissionsResult. The same request is made whether or not a rationale should
        // be shown.
        boolean hasPermission = false;

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                requestPermissions(
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        LOCATION_PERMISSION_REQUEST_CODE);
            } else {
                requestPermissions(
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        LOCATION_PERMISSION_REQUEST_CODE);
            }
        } else {
            hasPermission = true;
        }

        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Make sure it's our original location request
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request code is handled here. A grant reloads from the start with the
        // centre progress dialog.
        // An interrupted request returns no results, which counts as not granted.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getSuggestions(NO_SKIP, true);
        } else if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // On denial, any showing progress dialog is dismissed and nulled, so the next
            // getSuggestions call creates a fresh one.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                adapter.notifyDataSetChanged();
                dialog = null;
            }
        }
    }

    @Override
    public void onRefresh() {

        // Clear the previous data
        usersData.clear();

        // Refresh Action
        lastSkip = NO_SKIP;
        // Passes false because the swipe layout already shows its own refresh indicator.
        getSuggestions(NO_SKIP, false);
    }

    /**
     * Gets the current location and loads the suggested users near it.
     *
     * @param skip number of users already loaded
     */
    private void getLocationAndNearbySuggestions(final int skip) {
        // Locator answers through a callback, and a null location is handled as location
        // unavailable.
        Locator.getInstance(getActivity()).getLocation(new ILocation() {
            @Override
            public void getLocation(Location currLocation) {

                if (currLocation != null) {

                    // Proceed
                    ScheduitAPI.getInstance(getActivity()).getSuggestedUsers(currLocation, LIMIT_DEFAULT, skip, new IAPICallBackToActivity() {
                        @Override
                        public void APICallback(boolean success, int errorCode, final String jsonData) {
                            if (success) {
                                try {
                                    // The fragment may have detached while the request was in
                                    // flight, and there is then no activity to post to.
                                    if (getActivity() == null) {
                                        // Fragment is no longer attached, nothing to update
                                        return;
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {

                                            JSONObject resultObj;
                                            try {
                                                // The response must be an object with a "users"
                                                // array; each element's string form goes to the User
                                                // constructor, so one malformed element aborts the
                                                // rest of that page.
                                                resultObj = new JSONObject(jsonData);

                                                JSONArray users = resultObj.getJSONArray("users");

                                                for (int i = 0; i < users.length(); i++) {
                                                    User user = new User(users.get(i).toString(), false, "user");
                                                    usersData.add(user);
                                                }

                                                adapter.notifyDataSetChanged();
                                            } catch (Exception e) {
                                                ScheduitAPI.getInstance(getActivity()).logEvent("Get Suggested Users", 3, e);
                                                ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    ScheduitAPI.getInstance(getActivity()).logEvent("Get Suggested Users", 3, e);
                                    ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                                }

                                // Runs straight after posting the parsing runnable, so the dialog
                                // can close before the new rows are added.
                                ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                            } else {
                                ScheduitAPI.getInstance(getActivity()).logEvent("Get Suggested Users", 3, errorCode + " - " + jsonData);

                                if (getActivity() == null) {
                                    // Fragment is no longer attached, nothing to update
                                    return;
                                }

                                getActivity().runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyDataSetChanged();
                                                ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                                            }
                                        }
                                );

                            }

                            // Cleared on both success and failure so the next scroll to the bottom
                            // can load again.
                            isLoading = false;

                            getActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            swipeRefreshLayout.setRefreshing(false);
                                            ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                                        }
                                    }
                            );
                        }
                    });
                } else {
                    // No location available: stop loading and remove the progress dialog
                    isLoading = false;

                    // With no location nothing is fetched, so loading ends here.
                    ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);

                    // Notify the List view that it is done updating the data
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {

                            adapter.notifyDataSetChanged();
                            swipeRefreshLayout.setRefreshing(false);

                            // The snackbar is anchored to the list view to tell the user why
                            // nothing loaded.
                            Snackbar.make(mListView, "Location is disabled", Snackbar.LENGTH_LONG).show();

                        }
                    });
                }

            }
        });
    }

    /**
     * Loads one page starting at offset skip. When showCenterProgress is true and no dialog is
     * showing, it creates one; otherwise any existing dialog is reused. Home goes through the
     * default branch, and Nearby first needs the location permission.
     */
    private void getSuggestions(final int skip, boolean showCenterProgress) {
        if (showCenterProgress && (dialog == null || !dialog.isShowing())) {
            // New dialog
            dialog = ScheduitUtils.getInstance().showProgress(getActivity(), "Loading...");
        }

        switch (suggestionType) {
            default:
                // A null location asks for the general suggestions, with no position sent.
                ScheduitAPI.getInstance(getActivity()).getSuggestedUsers(null, LIMIT_DEFAULT, skip, new IAPICallBackToActivity() {
                    @Override
                    public void APICallback(boolean success, int errorCode, final String jsonData) {
                        if (success) {
                            if (getActivity() == null) {
                                // Fragment is no longer attached, nothing to update
                                return;
                            }
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        JSONObject resultObj = null;
                                        JSONArray users = null;
                                        try {
                                            resultObj = new JSONObject(jsonData);
                                            // If parsing fails, users stays null and the loop
                                            // below adds nothing, but the adapter is still
                                            // notified.
                                            users = resultObj.getJSONArray("users");
                                        } catch (JSONException e) {
                                            ScheduitAPI.getInstance(getActivity()).logEvent("Get Suggested Users", 3, e);
                                        }

                                        // Each element is parsed in its own try, so one bad entry
                                        // is logged and skipped while the rest of the page is
                                        // kept.
                                        for (int i = 0; users != null && i < users.length(); i++) {
                                            try {
                                                User user = new User(users.get(i).toString(), false, "user");

                                                usersData.add(user);
                                            } catch (JSONException e) {
                                                ScheduitAPI.getInstance(getActivity()).logEvent("Get Suggested Users", 3, e);
                                            }
                                        }

                                        // The activity can detach between posting and running this
                                        // runnable, so the adapter is only notified while
                                        // attached.
                                        if (getActivity() != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });

                            } catch (Exception e) {
                                ScheduitAPI.getInstance(getActivity()).logEvent("Get Suggested Users", 3, e);
                            }

                            // Runs just after posting the parse runnable, so it does not wait for
                            // the rows to be added.
                            ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                        } else {
                            if (getActivity() == null) {
                                // Fragment is no longer attached, nothing to update
                                return;
                            }

                            // The error code and response body are logged together as one string
                            // for the failed request.
                            ScheduitAPI.getInstance(getActivity()).logEvent("Get Suggested Users", 3, errorCode + " - " + jsonData);

                            getActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.notifyDataSetChanged();
                                            ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                                        }
                                    }
                            );

                        }

                        // Resetting the flag lets the scroll listener request the next page.
                        isLoading = false;

                        // Dismissal is repeated here so the dialog closes on the success and
                        // failure paths alike.
                        ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    }
                            );
                        }
                    }
                });
                break;
            // Without the permission, a request is issued and a snackbar is shown; loading
            // continues from onRequestPermissionsResult if the user grants it.
            case Nearby:
                // Nearby
                if (hasLocationPermission()) {
                    getLocationAndNearbySuggestions(skip);
                } else {
                    // Shown each time the Nearby mode runs without the permission being granted.
                    Snackbar.make(mListView, "Enable location permission", Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }

    @Override
    public void getNotificationsCount() {
        // Delegates to Notification, which fetches the counts using the host activity.
        Notification.getNotificationCounts(getActivity());
    }

    /**
     * Pauses the image loader during a fling or touch scroll and resumes it when scrolling stops,
     * so images load only while the list is idle. It also drives the endless paging.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                ImageLoader.getInstance().pause();
            } else {
                ImageLoader.getInstance().resume();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (isScrollEnabled) {
                // True once the last row is visible. For example, with firstVisible 15, visible 10
                // and total 25, the sum is 25 >= 25 and another page loads; with firstVisible 10
                // the sum is 20 and nothing loads.
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

                if (loadMore) {

                    // An offset equal to the row count means that page was already requested. For
                    // example, if skip 25 returned no users, the total stays 25 and no further
                    // requests are made.
                    if (lastSkip == totalItemCount) {
                        return;
                    }

                    // Make sure that it does not make another call when it's already loading
                    if (!isLoading) {
                        isLoading = true;

                        // The number of loaded rows becomes the new offset, so with 25 rows the
                        // next request asks for up to 25 users starting at 25.
                        lastSkip = totalItemCount;
                        getSuggestions(lastSkip, false);
                    }
                }
            }
        }
    };
}

/*
 * Shows a list of news articles fetched from the API, with pull-to-refresh. onCreateView binds an
 * AdapterNews to newsData and starts a first load with a progress dialog unless an earlier load
 * succeeded, then onViewCreated finds the SwipeRefreshLayout and registers this fragment as its
 * refresh listener. A refresh clears the list and reloads without the dialog. getNews appends
 * parsed articles to newsData, notifies the adapter on the UI thread and ends by stopping the
 * refresh spinner. onResume requests notification counts for logged-in users, and the host
 * activity must implement OnFragmentInteractionListener.
 */
package com.calvadex.scheduit.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Adapters.AdapterNews;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.Interfaces.INotification;
import com.calvadex.scheduit.Objects.News;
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
 * A fragment representing a list of news articles.
 * <p />
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class NewsFragment extends Fragment implements IActivity, SwipeRefreshLayout.OnRefreshListener, INotification {

    //<editor-fold defaultstate="collapsed" desc="-- Fields">
    private OnFragmentInteractionListener mListener;

    private AbsListView mListView;
    /**
     * Backing list shared with the adapter; getNews appends to it and onRefresh clears it.
     */
    private List<News> newsData = new ArrayList<>();
    private ArrayAdapter mAdapter;
    private ProgressDialog dialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set only after a successful parse, so recreating this instance's view does not fetch again,
     * while a failed load leaves it false so the next onCreateView retries.
     */
    private Boolean didPopulateNews = false;
    private AdapterNews adapter;
    //</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="-- Misc Methods">

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NewsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_list, container, false);

        // Set the adapter
        mListView = (AbsListView) view.findViewById(android.R.id.list);


        // The adapter wraps newsData itself, so articles already loaded reappear when the view is
        // recreated.
        adapter = new AdapterNews(getActivity(), android.R.layout.simple_list_item_1, newsData);
        mListView.setAdapter(adapter);

        if (!didPopulateNews) {
            getNews(true);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has returned its view, so getView is non-null here and the swipe
        // layout can be found.
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        Localytics.tagScreen("News View");
        if (ScheduitData.getInstance(getActivity()).isLoggedIn())
            getNotificationsCount();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time when the host does not implement the listener.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to the old activity.
        mListener = null;
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="-- Interface Methods">
    @Override
    public void getElementsReferences() {
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
    }

    @Override
    public void setElementsDisplays() {
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );
    }

    @Override
    public void setElementsListeners() {
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        // Cleared and redrawn before fetching because getNews appends; the swipe layout's own
        // spinner replaces the dialog, hence false.
        newsData.clear();
        adapter.notifyDataSetChanged();
        getNews(false);
    }

    private void getNews(Boolean showCenterProgress) {
        // Only the first load from onCreateView passes true.
        if (showCenterProgress)
            dialog = ScheduitUtils.getInstance().showProgress(getActivity(), "Loading...");

        ScheduitAPI.getInstance(getActivity()).getNews(new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, String jsonData) {
                if (success) {
                    try {
                        JSONObject jsonResponse = new JSONObject(jsonData);
                        JSONArray articles = jsonResponse.getJSONArray("articles");
                        for (int i = 0; i < articles.length(); i++) {
                            // Each article's string form is handed to the News constructor to
                            // parse.
                            newsData.add(new News(articles.get(i).toString()));
                        }

                        // A detached fragment gets null here, so the callback stops before any UI
                        // work, leaving the dialog and spinner as they are.
                        if(getActivity() == null)
                            return;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });

                        ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                        // Marks the first load as done so a recreated view does not load again.
                        didPopulateNews = true;
                    } catch (JSONException e) {
                        ScheduitAPI.getInstance(getActivity()).logEvent("Get News", 2, e);

                        // The fragment may have been detached while the request was running
                        if (getActivity() == null)
                            return;

                        ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);
                    }
                } else {
                    // A failed request logs the code and body; the list keeps whatever it held.
                    ScheduitAPI.getInstance(getActivity()).logEvent("Get News", 2, errorCode + " - " + jsonData);

                    // The fragment may have been detached while the request was running
                    if (getActivity() == null)
                        return;

                    ScheduitUtils.getInstance().dismissDialog(getActivity(), dialog);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                // Reached by every path that did not return early, so the pull-to-refresh spinner
                // stops after success, parse failure or request failure.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    @Override
    public void getNotificationsCount() {
        // Delegates to Notification.getNotificationCounts with the host activity.
        Notification.getNotificationCounts(getActivity());
    }
    //</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="-- Public Methods">
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String data);
    }
    //</editor-fold>

}

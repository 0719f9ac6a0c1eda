/*
 * Shows the users attending the currently selected event as pages of a flip view, loaded from the
 * API and optionally filtered by a search keyword. onCreate wires the views and starts an
 * unfiltered load. A query submitted from the action bar SearchView or delivered by a search
 * intent reloads with that keyword, and the reset menu item reloads without one. getAttendees
 * refills the shared attendees list that the adapter reads, then on the UI thread refreshes the
 * adapter and picks between the empty-list message and an animated tutorial overlay, which appears
 * at most once per activity instance and is hidden after enough flips.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Adapters.AdapterFlippingUser;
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

import se.emilsjolander.flipview.FlipView;
import se.emilsjolander.flipview.OverFlipMode;

public class UserFlippingActivity extends AppCompatActivity implements IActivity, SearchView.OnQueryTextListener {

    //<editor-fold defaultstate="collapsed" desc="-- Fields">
    Activity act;
    /**
     * Shared backing list of the flip view adapter; getAttendees clears and refills it in place,
     * so the adapter built around this same list sees the new contents once notifyDataSetChanged
     * is called.
     */
    List<User> attendees = new ArrayList<>();
    ArrayAdapter adapter;
    SearchView searchView;
    FlipView fvUsers;
    LinearLayout llTutorialHolder;
    TextView txtEmptyList;
    /**
     * Stays true until the first load that returns two or more attendees; that load shows the
     * tutorial and clears the flag, so later loads never show it again.
     */
    boolean showTutorial = true;
    ProgressDialog dialog;
    /**
     * Assigned only when the options menu is created, so it is null before that point.
     */
    MenuItem resetMenuItem;
    /**
     * Empty-list text used when no keyword was given; the constant below is used instead when a
     * keyword search matched nobody.
     */
    final String NO_ATTENDEES = "There are currently no attendees going to this event";
    final String NO_ATTENDEES_MATCHING_KEYWORD = "No attendees found";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="-- Misc Methods">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overlay feature must be requested before the content view is set; together with the
        // half-transparent action bar background set below, the flip pages show beneath the bar.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_flipping);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(128, 0, 0, 0)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Order matters: views are looked up before the display and listener setup use them, and
        // the first load runs last with an empty keyword, meaning no filter.
        act = this;
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
        getAttendees(true, "");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Search intents delivered to this running instance are routed to handleIntent; onCreate
        // does not pass the launching intent there.
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Event Suggested Attendees View");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.attendees, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Binds the view to this activity's searchable configuration, and registering this
        // activity as listener sends submitted text to onQueryTextSubmit.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        resetMenuItem = menu.findItem(R.id.reset);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Reset discards the keyword by reloading with an empty one, then disables itself
            // until the next submitted search.
            case R.id.reset:
                getAttendees(true, "");
                enableResetMenuItem(false);
                searchView.clearFocus();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone does not filter; only a submitted query reloads the list, and returning
        // true marks each change as handled.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A submitted query replaces the list with the filtered result and enables reset so the
        // full list can be restored.
        getAttendees(true, query);
        searchView.clearFocus();
        enableResetMenuItem(true);
        return true;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="-- Interface Methods">
    @Override
    public void getElementsReferences() {
        fvUsers = (FlipView) findViewById(R.id.fvUsers);
        txtEmptyList = (TextView) findViewById(R.id.txtEmptyList);
        // The adapter wraps the attendees field itself, so it must exist before any load fills
        // that list.
        adapter = new AdapterFlippingUser(this, android.R.layout.simple_list_item_1, attendees);
        fvUsers.setAdapter(adapter);
        fvUsers.setOverFlipMode(OverFlipMode.RUBBER_BAND);
        llTutorialHolder = (LinearLayout) findViewById(R.id.llTutorialHolder);
    }

    @Override
    public void setElementsDisplays() {
        // The tutorial starts its repeating fade but stays hidden; only a load returning several
        // attendees makes it visible.
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(act, R.anim.alpha_repeat);
        llTutorialHolder.startAnimation(myFadeInAnimation);
        llTutorialHolder.setVisibility(View.GONE);
        fvUsers.peakNext(true);

        // Single-element array so the anonymous listener can increment a counter captured from
        // this method.
        final int[] flipCount = {0};
        fvUsers.setOnFlipListener(new FlipView.OnFlipListener() {
            @Override
            public void onFlippedToPage(FlipView flipView, int position, long id) {
                flipCount[0] = flipCount[0] + 1;
                // With 4 attendees the tutorial hides on the third flip, since 4 == 3 + 1; with 6
                // or more it hides on the fifth flip, when the count first exceeds 4.
                if (attendees.size() < 6) {
                    if (attendees.size() == flipCount[0] + 1) {
                        hideTutorial();
                    }
                } else {
                    if (flipCount[0] > 4) {
                        hideTutorial();
                    }
                }
            }
        });
    }

    @Override
    public void setElementsListeners() {
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="-- Private Methods">
    private void handleIntent(Intent intent) {
        // Only ACTION_SEARCH intents reload; the keyboard is hidden first and the query extra
        // becomes the keyword.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            ScheduitUtils.getInstance().hideKeyboard(act, fvUsers);
            String query = intent.getStringExtra(SearchManager.QUERY);
            getAttendees(true, query);
        }
    }

    private void hideTutorial() {
        // The repeating animation is cleared before hiding so it stops running on the hidden view.
        llTutorialHolder.clearAnimation();
        llTutorialHolder.setVisibility(View.GONE);
    }

    private void getAttendees(Boolean showCenterProgress, String keywords) {
        // Every caller here passes true, so each load shows a progress dialog that each outcome
        // below dismisses, including the no-event case.
        if (showCenterProgress)
            dialog = ScheduitUtils.getInstance().showProgress(this, "Loading...");

        // Without a selected event nothing is requested; only the dialog is dismissed and the list
        // is left as it was.
        final Event currentEvent = ScheduitData.getInstance(act).getSelectedEvent();
        if (currentEvent != null) {
            Location loc = new Location("");
            loc.setLatitude(currentEvent.getPlace().getLatLng().latitude);
            loc.setLongitude(currentEvent.getPlace().getLatLng().longitude);
            // Cleared before the request so this call's results are not appended to the previous
            // ones.
            attendees.clear();
            // Copied into a final local so the callbacks can pick the empty-list message by
            // whether a keyword was used.
            final String keywordsFinal = keywords;
            ScheduitAPI.getInstance(act).getUsersForEvent(keywords, new IAPICallBackToActivity() {
                @Override
                public void APICallback(boolean success, int errorCode, String jsonData) {
                    if (success) {
                        try {
                            JSONObject responseJson = new JSONObject(jsonData);
                            JSONArray users = responseJson.getJSONArray("users");
                            for (int i = 0; i < users.length(); i++) {
                                // Each element of users holds its user fields under a data member;
                                // that object's string form is what the User constructor receives.
                                JSONObject userData = new JSONObject(users.get(i).toString()).getJSONObject("data");
                                User user = new User(userData.toString());
                                // The signed-in user is skipped, so a response listing only that
                                // user ends in the empty-list case.
                                if (!user.getUserId().equals(ScheduitData.getInstance(act).getCurrentUser().getUserId()))
                                    attendees.add(user);
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // One attendee leaves nothing to flip to, so the tutorial is
                                    // hidden; zero shows a message chosen by keyword; two or more
                                    // may show the tutorial once.
                                    if (attendees.size() == 1) {
                                        hideTutorial();
                                        txtEmptyList.setVisibility(View.GONE);
                                    } else if (attendees.size() == 0) {
                                        hideTutorial();
                                        if (keywordsFinal == null || keywordsFinal.equals("")) {
                                            txtEmptyList.setText(NO_ATTENDEES);

                                        } else {
                                            txtEmptyList.setText(NO_ATTENDEES_MATCHING_KEYWORD);
                                        }
                                        txtEmptyList.setVisibility(View.VISIBLE);


                                    } else {
                                        if (showTutorial)
                                            llTutorialHolder.setVisibility(View.VISIBLE);

                                        txtEmptyList.setVisibility(View.GONE);
                                        showTutorial = false;
                                    }
                                    adapter.notifyDataSetChanged();
                                    // After results render, the keyboard is hidden and focus moves
                                    // to the flip view.
                                    ScheduitUtils.getInstance().hideKeyboard(act, searchView);
                                    fvUsers.requestFocus();
                                }
                            });

                            ScheduitUtils.getInstance().dismissDialog(act, dialog);
                        } catch (JSONException e) {
                            // A parse failure logs the error and hides the tutorial, leaving the
                            // list empty or holding the users added before the failing element.
                            ScheduitAPI.getInstance(act).logEvent("Get Suggested Users", 2, e);
                            ScheduitUtils.getInstance().dismissDialog(act, dialog);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    llTutorialHolder.setVisibility(View.GONE);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        // On a failed request the empty-list message is shown, chosen by keyword
                        // as in the zero-result case.
                        ScheduitAPI.getInstance(act).logEvent("Get Latest Users", 2, errorCode + " - " + jsonData);
                        ScheduitUtils.getInstance().dismissDialog(act, dialog);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (keywordsFinal == null || keywordsFinal.equals("")) {
                                    txtEmptyList.setText(NO_ATTENDEES);

                                } else {
                                    txtEmptyList.setText(NO_ATTENDEES_MATCHING_KEYWORD);
                                }
                                txtEmptyList.setVisibility(View.VISIBLE);
                                adapter.notifyDataSetChanged();
                                llTutorialHolder.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            });
        } else {
            ScheduitUtils.getInstance().dismissDialog(act, dialog);
        }
    }

    private void enableResetMenuItem(boolean isEnabled) {
        // Calls made before onCreateOptionsMenu has run find no item and do nothing.
        if (resetMenuItem != null) {
            resetMenuItem.setEnabled(isEnabled);
        }
    }
    //</editor-fold>
}

/*
 * Lets the user type an event code and subscribe to that event; the create button opens event
 * creation instead. The subscribe menu action first rejects an empty code, then shows a progress
 * dialog and makes two API calls in sequence: a lookup of the event by its lowercased code, then,
 * only if that succeeds, a subscription request using the code as typed. On success the looked-up
 * event is marked subscribed, stored locally and passed as JSON to EventViewActivity, and this
 * screen closes. Any failure is logged through the API, then shown as a Snackbar.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Event;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.ScheduitApplication;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;
import com.calvadex.scheduit.Utils.ScheduitUtils;

/**
 * Display the functionality to subscribe to an event
 */
public class EventSubscribeActivity extends AppCompatActivity implements IActivity {

    /**
     * Read twice during subscription: once for the lookup (lowercased) and again inside the first
     * callback for the subscription request (unchanged case).
     */
    private EditText txtEventCode;
    private Button btnCreateEvent;
    private ScrollView scrollView;

    /**
     * Holds this activity so the anonymous listeners and API callbacks can pass it where an
     * Activity or Context is needed.
     */
    private Activity act;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_subscribe);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        act = this;
        // Views must be looked up before listeners are attached, otherwise btnCreateEvent is still
        // null at setElementsListeners and setting its click listener throws.
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();

        // Keeps the soft keyboard closed when the screen opens, even though the code field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Localytics - Tag Screen
        Localytics.tagScreen("Event Subscription View");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.subscribe, menu);
        return true;
    }

    // Handle action bar item clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret;

        // Up navigation closes the screen, the subscribe item starts the subscription flow, and
        // any other item is left to the default handling.
        switch (item.getItemId()) {

            case android.R.id.home:
                this.finish();
                ret = true;
                break;

            case R.id.subscribe:
                subscribe();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public void getElementsReferences() {
        txtEventCode = (EditText) findViewById(R.id.txtEventCode);
        btnCreateEvent = (Button) findViewById(R.id.btnCreateEvent);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
    }

    @Override
    public void setElementsDisplays() {

    }

    @Override
    public void setElementsListeners() {
        btnCreateEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(act, EventCreateActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Subscribe to event with the event code written
     */
    private void subscribe() {

        // Only an exactly empty string is rejected; a code made only of spaces passes this check
        // and is sent to the lookup.
        if(txtEventCode.getText().toString().equals("")){
            ScheduitUtils.getInstance().hideKeyboard(act, txtEventCode);
            Snackbar.make(txtEventCode, "Event code cannot be empty", Snackbar.LENGTH_LONG).show();
        }
        else{

            ScheduitUtils.getInstance().hideKeyboard(act, txtEventCode);

            // Declared final so both nested callbacks can dismiss it; every callback path below
            // ends by dismissing it.
            final ProgressDialog dialog = ScheduitUtils.getInstance().showProgress(act, "Subscribing...");

            // The lookup uses the lowercased code, e.g. "AbC12" is sent as "abc12".
            ScheduitAPI.getInstance(act).getSpecialEventInfo(txtEventCode.getText().toString().toLowerCase(), new IAPICallBackToActivity() {
                @Override
                public void APICallback(boolean success, int errorCode, final String eventJsonData) {

                    if(success){
                        // User subscription order to API
                        ScheduitAPI.getInstance(act).subscribeUserToEvent(txtEventCode.getText().toString(), new IAPICallBackToActivity() {
                            @Override
                            public void APICallback(boolean success, int errorCode, String jsonData) {

                                if(success){

                                    // Static application-wide flag, raised only after both API
                                    // calls have succeeded.
                                    ScheduitApplication.justSubscribedToEvent = true;

                                    // The Event comes from the "event" of eventJsonData, the outer
                                    // lookup result, not from this callback's jsonData.
                                    Event event = new Event(JsonParser.parseString(eventJsonData).getAsJsonObject().get("event").toString());
                                    // Set before the local save and the JSON serialization so both
                                    // the stored copy and the copy handed to the next screen carry
                                    // the subscribed state.
                                    event.setSubscribed(true);
                                    // Subscribe user local
                                    ScheduitData.getInstance(act).subscribeToEvent(event);

                                    Intent i = new Intent(act, EventViewActivity.class);
                                    // The next screen receives the whole event as a Gson JSON
                                    // string under the key "EVENT".
                                    i.putExtra("EVENT", new Gson().toJson(event));
                                    startActivity(i);
                                    // Closing this screen means Back from the event view skips the
                                    // code entry form.
                                    EventSubscribeActivity.this.finish();

                                }
                                else{
                                    // Log error
                                    ScheduitAPI.getInstance(act).logEvent("Subscribe User to Event", 4, errorCode + " - " + jsonData);

                                    ScheduitUtils.getInstance().hideKeyboard(act, txtEventCode);
                                    Snackbar.make(txtEventCode, "Couldn't subscribe to event. Please try again.", Snackbar.LENGTH_LONG).show();
                                }

                                // Runs after either branch, so the dialog closes whether the
                                // subscription succeeded or failed.
                                ScheduitUtils.getInstance().dismissDialog(act, dialog);
                            }
                        });

                    }
                    else {
                        // Log error
                        ScheduitAPI.getInstance(act).logEvent("Get Special Event Info", 1, errorCode + " - " + eventJsonData);

                        ScheduitUtils.getInstance().hideKeyboard(act, txtEventCode);
                        // Every lookup failure is reported as "Event not found", whatever
                        // errorCode was returned.
                        Snackbar.make(txtEventCode, "Event not found", Snackbar.LENGTH_LONG).show();

                        ScheduitUtils.getInstance().dismissDialog(act, dialog);
                    }
                }
            });

        }
    }
}

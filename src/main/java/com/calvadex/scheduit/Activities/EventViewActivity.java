/*
 * Shows one event passed in as JSON under the "EVENT" extra and lets the user subscribe or
 * unsubscribe, open the event's sub-screens, and share it to Twitter or LinkedIn. onCreate
 * deserializes the event, binds the views, wires the listeners and renders them through showEvent.
 * onResume refetches subscribed events from the API and renders again. The `event` field is the
 * shared state: the refresh and the subscribe flow replace it, and every click listener reads it
 * at click time, so they always act on the latest copy. LinkedIn sharing keeps its text in
 * `sharingMsg` so that a share interrupted by a sign-in can resume from onActivityResult. The
 * caller gets its result through the "SUBSCRIBED" extra or result code 100.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.calvadex.scheduit.LoggedOutActivities.LinkedInActivity;
import com.calvadex.scheduit.Objects.Adapters.ArrayAdapterWithIcon;
import com.calvadex.scheduit.Objects.Enums.DateClassification;
import com.calvadex.scheduit.Objects.Event;
import com.calvadex.scheduit.Objects.EventExhibitor;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;
import com.calvadex.scheduit.Utils.ScheduitUtils;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements IActivity, whose three setup methods onCreate calls in a fixed order: bind views,
 * apply displays, then attach listeners.
 */
public class EventViewActivity extends AppCompatActivity implements IActivity {

    /**
     * Intent extra key for the single track handed to EventAgendaActivity when the event has
     * exactly one track.
     */
    final String SINGLE_TRACK = "SINGLE_TRACK";
    /**
     * Intent extra key for the exhibitor JSON handed to EventExhibitorActivity.
     */
    final String EXHIBITOR = "EXHIBITOR";
    final String EVENT_STATUS = "EVENT_STATUS";
    /**
     * Request code for the TweetComposer intent; onActivityResult matches it to confirm a Twitter
     * post.
     */
    final int TWITTER_POST_REQUEST_CODE = 800;
    /**
     * Holds `this` so anonymous listeners and the inner AsyncTask can use the activity as a
     * Context without qualifying it.
     */
    private Activity act;
    /**
     * Current event; replaced wholesale by getEventDetailsInBackground and by a successful
     * subscription, never edited field by field except for the subscribed flag.
     */
    private Event event;

    private ImageView imgLogo;
    private TextView txtEventName;
    private TextView txtDate;
    private TextView txtLocation;
    private LinearLayout llWebHolder;
    private View separator;
    private TextView txtWebsite;
    private TextView txtHashtag;
    private Button btnAgenda;
    private Button btnSuggestedUsers;
    private Button btnAttendees;
    private Button btnAnnouncements;
    private Button btnExhibitors;
    private Button btnPolls;
    private Button btnDownload;
    private Button btnAction;

    private LinearLayout llWebsiteHolder;
    private LinearLayout llMapsHolder;
    private LinearLayout llHashtagHolder;


    ProgressDialog dialog;
    /**
     * Text of the pending LinkedIn post; it outlives the dialogs so onActivityResult can post it
     * after a sign-in round trip.
     */
    String sharingMsg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        act = this;

        // Must run before the next line, which reads the subscription flag from the deserialized
        // event.
        getCurrentEvent();

        // Seeds the shared flag with the current subscription, so pressing Home on an
        // already-subscribed event still returns a SUBSCRIBED result to the caller.
        ScheduitData.getInstance(act).justInteractedWithEvent = event.getSubscribed();

        // Views must be bound before listeners are attached and before showEvent writes to them.
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
        ScheduitUtils.getInstance().hideKeyboard(act, imgLogo);

        showEvent();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the screen view with Localytics each time the activity comes to the foreground.
        Localytics.tagScreen("Event Info View");

        // Only subscribed events are refreshed from the server; unsubscribed ones keep the copy
        // from the intent.
        if (event.getSubscribed())
            getEventDetailsInBackground();
    }

    /**
     * Fetches fresh event data by event code, takes the nested "event" object, wraps it in an
     * Event and re-renders. If the call fails or parsing throws, the old event stays on screen
     * unchanged.
     */
    private void getEventDetailsInBackground(){
        ScheduitAPI.getInstance(act).getSpecialEventInfo(event.getEventCode(), new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, String jsonData) {
                if (success) {
                    try{
                        JSONObject rawEvent = new JSONObject(jsonData).getJSONObject("event");
                        Event currEvent = new Event(rawEvent.toString());
                        // The server copy is built from JSON alone, so the local subscription flag
                        // is copied onto it so that subscriber-only buttons stay visible after the
                        // refresh.
                        currEvent.setSubscribed(event.getSubscribed());

                        event = currEvent;
                        // showEvent posts its work to the UI thread, so it can be called from
                        // whatever thread delivers this callback.
                        showEvent();
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismisses the progress dialog through ScheduitUtils before the window goes away.
        ScheduitUtils.getInstance().dismissDialog(act, dialog);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.event, menu);

        MenuItem miShare = menu.findItem(R.id.share);

        // Share is offered only to subscribers; the check runs when the menu is built.
        if (miShare != null) {
            if (!event.getSubscribed()) {
                miShare.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean isHandled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // A result is set only after a subscription change or for an event that was
                // subscribed on entry; otherwise the caller gets the platform's default cancelled
                // result.
                if(ScheduitData.getInstance(act).justInteractedWithEvent){
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("SUBSCRIBED", event.getSubscribed());
                    setResult(Activity.RESULT_OK, resultIntent);
                }

                finish();
                isHandled = true;
                break;
            case R.id.share:
                // Opens the Twitter/LinkedIn chooser; the message is composed only once a target
                // is picked.
                showSharingOptions();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    @Override
    public void getElementsReferences() {
        imgLogo = (ImageView) findViewById(R.id.imgLogo);
        txtEventName = (TextView) findViewById(R.id.txtEventName);
        txtDate = (TextView) findViewById(R.id.txtDate);
        txtLocation = (TextView) findViewById(R.id.txtLocation);
        txtWebsite = (TextView) findViewById(R.id.txtWebsite);
        txtHashtag = (TextView) findViewById(R.id.txtHashtag);
        btnAgenda = (Button) findViewById(R.id.btnAgenda);
        btnSuggestedUsers = (Button) findViewById(R.id.btnSuggestedUsers);
        btnAttendees = (Button) findViewById(R.id.btnAttendees);
        btnAnnouncements = (Button) findViewById(R.id.btnAnnouncements);
        btnExhibitors = (Button) findViewById(R.id.btnExhibitors);
        btnPolls = (Button) findViewById(R.id.btnPolls);
        btnDownload = (Button) findViewById(R.id.btnDownload);
        btnAction = (Button) findViewById(R.id.btnAction);
        llWebHolder = (LinearLayout) findViewById(R.id.llWebHolder);
        llWebsiteHolder = (LinearLayout) findViewById(R.id.llWebsiteHolder);
        llHashtagHolder = (LinearLayout) findViewById(R.id.llHashtagHolder);
        llMapsHolder = (LinearLayout) findViewById(R.id.llMapsHolder);
        separator = findViewById(R.id.separator);
    }

    @Override
    public void setElementsDisplays() {

    }

    @Override
    public void setElementsListeners() {
        btnAgenda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Gson gson = new Gson();
                Intent i;

                // Several tracks open the track list with the whole event; otherwise the
                // single-track agenda opens directly with track 0 plus the event. showEvent hides
                // this button when there are no tracks, so with 3 tracks the list opens and with 1
                // the agenda opens.
                if(event.getTracks().size() > 1)
                {
                    i = new Intent(act, EventAgendaListActivity.class);
                    String rawEvent = gson.toJson(event);
                    i.putExtra("EVENT", rawEvent);
                }
                else
                {
                    i = new Intent(act, EventAgendaActivity.class);
                    String track = gson.toJson(event.getTracks().get(0));
                    i.putExtra(SINGLE_TRACK, track);
                    String rawEvent = gson.toJson(event);
                    i.putExtra("EVENT", rawEvent);
                }

                startActivity(i);
            }
        });

        btnSuggestedUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the screen with no extras; the same applies to the attendees and polls
                // screens below.
                Intent i = new Intent(act, UserFlippingActivity.class);
                startActivity(i);
            }
        });

        btnAttendees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(act, EventAttendeesActivity.class));
            }
        });

        btnAnnouncements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 100 with an empty intent tells the caller to move to announcements;
                // this screen closes itself.
                Intent resultIntent = new Intent();
                setResult(100, resultIntent);
                finish();
            }
        });

        btnExhibitors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Gson gson = new Gson();
                Intent i;

                // Exactly one exhibitor opens its detail screen directly; two or more open the
                // list. With none, showEvent hides the button.
                if(event.getExhibitors().size() == 1) {
                    i = new Intent(act, EventExhibitorActivity.class);
                    String rawExhibitor = gson.toJson(event.getExhibitors().get(0), EventExhibitor.class);
                    i.putExtra(EXHIBITOR, rawExhibitor);
                } else {
                    i = new Intent(act, EventExhibitorListActivity.class);
                    String rawEvent = gson.toJson(event);
                    i.putExtra("EVENT", rawEvent);
                }

                startActivity(i);
            }
        });

        btnPolls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(act, EventPollActivity.class);
                startActivity(i);
            }
        });

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the document URL to any app that can view it; the button is hidden when
                // the URL is empty.
                Uri uri = Uri.parse(event.getDocUrl());
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });

        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the Boolean showEvent stores: true means subscribed, so the button
                // unsubscribes; false opens the event-code dialog. Past events hide the button and
                // never get a tag.
                if((Boolean)btnAction.getTag()) {
                    new AlertDialog.Builder(act, R.style.SimpleDialogStyle)
                            .setTitle("Event")
                            .setMessage("Are you sure you want to unsubscribe from this event?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Local state changes right away and the screen closes without
                                    // waiting for the server's reply to the unsubscribe call.
                                    ScheduitData.getInstance(act).justInteractedWithEvent = true;
                                    ScheduitData.getInstance(act).unsubscribeFromEvent(event);
                                    ScheduitAPI.getInstance(act).unsubscribeUserFromEvent(event.getEventCode(), new IAPICallBackToActivity() {
                                        @Override
                                        public void APICallback(boolean success, int errorCode, String jsonData) {

                                        }
                                    });
                                    // After leaving this event, the first remaining subscription
                                    // becomes the selected event, or none when the list is empty.
                                    List<Event> subscribedEvents = ScheduitData.getInstance(act).getSubscribedEvents();
                                    if(subscribedEvents.size() < 1){
                                        ScheduitData.getInstance(act).setSelectedEvent(null);
                                    } else {
                                        ScheduitData.getInstance(act).setSelectedEvent(subscribedEvents.get(0));
                                    }

                                    // Tells the caller the event is no longer subscribed before
                                    // closing.
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("SUBSCRIBED", false);
                                    setResult(Activity.RESULT_OK, resultIntent);

                                    finish();
                                }
                            }).setNegativeButton(android.R.string.no, null).show();
                    }
                else {
                    showEventSubscriptionModal();
                }
            }
        });

        llWebsiteHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(act, WebActivity.class);
                i.putExtra("URL", event.getWebsiteUrl());
                startActivity(i);
            }
        });

        llHashtagHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(act, WebActivity.class);
                // Strips spaces, '#' and '@' so the hashtag becomes a plain search term: "#My
                // Conf" becomes "MyConf".
                i.putExtra("URL", "http://www.twitter.com/search?q=" + event.getHashtag().replace(" ","").replace("#","").replace("@",""));
                startActivity(i);
            }
        });

        llMapsHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Gson gson = new Gson();
                Intent i = new Intent(act, MapActivity.class);
                // The map screen receives the whole event as JSON, the same form this activity
                // received it in.
                String rawEvent = gson.toJson(event);
                i.putExtra("EVENT", rawEvent);
                startActivity(i);
            }
        });

        // Adds pressed-state colouring to the three link rows; the listener returns false, so
        // their click listeners still fire.
        llHashtagHolder.setOnTouchListener(simpleTouchListener);
        llWebsiteHolder.setOnTouchListener(simpleTouchListener);
        llMapsHolder.setOnTouchListener(simpleTouchListener);
    }

    //Detect changes in background colour
    View.OnTouchListener simpleTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // ACTION_DOWN greys the row; every other action, including move, up and cancel, sets
            // it back to white, so a small finger movement also clears the grey.
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundColor(ContextCompat.getColor(act, R.color.colorGrayLight));
                    break;
                default:
                    v.setBackgroundColor(ContextCompat.getColor(act, R.color.colorWhite));
            }
            return false;
        }
    };

    /**
     * Gson returns null when the "EVENT" extra is absent, leaving `event` null.
     */
    private void getCurrentEvent() {
        String rawEvent = getIntent().getStringExtra("EVENT");
        Gson gson = new Gson();

        event = gson.fromJson(rawEvent, Event.class);
    }

    private void showEvent() {
        // Runs on the UI thread because API callbacks call this method as well as onCreate.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no event there is nothing to show, so the screen closes.
                if (event == null) {
                    finish();
                }
                else
                {
                    // A subscribed event becomes the app-wide selected event each time it is
                    // shown, including after a refresh or a new subscription.
                    if(event.getSubscribed()){
                        ScheduitData.getInstance(act).setSelectedEvent(event);
                    }

                    // Name and place are parsed as HTML so markup in the server strings renders
                    // instead of showing raw tags.
                    txtEventName.setText(Html.fromHtml(event.getName()));
                    txtDate.setText(event.getDateTime());

                    txtLocation.setText(event.getPlace() == null ? "" : Html.fromHtml(event.getPlace().getName()));
                    // The website/hashtag row appears only when both values are non-empty; if
                    // either is empty, both are hidden together with their separator.
                    if(event.getWebsiteUrl().equals("") || event.getHashtag().equals(""))
                    {
                        llWebHolder.setVisibility(View.GONE);
                        separator.setVisibility(View.GONE);
                    }
                    else {
                        txtWebsite.setText(event.getWebsiteUrl());
                        txtHashtag.setText(event.getHashtag());
                        llWebHolder.setVisibility(View.VISIBLE);
                        separator.setVisibility(View.VISIBLE);
                    }

                    // A null or empty image URL shows the default event icon; a URL that fails to
                    // load falls back to the same icon in onLoadingFailed.
                    if(event.getImageUrl() == null)
                    {
                        imgLogo.setImageResource(R.drawable.ic_event_large);
                    }
                    else if(event.getImageUrl().equals(""))
                    {
                        imgLogo.setImageResource(R.drawable.ic_event_large);
                    }
                    else{
                        ImageLoader.getInstance().displayImage(event.getImageUrl(), imgLogo, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                ((ImageView)view).setImageResource(R.drawable.ic_event_large);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                    }

                    // These two lines only hide the agenda and exhibitor buttons, they never show
                    // them again, so a button stays hidden once an earlier render hid it.
                    if (event.getTracks().size() < 1)
                        btnAgenda.setVisibility(View.GONE);

                    // Button label follows the count: 1 gives "Sponsor", 2 or more give
                    // "Sponsors".
                    if (event.getExhibitors().size() < 1)
                        btnExhibitors.setVisibility(View.GONE);
                    else if(event.getExhibitors().size() == 1)
                        btnExhibitors.setText("Sponsor");
                    else
                        btnExhibitors.setText("Sponsors");

                    // Polls require both at least one poll and a subscription.
                    if (event.getPolls().size() > 0 && event.getSubscribed())
                        btnPolls.setVisibility(View.VISIBLE);
                     else
                        btnPolls.setVisibility(View.GONE);

                    // A non-empty document URL shows the button labelled with the document name.
                    if (event.getDocUrl().equals(""))
                        btnDownload.setVisibility(View.GONE);
                    else
                        btnDownload.setText(event.getDocName());

                    // Suggested users, attendees and announcements are for subscribers only and
                    // are set both ways on each render.
                    if(!event.getSubscribed()){
                        btnSuggestedUsers.setVisibility(View.GONE);
                        btnAttendees.setVisibility(View.GONE);
                        btnAnnouncements.setVisibility(View.GONE);
                    } else {
                        btnSuggestedUsers.setVisibility(View.VISIBLE);
                        btnAttendees.setVisibility(View.VISIBLE);
                        btnAnnouncements.setVisibility(View.VISIBLE);
                    }

                    // Past events can't be joined or left, so the action button is hidden;
                    // otherwise its text and tag follow the subscription state.
                    if(event.dateClassification() != DateClassification.Past) {
                        if(event.getSubscribed()) {
                            btnAction.setText("Unsubscribe");
                            btnAction.setTag(true);
                        } else {
                            btnAction.setText("Subscribe");
                            btnAction.setTag(false);
                        }
                    } else {
                        btnAction.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Offers Twitter (index 0) and LinkedIn (index 1) in a list with icons; the index order must
     * match the items and icons arrays.
     */
    private void showSharingOptions(){

        String[] items = {"Twitter", "LinkedIn"};
        Integer[] icons = {R.drawable.ic_twitter, R.drawable.ic_linkedin};

        ListAdapter adapter = new ArrayAdapterWithIcon(act, items, icons);

        new AlertDialog.Builder(act)
                .setTitle("Share to...")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                sharingMsg = "I'm signed in at " + event.getName();
                                sharingMsg += event.getWebsiteUrl().equals("") ? "." : " - " + event.getWebsiteUrl() + ".";
                                sharingMsg += " Let's connect at the event.";
                                sharingMsg += event.getHashtag().equals("") ? "" : " #" + event.getHashtag().replace("#","").replace("@","").replace(" ","");

                                if(item == 0)
                                {
                                    sharingMsg += " via @EventApp";
                                    final Intent i = new TweetComposer.Builder(act)
                                            .text(sharingMsg)
                                            .createIntent();

                                    // Started for a result so onActivityResult can confirm a
                                    // successful post with a snackbar.
                                    startActivityForResult(i, TWITTER_POST_REQUEST_CODE);
                                } else {
                                    sharingMsg += " via www.eventapp.example";
                                    // LinkedIn gets an editable preview first; Twitter's composer
                                    // already lets the user edit the text.
                                    showLinkedInPostField();
                                }
                            }
                        }
                ).show();
    }

    private void promptToAnnouncePresence() {
        // Congratulates the user on subscribing and offers to post an announcement; "Announce"
        // opens AnnouncementDetailActivity with the event's place as JSON and IS_EVENT set, and
        // "No Thanks" only closes the dialog.
        new AlertDialog.Builder(act, R.style.SimpleDialogStyle)
                .setTitle("Congratulations! You have just subscribed to this event.")
                .setMessage("Announce your presence to make it easier for others to reach out to you!")
                .setPositiveButton("Announce", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Gson gson = new Gson();
                        String jsonPlace = gson.toJson(event.getPlace());

                        Intent i = new Intent(act, AnnouncementDetailActivity.class);
                        i.putExtra("PLACE", jsonPlace);
                        i.putExtra("IS_EVENT", true);
                        startActivity(i);
                    }
                }).setNegativeButton("No Thanks", null).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from LinkedIn sign-in: share with the new token
        if(resultCode == RESULT_OK && requestCode == ScheduitData.getInstance(act).LINKEDIN_RESULT_CODE) {
            // Reads the token stored under "accessToken" after the sign-in screen returns, then
            // posts the pending `sharingMsg`.
            SharedPreferences pref = act.getSharedPreferences("user_info", MODE_PRIVATE);
            String token = pref.getString("accessToken", "");
            ProgressDialog progressDialog = ScheduitUtils.getInstance().showProgress(act, "Sharing...");

            LinkedInShareAsync async = new LinkedInShareAsync(progressDialog, sharingMsg);
            async.execute(token);
            // Returns early so the Twitter check below is skipped for this request code.
            return;
        }

        if (resultCode == RESULT_OK && requestCode == TWITTER_POST_REQUEST_CODE) {
            Snackbar.make(txtEventName, "Event shared to Twitter", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the LinkedIn message in an editable dialog. On Share, empty text is rejected;
     * otherwise the text replaces `sharingMsg` and is posted at once when a token is stored.
     */
    private void showLinkedInPostField() {
        View dialoglayout = act.getLayoutInflater().inflate(R.layout.layout_event_share_dialog, null);
        final EditText txtShare = (EditText)dialoglayout.findViewById(R.id.txtShare);
        txtShare.setText(sharingMsg);

        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.SimpleDialogStyle)
                .setTitle("")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(txtShare.getText().toString().equals(""))
                        {
                            ScheduitUtils.getInstance().hideKeyboard(act, txtShare);
                            Snackbar.make(imgLogo, "Sharing cannot be empty", Snackbar.LENGTH_LONG).show();
                        }
                        else {
                            // The edited text is stored so that a share resumed after sign-in
                            // posts what the user typed, not the generated message.
                            sharingMsg = txtShare.getText().toString();

                            SharedPreferences pref = act.getSharedPreferences("user_info", MODE_PRIVATE);
                            String token = pref.getString("accessToken", "");

                            // With no stored token, sign in first. onActivityResult, on
                            // LINKEDIN_RESULT_CODE, then performs the share.
                            if(token.equals("")){
                                Intent i = new Intent(act, LinkedInActivity.class);
                                i.putExtra("NEED_TOKEN_ONLY", true);
                                startActivityForResult(i, ScheduitData.getInstance(act).LINKEDIN_RESULT_CODE);
                            } else{
                                ProgressDialog progressDialog = ScheduitUtils.getInstance().showProgress(act, "Sharing...");
                                LinkedInShareAsync async = new LinkedInShareAsync(progressDialog, sharingMsg);
                                async.execute(token);
                            }
                        }
                    }
                });

        // Cancel and outside taps only close the dialog; nothing is posted.
        builder.setCancelable(true);
        builder.setView(dialoglayout);
        builder.show();
    }

    /**
     * Posts a LinkedIn share in the background and reports the outcome on the UI thread. The
     * message is captured in the constructor, so later changes to the activity's `sharingMsg`
     * don't affect a post already in progress.
     */
    private class LinkedInShareAsync extends AsyncTask<String, Void, Boolean> {
        Dialog dialog;
        String sharingMsg;
        /**
         * Written in doInBackground and read in onPostExecute, which the AsyncTask framework runs
         * after it.
         */
        boolean tokenRejected;

        public LinkedInShareAsync(ProgressDialog dialog, String sharingMsg){
            this.dialog = dialog;
            this.sharingMsg = sharingMsg;
        }

        @Override
        protected Boolean doInBackground(String... tokens) {
            Boolean result = false;
            OkHttpClient client;
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            // JSONObject.quote escapes quotes, backslashes and control characters, so a message
            // containing `"` or a newline still yields valid JSON.
            String jsonData = "{\"comment\": " + JSONObject.quote(sharingMsg) + ",\"visibility\": {\"code\": \"anyone\"}}";
            RequestBody body = RequestBody.create(JSON, jsonData);
            // The base URL comes from a string resource; the shares path is appended to it.
            String call = getString(R.string.linkedin_url) + "v1/people/~/shares?format=json";

            Request request = new Request.Builder()
                    .url(call)
                    .post(body)
                    .addHeader("Authorization", "Bearer " + tokens[0])
                    .addHeader("Content-Type", "application/json")
                    .addHeader("x-li-format", "json")
                    .build();

            client = new OkHttpClient();

            try {
                Response response = client.newCall(request).execute();
                // The body is closed to release the connection; only the status is needed
                // afterwards.
                response.body().close();
                // isSuccessful is true for any 2xx status; anything else leaves result false.
                result = response.isSuccessful();
                if(!result)
                {
                    // A 401 means the token was rejected. onPostExecute then starts a new sign-in
                    // with LINKEDIN_RESULT_CODE, and its result re-runs the share with the stored
                    // message.
                    tokenRejected = response.code() == 401;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // On a network error result stays false and the progress dialog is dismissed here
                // unless the activity is gone. isDestroyed exists only from API 17, so older
                // devices check isFinishing instead.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    if(act.isDestroyed())
                        result = false;
                    else
                    if(dialog != null)
                        if(dialog.isShowing())
                            dialog.dismiss();
                }
                else
                {
                    if(act.isFinishing())
                        result = false;
                    else
                    if(dialog != null)
                        if(dialog.isShowing())
                            dialog.dismiss();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // SDK above JELLY_BEAN is the same API 17 threshold as above; when the activity is
            // gone, no UI is touched.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                if(isDestroyed())
                    return;
            } else {
                if(isFinishing())
                    return;
            }

            if(dialog != null)
            {
                if(dialog.isShowing())
                    dialog.dismiss();
            }

            // Rejection is checked first, so a 401 leads to a fresh sign-in instead of the generic
            // failure snackbar.
            if(tokenRejected){
                Intent i = new Intent(act, LinkedInActivity.class);
                i.putExtra("NEED_TOKEN_ONLY", true);
                startActivityForResult(i, ScheduitData.getInstance(act).LINKEDIN_RESULT_CODE);
            } else if(!success){
                Snackbar.make(txtEventName, "Couldn't share to LinkedIn. Please try again.", Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(txtEventName, "Event shared to LinkedIn", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Subscribes only when the typed code matches the event's own code, ignoring case, so "abc"
     * matches "ABC". It then makes two chained calls, event info first and then the subscription,
     * and updates local state only if both succeed.
     */
    private void showEventSubscriptionModal(){
        View dialoglayout = getLayoutInflater().inflate(R.layout.layout_event_code_dialog, null);
        final EditText txtEventCode = (EditText)dialoglayout.findViewById(R.id.txtEventCode);
        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.SimpleDialogStyle)
                .setTitle("Enter the event code to subscribe")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empty input and a wrong code both leave the user on this screen with a
                        // snackbar and make no network call.
                        if (txtEventCode.getText().toString().equals("")) {
                            ScheduitUtils.getInstance().hideKeyboard(act, txtEventCode);
                            Snackbar.make(btnAction, "Event code cannot be empty", Snackbar.LENGTH_LONG).show();
                        } else if (!txtEventCode.getText().toString().toLowerCase().equals(event.getEventCode().toLowerCase())) {
                            ScheduitUtils.getInstance().hideKeyboard(act, txtEventCode);
                            Snackbar.make(btnAction, "Event code is not valid", Snackbar.LENGTH_LONG).show();
                        } else {
                            // Set before any network call, so Home returns a SUBSCRIBED result
                            // even if the subscription later fails.
                            ScheduitData.getInstance(act).justInteractedWithEvent = true;
                            final ProgressDialog progressDialog = ScheduitUtils.getInstance().showProgress(act, "Subscribing...");
                            // Info is requested with the lowercased code, while the subscribe call
                            // below sends the code as typed.
                            ScheduitAPI.getInstance(act).getSpecialEventInfo(txtEventCode.getText().toString().toLowerCase(), new IAPICallBackToActivity() {
                                @Override
                                public void APICallback(boolean success, int errorCode, final String eventJsonData) {
                                    if (success) {
                                        ScheduitAPI.getInstance(act).subscribeUserToEvent(txtEventCode.getText().toString(), new IAPICallBackToActivity() {
                                            @Override
                                            public void APICallback(boolean success, int errorCode, String jsonData) {
                                                if (success) {
                                                    try {
                                                        // Builds the new event from the first call's
                                                        // response, captured as `eventJsonData`, not from
                                                        // the subscribe response.
                                                        JSONObject rawEvent = new JSONObject(eventJsonData).getJSONObject("event");
                                                        Event currEvent = new Event(rawEvent.toString());

                                                        event = currEvent;
                                                        event.setSubscribed(true);

                                                        // Records the subscription in ScheduitData, and
                                                        // showEvent then also makes this the selected event.
                                                        ScheduitData.getInstance(act).subscribeToEvent(event);

                                                        showEvent();
                                                    } catch (Exception e) {
                                                        Snackbar.make(btnAction, "Couldn't subscribe. Please try again.", Snackbar.LENGTH_LONG).show();
                                                    }
                                                }

                                                // Runs after the subscribe call whether it succeeded
                                                // or not; together with the branch below, the
                                                // progress dialog is dismissed on every path through
                                                // the chain.
                                                ScheduitUtils.getInstance().dismissDialog(act, progressDialog);
                                            }
                                        });
                                    } else {
                                        ScheduitUtils.getInstance().dismissDialog(act, progressDialog);
                                    }
                                }
                            });
                        }
                    }
        });

        builder.setCancelable(true);
        builder.setView(dialoglayout);
        builder.show();
    }
}

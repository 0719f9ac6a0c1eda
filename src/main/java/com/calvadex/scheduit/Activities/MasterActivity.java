/*
 * Builds one detail screen for four kinds of record. setElementsDisplays reads the type name from
 * the intent, decodes the JSON extra into the matching class and calls its show method. Each show
 * method fills the shared views, using showPerson for the avatar and compatibility meter, and
 * reveals the action buttons only when its own condition holds. Actions either start MessageSend
 * for a result or call the API to answer a meeting and close with RESULT_OK. A notification is
 * resolved asynchronously: its record is fetched and then passed to showMeeting or
 * showAnnouncement.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvadex.scheduit.Objects.Announcement;
import com.calvadex.scheduit.Objects.Enums.MasterControlType;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.Meeting;
import com.calvadex.scheduit.Objects.Notification;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;
import com.calvadex.scheduit.Utils.ScheduitUtils;

/**
 * The one detail screen of a user, an announcement, a meeting or a notification, after
 * MASTER_CONTROL_TYPE, with the item as Gson JSON in MASTER_CONTROL_EXTRA. A user can be sent a
 * message, an announcement's creator asked for a meeting, and a meeting accepted or declined by
 * the one invited. A notification shows the announcement or meeting it names.
 */
public class MasterActivity extends AppCompatActivity implements IActivity {

    /**
     * Intent keys the caller must use; the type value is matched against MasterControlType names
     * without regard to case.
     */
    private final String MASTER_CONTROL_TYPE = "MASTER_CONTROL_TYPE";
    private final String MASTER_CONTROL_EXTRA = "MASTER_CONTROL_EXTRA";
    /**
     * Request code for MessageSend, so onActivityResult can recognise its result and show "Sent".
     */
    private final int MESSAGE_SEND_REQUEST_CODE = 1;

    /**
     * Held so the anonymous listeners and API callbacks have the activity as context.
     */
    private Activity act;
    private Gson gson = new Gson();
    private ImageView imgProfilePicture;
    private ImageView imgScheduMeter;
    private TextView txtDisplayName;
    private TextView txtHeadline;
    private TextView txtDetails;
    private TextView txtMessage;
    private Button btnAction;
    private Button btnSecondAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        act = this;

        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Master View");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The snackbar appears only after a successful send from MessageSend; a cancelled send or
        // any other request code is ignored.
        if (requestCode == MESSAGE_SEND_REQUEST_CODE && resultCode == RESULT_OK) {
            Snackbar.make(txtDisplayName, "Sent", Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void getElementsReferences() {
        imgProfilePicture = (ImageView) findViewById(R.id.imgProfilePicture);
        imgScheduMeter = (ImageView) findViewById(R.id.imgScheduMeter);
        txtDisplayName = (TextView) findViewById(R.id.txtDisplayName);
        txtHeadline = (TextView) findViewById(R.id.txtHeadline);
        txtDetails = (TextView) findViewById(R.id.txtDetails);
        txtMessage = (TextView) findViewById(R.id.txtMessage);
        btnAction = (Button) findViewById(R.id.btnAction);
        btnSecondAction = (Button) findViewById(R.id.btnSecondAction);
    }

    @Override
    public void setElementsDisplays() {
        // Both buttons start hidden, so each show method only has to reveal the ones it uses,
        // including a show method called later from the notification fetch.
        btnAction.setVisibility(View.GONE);
        btnSecondAction.setVisibility(View.GONE);
        String extra = getIntent().getStringExtra(MASTER_CONTROL_EXTRA);
        MasterControlType type = null;
        // Every enum value is compared by name ignoring case, so "meeting" selects Meeting. With
        // no match, type stays null, no branch runs and the screen stays empty.
        for (MasterControlType value : MasterControlType.values()) {
            if (value.name().equalsIgnoreCase(getIntent().getStringExtra(MASTER_CONTROL_TYPE))) {
                type = value;
            }
        }
        // Each branch decodes the same extra into the class of its type, so the caller must have
        // serialised it from that class.
        if (type == MasterControlType.User) {
            showUser(gson.fromJson(extra, User.class));
        } else if (type == MasterControlType.Announcement) {
            showAnnouncement(gson.fromJson(extra, Announcement.class));
        } else if (type == MasterControlType.Meeting) {
            showMeeting(gson.fromJson(extra, Meeting.class));
        } else if (type == MasterControlType.Notification) {
            showNotification(gson.fromJson(extra, Notification.class));
        }
    }

    @Override
    public void setElementsListeners() {

    }

    private void showPerson(User user) {
        ImageLoader.getInstance().displayImage(user.getAvatar200(), imgProfilePicture);
        txtDisplayName.setText(user.getDisplayName());
        txtHeadline.setText(user.getHeadline());
        // The meter is optional, and with no index the image and message keep their layout
        // defaults. An index of 3 looks up the drawable named ic_meter_3 by name at runtime.
        if (user.getCompatibilityIndex() != null) {
            imgScheduMeter.setImageResource(getResources().getIdentifier("ic_meter_" + user.getCompatibilityIndex(), "drawable", getPackageName()));
            txtMessage.setText(ScheduitUtils.getInstance().getScheduMeterText(user.getCompatibilityIndex(), user.getDisplayName()));
        }
    }

    private void showUser(final User user) {
        setTitle(user.getDisplayName());
        showPerson(user);
        // Null skills become an empty string, so a user without skills still shows location and
        // summary; the three blocks are separated by blank lines.
        String skills = user.getSkills() == null ? "" : TextUtils.join(", ", user.getSkills());
        txtDetails.setText(user.getHomeLocationName() + "\n\n" + user.getSummary() + "\n\n" + skills);

        // one does not message oneself
        if (!user.getUserId().equals(ScheduitData.getInstance(act).getCurrentUser().getUserId())) {
            btnAction.setText("Send message");
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(act, MessageSend.class);
                    // MessageSend gets the recipient id as an int and only the first word of the
                    // display name, so "A B C" gives "A".
                    i.putExtra("RECIPIENT_ID", user.getUserId().intValue());
                    i.putExtra("USER_FIRST_NAME", user.getDisplayName().split(" ")[0]);
                    startActivityForResult(i, MESSAGE_SEND_REQUEST_CODE);
                }
            });
        }
    }

    private void showAnnouncement(final Announcement announcement) {
        setTitle("Announcement");
        showPerson(announcement.getCreator());
        txtDetails.setText(announcement.getLocationName() + "\n" + announcement.getDateStartDescription() + "\n"
                + announcement.getTimeStartDescription() + " - " + announcement.getTimeEndDescription());
        txtMessage.setText(announcement.getMessage());

        // the creator is not asked for a meeting by themself
        if (announcement.getCreator().getUserId() != null
                && !announcement.getCreator().getUserId().equals(ScheduitData.getInstance(act).getCurrentUser().getUserId())) {
            // Reached only when the creator has an id that differs from the current user's; a
            // creator without an id gets no button.
            btnAction.setText("Request meeting");
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked at tap time, so no request starts without a slot to offer. The times
                    // go to MessageSend as Gson JSON along with the announcement id.
                    if (announcement.getMeetingTimes().isEmpty()) {
                        Snackbar.make(v, "There are no free times left", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    Intent i = new Intent(act, MessageSend.class);
                    i.putExtra("ANNOUNCEMENT_ID", announcement.getAnnouncementId().intValue());
                    i.putExtra("MEETING_TIMES", gson.toJson(announcement.getMeetingTimes()));
                    i.putExtra("USER_FIRST_NAME", announcement.getCreator().getDisplayName().split(" ")[0]);
                    startActivityForResult(i, MESSAGE_SEND_REQUEST_CODE);
                }
            });
        }
    }

    private void showMeeting(final Meeting meeting) {
        setTitle("Meeting");
        // Shows the other party: the recipient when the viewer made the request, otherwise the
        // requester.
        showPerson(meeting.isCurrentUserRequester() ? meeting.getRecipient() : meeting.getRequester());
        txtDetails.setText(meeting.getLocation() + "\n" + meeting.getTimeDescription() + " - " + meeting.getDateDescription()
                + "\n" + meeting.getNote() + "\nStatus: " + meeting.getStatus());
        txtMessage.setText(meeting.getMessageHeaderTitle() + "\n" + meeting.getConversationMessage());

        // the one invited answers a request
        if (!meeting.isCurrentUserRequester() && "requested".equals(meeting.getStatus())) {
            // The status is compared with the literal "requested", so any other status, or a null
            // one, shows no buttons. Accept and Decline both go through respond with the new
            // status string.
            btnAction.setText("Accept");
            btnSecondAction.setText("Decline");
            btnAction.setVisibility(View.VISIBLE);
            btnSecondAction.setVisibility(View.VISIBLE);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    respond(meeting, "accepted");
                }
            });
            btnSecondAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    respond(meeting, "declined");
                }
            });
        }
    }

    /**
     * Sends the status for the meeting's id. On success the screen closes with RESULT_OK for its
     * caller. On failure it logs the code and response and stays open, so the user can tap again.
     */
    private void respond(Meeting meeting, String status) {
        ScheduitAPI.getInstance(act).respondToMeeting(meeting.getMeetingId(), status, new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, String jsonData) {
                if (success) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ScheduitAPI.getInstance(act).logEvent("Respond To Meeting", 4, errorCode + " - " + jsonData);
                    Snackbar.make(txtDisplayName, "Couldn't answer the meeting. Please try again.", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    // Server types name the kind of record, so they are matched by what they contain.
    private void showNotification(Notification notification) {
        // One callback serves both fetches, so a body that contains a "requester" key is taken as
        // a meeting and anything else as an announcement; a failed fetch leaves only a notice in
        // the details.
        IAPICallBackToActivity show = new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, String jsonData) {
                if (!success) {
                    ScheduitAPI.getInstance(act).logEvent("Get Notification Record", 4, errorCode + " - " + jsonData);
                    txtDetails.setText("This is no longer available.");
                } else if (jsonData.contains("\"requester\"")) {
                    showMeeting(new Meeting(jsonData, act));
                } else {
                    showAnnouncement(new Announcement(jsonData, true, "user"));
                }
            }
        };
        // A null type becomes an empty string so the contains checks can run. Matching is by
        // substring, so "new_announcement" takes the announcement branch, and a type containing
        // both words also goes to announcement, because that check comes first.
        String type = notification.getNotificationType() == null ? "" : notification.getNotificationType();
        if (type.contains("announcement")) {
            ScheduitAPI.getInstance(act).getAnnouncement(notification.getEventRecordId(), show);
        } else if (type.contains("meeting")) {
            ScheduitAPI.getInstance(act).getMeeting(notification.getEventRecordId(), show);
        } else {
            txtDetails.setText("This notification can't be shown.");
        }
    }
}

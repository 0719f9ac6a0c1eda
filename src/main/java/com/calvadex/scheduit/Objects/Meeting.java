/*
 * Builds a meeting from a JSON string, reading the "meta" object for location, start time and
 * status and the "requester" and "recipient" entries for the two User models. It compares the
 * requester with the current user from ScheduitData to set the note and the requester flag,
 * formats the start into day and time text, and rewrites the status once the start time has
 * passed. It then picks the text and header shown for the meeting's conversation. Every failure is
 * swallowed, so fields set before the failing step keep their values and later ones stay null or
 * default.
 */
package com.calvadex.scheduit.Objects;

import android.app.Activity;

import com.calvadex.scheduit.Utils.ScheduitData;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Meeting {
    /**
     * Boxed so it stays null when parsing stops before the ID is read.
     */
    private Integer meetingId;
    public Integer getMeetingId() { return meetingId; }
    public void setMeetingId(Integer meetingId) { this.meetingId = meetingId; }

    private String note;
    public String getNote() {
        return note;
    }
    public void setNote(String note) {
        this.note = note;
    }

    private Date date;
    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }

    private String dateDescription;
    public String getDateDescription() { return dateDescription; }
    public void setDateDescription(String dateDescription) {
        this.dateDescription = dateDescription;
    }

    private String timeDescription;
    public String getTimeDescription() { return timeDescription; }
    public void setTimeDescription(String timeDescription) {
        this.timeDescription = timeDescription;
    }

    private String status;
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    private String location;
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }

    private User requester;
    public User getRequester() { return requester; }
    public void setRequester(User requester) { this.requester = requester; }

    private User recipient;
    public User getRecipient() { return recipient; }
    public void setRecipient(User recipient) { this.recipient = recipient; }

    private boolean isCurrentUserRequester;
    public boolean isCurrentUserRequester() { return  isCurrentUserRequester; }
    public void setIsCurrentUserRequester(boolean isCurrentUserRequester) { this.isCurrentUserRequester = isCurrentUserRequester; }

    private String messageHeaderTitle;
    /**
     * Header titles used by the constructor: the first for a last incoming message, the second for
     * a meeting request message.
     */
    private final String RECENT_CONVERSATION = "Recent Conversation";
    private final String MESSAGE = "Message";
    public String getMessageHeaderTitle() {
        // With no message header chosen by the constructor, the header falls back to "Messages".
        if (messageHeaderTitle == null) {
            messageHeaderTitle = "Messages";
        }
        return messageHeaderTitle;
    }
    public void setMessageHeaderTitle(String messageHeaderTitle) {
        this.messageHeaderTitle = messageHeaderTitle;
    }

    private String conversationMessage;
    public String getConversationMessage() {
        // A null message reads as an empty string, and that empty string is then stored in the
        // field.
        if (conversationMessage == null) {
            conversationMessage = "";
        }
        return conversationMessage;
    }
    public void setConversationMessage(String conversationMessage) { this.conversationMessage = conversationMessage; }

    //constructor
    public Meeting(String meeting, Activity act) {
        try {
            JSONObject meetingObject = new JSONObject(meeting);
            // "meta" is read before anything else, so a missing or non-object meta throws before
            // the ID and leaves every field unset.
            JSONObject meetingMeta = (meetingObject.getJSONObject("meta"));


            this.setMeetingId(meetingObject.getInt("ID")); // capture ID


            //participants
            JSONObject meetingRequester = new JSONObject(meetingObject.getString("requester"));
            // The requester and recipient values are strings that hold JSON, parsed a second time;
            // each "data" string is handed to the User constructor.
            JSONObject meetingRecipient = new JSONObject(meetingObject.getString("recipient"));

            //Data models
            this.setRequester(new User(meetingRequester.getString("data")));
            this.setRecipient(new User(meetingRecipient.getString("data")));

            //Note
            if (this.getRequester().getUserId().equals(ScheduitData.getInstance(act).getCurrentUser().getUserId())) {
                // The note and flag depend only on whether the requester's user id equals the
                // current user's id.
                this.setNote("You have requested this meeting.");
                this.setIsCurrentUserRequester(true);
            } else {
                this.setNote("You were invited to this meeting.");
                this.setIsCurrentUserRequester(false);
            }

            //Location
            this.setLocation(meetingMeta.getString("scheduit_meeting_locationname"));

            //Date & Time
            String dateStart = meetingMeta.getString("scheduit_meeting_start");

            //Date
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // A start string not matching "yyyy-MM-dd HH:mm:ss" throws ParseException, caught
            // below, leaving date, descriptions and status unset.
            Date startDate = df.parse(dateStart);
            this.setDate(startDate);
            // "&" is not a pattern letter, so SimpleDateFormat copies it literally; it marks where
            // the day's ordinal suffix goes.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d& yyyy", Locale.getDefault());
            String dateDescription = dateFormat.format(startDate);
            //date parsing
            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            String ordinal = ScheduitUtils.getInstance().getOrdinal(day);
            // The placeholder is replaced by whatever getOrdinal returns for the day of the month,
            // placed directly after the number.
            dateDescription = dateDescription.replace("&", ordinal);
            this.setDateDescription(dateDescription);

            //Time
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
            // Twelve-hour clock with an AM/PM marker, using the default locale because no locale
            // is passed.
            String timeDescription = timeFormat.format(startDate);
            this.setTimeDescription(timeDescription);

            //Status
            String status = meetingMeta.getString("scheduit_meeting_status");
            // When compareDates returns 1 for the start against now, a still-requested meeting
            // becomes "incomplete" and an accepted one "completed"; every other status is stored
            // as received.
            if (status.equals("requested") && ScheduitUtils.getInstance().compareDates(startDate, 1, new Date(), 0) == 1) {
                status = "incomplete";
            } else if (status.equals("accepted") && ScheduitUtils.getInstance().compareDates(startDate, 1, new Date(), 0) == 1){
                status = "completed";
            }
            this.setStatus(status);

            //Meeting Conversation
            if (meetingObject.has("lastincomingmessage")) {
                // optJSONObject gives null when the value is not a JSON object, which skips this
                // block.
                JSONObject conversationMessageObject = meetingObject.optJSONObject("lastincomingmessage");

                if (conversationMessageObject != null) {
                    // A missing "post_content" stores an empty string here, so the getter returns
                    // "" rather than null.
                    this.conversationMessage = conversationMessageObject.optString("post_content", "");
                    // an empty message keeps the default header
                    if (!this.conversationMessage.equals("")) {
                        this.messageHeaderTitle = RECENT_CONVERSATION;
                    }
                }
            }
            // Checked after the last incoming message, so non-empty request text replaces that
            // text and header; an empty one keeps them.
            if (meetingObject.has("meetingrequestmessage")) {
                JSONObject meetingRequestMessageObject = meetingObject.optJSONObject("meetingrequestmessage");
                if (meetingRequestMessageObject != null) {
                    String requestMessage = meetingRequestMessageObject.optString("post_content", "");
                    if (!requestMessage.equals("")) {
                        this.conversationMessage = requestMessage;
                        this.messageHeaderTitle = MESSAGE;
                    }
                }
            }

        } catch (JSONException exc) {
        } catch (Exception e) {
        }
    }
}

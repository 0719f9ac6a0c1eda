/*
 * Builds a chat message from a JSON string: the text, the post date turned into a
 * weekday-and-ordinal description, the sender id from "meta" and, for meeting messages, the
 * meeting start described the same way. Any failure is swallowed, leaving later fields null, zero
 * or false.
 */
package com.calvadex.scheduit.Objects;

import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Message {
    private String text;
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Holds the formatted description, not a Date.
     */
    private String date;
    public String getDate() {
        return date;
    }
    public void setDate(String date) {
        this.date = date;
    }

    private int senderId;
    public int getSenderId() {
        return senderId;
    }
    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    private boolean isMeeting;
    public boolean isMeeting() {
        return isMeeting;
    }
    public void setIsMeeting(boolean isMeeting) {
        this.isMeeting = isMeeting;
    }

    private String meetingDate;
    public String getMeetingDate() {
        return meetingDate;
    }
    public void setMeetingDate(String meetingDate) {
        this.meetingDate = meetingDate;
    }

    public Message(String message) {
        try {
            JSONObject messageObject = new JSONObject(message);
            this.setText(messageObject.getString("post_content"));
            String date = messageObject.getString("post_date");

            //Date
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // A date not in "yyyy-MM-dd HH:mm:ss" form throws ParseException, caught below, so the
            // text stays set but the date and sender are not.
            Date startDate = df.parse(date);
            // No locale is given, so the default locale names the weekday and month; "&" is a
            // literal placeholder for the ordinal.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d& yyyy");
            String dateDescription = dateFormat.format(startDate);
            //date parsing
            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            String ordinal = ScheduitUtils.getInstance().getOrdinal(day);
            dateDescription = dateDescription.replace("&", ordinal);
            this.setDate(dateDescription);

            //sender and, if it is a meeting, the meeting date
            JSONObject messageMeta = messageObject.getJSONObject("meta");
            // The sender arrives as a string; a non-numeric value throws NumberFormatException,
            // caught below, which leaves the meeting fields unset.
            this.setSenderId(Integer.parseInt(messageMeta.getString("scheduit_message_sender")));
            if (messageMeta.has("scheduit_message_meeting")) {
                // A missing key or the value 0 leaves isMeeting false and meetingDate null.
                if (messageMeta.getInt("scheduit_message_meeting") != 0) {
                    this.setIsMeeting(true);

                    //Meeting Date
                    String meetingStart = messageMeta.getString("scheduit_meeting_start");

                    //Date
                    DateFormat dfMeeting = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    // The meeting start must use the same pattern as the post date or parsing
                    // stops here.
                    Date meetingStartDate = dfMeeting.parse(meetingStart);
                    SimpleDateFormat meetingDateFormat = new SimpleDateFormat("EEEE, MMMM d& yyyy");
                    String meetingDateDescription = meetingDateFormat.format(meetingStartDate);
                    //date parsing
                    cal = Calendar.getInstance();
                    cal.setTime(meetingStartDate);
                    day = cal.get(Calendar.DAY_OF_MONTH);
                    ordinal = ScheduitUtils.getInstance().getOrdinal(day);
                    meetingDateDescription = meetingDateDescription.replace("&", ordinal);
                    this.setMeetingDate(meetingDateDescription);
                }
            }
        } catch (Exception e) {
        }
    }
}

/*
 * Models a user notification and computes unread counts. The string constructor reads the content,
 * type, ids, read flag and a seconds timestamp into fields, formatting the date with a day
 * ordinal. parseNotificationCounts separately walks a full notifications response and splits
 * unread entries into messages and everything else, returning a NotificationCount.
 * getNotificationCounts asks the API for those counts and hands them to the UI on the main thread.
 */
package com.calvadex.scheduit.Objects;

import android.app.Activity;

import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackWithNotificationsCount;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitUI;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification {

    private String notification;
    public String getNotification() {
        return notification;
    }
    public void setNotification(String notification) {
        this.notification = notification;
    }
    private String notificationType;
    public String getNotificationType() {
        return notificationType;
    }
    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }
    private String profileUrl;
    public String getProfileUrl() {
        return profileUrl;
    }
    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }
    private String dateDescription;
    public String getDateDescription() {
        return dateDescription;
    }
    public void setDateDescription(String dateDescription) {
        this.dateDescription = dateDescription;
    }
    private int eventRecordId;
    public int getEventRecordId() {
        return eventRecordId;
    }
    public void setEventRecordId(int eventRecordId) {
        this.eventRecordId = eventRecordId;
    }
    /**
     * Boxed, so it stays null after the empty constructor or when parsing stops before it.
     */
    private Boolean isRead;
    public Boolean getIsRead() {
        return isRead;
    }
    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }
    private int senderId;
    public int getSenderId() {
        return senderId;
    }
    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }
    private int recipientId;
    public int getRecipientId() {
        return recipientId;
    }
    public void setRecipientId(int recipientId) {
        this.recipientId = recipientId;
    }

    //empty constructor
    public Notification () {

    }

    /**
     * Only JSONException is caught; a non-numeric date throws NumberFormatException out of the
     * constructor.
     */
    public Notification(String rawNotification) {
        try {
            JSONObject notificationJsonObject = new JSONObject(rawNotification);
            //get main information
            this.setNotification(notificationJsonObject.getString("notification_content_plain"));
            this.setProfileUrl(notificationJsonObject.getString("notification_imageurl"));
            this.setNotificationType(notificationJsonObject.getString("notification_type"));
            this.setEventRecordId(notificationJsonObject.getInt("record_id"));
            // Read only for the exact string "1"; any other value counts as unread.
            this.setIsRead(notificationJsonObject.getString("notification_read").equals("1"));
            this.setSenderId(notificationJsonObject.getInt("sender_id"));
            this.setRecipientId(notificationJsonObject.getInt("recipient_id"));

            //get date and parse
            Date notificationDate = new Date(Long.parseLong(notificationJsonObject.getString("notification_date")) * 1000L);
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d&, yyyy ", Locale.getDefault());
            String dateDescription = dateFormat.format(notificationDate);
            //date parsing
            Calendar cal = Calendar.getInstance();
            cal.setTime(notificationDate);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            String ordinal = ScheduitUtils.getInstance().getOrdinal(day);
            dateDescription = dateDescription.replace("&", ordinal);
            this.setDateDescription(dateDescription);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //method to get notification count
    public static NotificationCount parseNotificationCounts(String notifications) throws JSONException {
        // Any missing key or non-object entry throws JSONException to the caller instead of
        // yielding partial counts.
        int messageCount = 0;
        int otherNotificationCount = 0;
        JSONObject notificationsResult = new JSONObject(notifications);
        JSONArray notificationsResultArray = notificationsResult.getJSONObject("result").getJSONArray("notifications");
        for (int i = 0; i < notificationsResultArray.length(); i++) {
            JSONObject notification = notificationsResultArray.getJSONObject(i);
            String notificationType = notification.getString("notification_type");
            boolean isRead;
            // Here an entry counts as unread only when its flag is exactly "0".
            if (notification.getString("notification_read").equals("0")) {
                isRead = false;
            } else {
                isRead = true;
            }
            // The type comparison ignores case, so "Message" and "message" both count as messages.
            // Example: unread "message", unread "Message" and a read entry of another type give
            // counts of 2 and 0.
            if (notificationType.toLowerCase().equals("message")) {
                if (!isRead) {messageCount++;}
            } else {
                if (!isRead) {otherNotificationCount++;}
            }
        }
        return new NotificationCount(messageCount, otherNotificationCount);
    }

    public static void getNotificationCounts(final Activity act) {
        // The API call reports its result through the callback, so this method returns before the
        // counts arrive.
        ScheduitAPI.getInstance(act).getNotificationsCount(new IAPICallBackWithNotificationsCount() {
            @Override
            public void sendNotificationsCount(final NotificationCount count) {
                // Views may only be changed on the UI thread, so the label update is posted there.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ScheduitUI.getInstance(act).setNotificationCountLabels(count);
                    }
                });
            }
        });
    }
}

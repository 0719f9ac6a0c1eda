package com.calvadex.scheduit.Objects;

/**
 * Pairs the number of unread messages with the number of all other unread notifications, as
 * produced by Notification.parseNotificationCounts and passed to the UI to set its count labels.
 */
public class NotificationCount {
    private int messageCount;
    public int getMessageCount() {
        return messageCount;
    }
    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    private int otherNotificationsCount;
    public int getOtherNotificationsCount() {
        return otherNotificationsCount;
    }
    public void setOtherNotificationsCount(int otherNotificationCount) {
        this.otherNotificationsCount = otherNotificationCount;
    }

    //constructor
    public NotificationCount(int messageCount, int otherNotificationCount){
        this.messageCount = messageCount;
        this.otherNotificationsCount = otherNotificationCount;
    }
}

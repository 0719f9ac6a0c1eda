package com.calvadex.scheduit.Objects;

/**
 * A free meeting slot of an announcement: its start in unix seconds and its label.
 */
public class MeetingTime {
    private int timestamp;
    private String timeSlot;

    public int getTimestamp() {
        return timestamp;
    }

    public String getTimeSlot() {
        return timeSlot;
    }

    public MeetingTime(int timestamp, String timeSlot) {
        this.timestamp = timestamp;
        this.timeSlot = timeSlot;
    }
}

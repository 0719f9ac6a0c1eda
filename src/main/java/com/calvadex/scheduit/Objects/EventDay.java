package com.calvadex.scheduit.Objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One day of a track with its sessions. Days sort by date.
 */
public class EventDay implements Comparable<EventDay>
{
    private Date date;
    private String dateDescription;
    private int dayNumber;
    private List<EventSession> sessions;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDateDescription() {
        return dateDescription;
    }

    public void setDateDescription(String dateDescription) {
        this.dateDescription = dateDescription;
    }

    public int getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(int dayNumber) {
        this.dayNumber = dayNumber;
    }

    /**
     * Created on first use so callers can add sessions directly.
     */
    public List<EventSession> getSessions() {
        if (sessions == null){
            sessions = new ArrayList<>();
        }
        return sessions;
    }

    @Override
    public int compareTo(EventDay another) {
        return getDate().compareTo(another.getDate());
    }
}

/*
 * Holds a named event track and its days; the day list is created on its first read.
 */
package com.calvadex.scheduit.Objects;

import java.util.ArrayList;
import java.util.List;

public class EventTrack
{
    private String title;
    private List<EventDay> days;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Created on first use so callers can add days directly.
     */
    public List<EventDay> getDays() {
        if (days == null){
            days = new ArrayList<>();
        }
        return days;
    }

    /**
     * Replaces the whole list; setting null makes the next getDays call create a new empty one.
     */
    public void setDays(List<EventDay> days) {
        this.days = days;
    }
}

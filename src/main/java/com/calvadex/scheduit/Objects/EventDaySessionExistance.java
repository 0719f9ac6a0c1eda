/*
 * Result pair returned by the day lookup: whether a matching event day was found, and that day,
 * which is null when none matched.
 */
package com.calvadex.scheduit.Objects;

public class EventDaySessionExistance {
    private boolean exists;
    private EventDay eventDay;

    public EventDaySessionExistance(){

    }

    public EventDaySessionExistance(boolean exists, EventDay eventDay){
        this.exists = exists;
        this.eventDay = eventDay;
    }

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public EventDay getEventDay() {
        return eventDay;
    }

    public void setEventDay(EventDay eventDay) {
        this.eventDay = eventDay;
    }
}

/*
 * Sorts Event objects into past, present and future lists, each created empty up front; getters
 * hand out the live lists so callers fill them in place, and clearAll empties all three at once.
 */
package com.calvadex.scheduit.Objects;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryEvent {

    private List<Event> pastEvents = new ArrayList<>( );

    /**
     * If a setter stored null, a fresh empty list replaces it on the next access, so these getters
     * never return null.
     */
    public List<Event> getPastEvents() {
        if ( pastEvents == null )
            pastEvents = new ArrayList<>();

        return pastEvents;
    }

    public void setPastEvents(List<Event> pastEvents) {
        this.pastEvents = pastEvents;
    }

    private List<Event> presentEvents = new ArrayList<>( );

    public List<Event> getPresentEvents() {
        if ( presentEvents == null )
            presentEvents = new ArrayList<>();

        return presentEvents;
    }

    public void setPresentEvents(List<Event> presentEvents) {
        this.presentEvents = presentEvents;
    }

    private List<Event> futureEvents = new ArrayList<>( );

    public List<Event> getFutureEvents() {
        if ( futureEvents == null )
            futureEvents = new ArrayList<>();

        return futureEvents;
    }

    public void setFutureEvents(List<Event> futureEvents) {
        this.futureEvents = futureEvents;
    }

    // this method allows to clear all lists
    public void clearAll() {
        // Clears the stored list objects in place, so references obtained earlier from a getter
        // see them empty too.
        pastEvents.clear();
        presentEvents.clear();
        futureEvents.clear();
    }

}

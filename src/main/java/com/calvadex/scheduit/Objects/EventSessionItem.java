/*
 * Pairs a header string with the EventSession it belongs to; the constructor routes both values
 * through the setters, and either may be replaced or left null afterwards.
 */
package com.calvadex.scheduit.Objects;

public class EventSessionItem {
    private String header;
    private EventSession sessionDetails;

    public EventSessionItem(String header, EventSession sessionDetails) {
        this.setHeader(header);
        this.setSessionDetails(sessionDetails);
    }

    public String getHeader() {
        return header;
    }
    public void setHeader(String header) {
        this.header = header;
    }
    public EventSession getSessionDetails() { return sessionDetails; }
    public void setSessionDetails(EventSession sessionDetails) { this.sessionDetails = sessionDetails; }
}

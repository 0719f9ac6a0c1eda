/*
 * Declares four announcement kinds: Global, Nearby, Home and Event.
 */
package com.calvadex.scheduit.Objects.Enums;

public enum AnnouncementType {
    Global, Nearby, Home, Event
}

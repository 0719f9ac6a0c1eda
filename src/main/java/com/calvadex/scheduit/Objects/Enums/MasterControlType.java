/*
 * Names four item kinds: Announcement, User, Meeting and Notification, in that order.
 */
package com.calvadex.scheduit.Objects.Enums;

public enum MasterControlType {
    Announcement, User, Meeting, Notification
}

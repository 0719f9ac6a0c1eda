/*
 * Two schedule kinds, MyAnnouncements and Meetings, with ordinals 0 and 1.
 */
package com.calvadex.scheduit.Objects.Enums;

public enum ScheduleType {
    MyAnnouncements, Meetings
}

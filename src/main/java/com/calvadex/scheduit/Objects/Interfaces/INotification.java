/*
 * Declares one no-argument void method, so any count must be delivered another way.
 */
package com.calvadex.scheduit.Objects.Interfaces;

public interface INotification {
    void getNotificationsCount();
}

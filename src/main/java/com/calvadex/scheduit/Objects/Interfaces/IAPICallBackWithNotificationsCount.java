/*
 * Callback receiving one NotificationCount object; it declares no separate error method.
 */
package com.calvadex.scheduit.Objects.Interfaces;

import com.calvadex.scheduit.Objects.NotificationCount;

public interface IAPICallBackWithNotificationsCount {
    void sendNotificationsCount(NotificationCount notificationCount);
}

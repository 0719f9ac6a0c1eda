/*
 * Updates the message and other-notification badges on two menu items held as static fields on
 * ScheduitApplication. It is a singleton whose getInstance stores the context, which this code
 * does not read.
 */
package com.calvadex.scheduit.Utils;

import android.content.Context;

import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.calvadex.scheduit.Objects.NotificationCount;
import com.calvadex.scheduit.ScheduitApplication;

public class ScheduitUI {

    private static ScheduitUI ourInstance = new ScheduitUI();
    private static Context context;

    public static ScheduitUI getInstance(Context contxt) {
        context = contxt;
        return ourInstance;
    }

    private ScheduitUI() {
    }

    public void setNotificationCountLabels(NotificationCount notificationCount)
    {
        int messagesCount = 0;
        if(notificationCount.getMessageCount() == 0){
            // A zero count is passed to the badge library as Integer.MIN_VALUE instead of 0; any
            // other count, including a negative one, goes through as is.
            messagesCount = Integer.MIN_VALUE;
        }else{
            messagesCount = notificationCount.getMessageCount();
        }

        int notificationCountValue = 0;
        if(notificationCount.getOtherNotificationsCount() == 0){
            notificationCountValue = Integer.MIN_VALUE;
        }else{
            notificationCountValue = notificationCount.getOtherNotificationsCount();
        }
        ActionItemBadge.update(ScheduitApplication.messagesMenuItem, messagesCount);
        ActionItemBadge.update(ScheduitApplication.notificationMenuItem, notificationCountValue);
    }

}

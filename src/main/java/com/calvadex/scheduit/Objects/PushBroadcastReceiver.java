/*
 * Handles Parse push intents for the app. A received push goes to the Parse base receiver only
 * when the intent carries the payload extra. Opening a push reads the payload's "params" object
 * and picks a screen. Announcement and meeting pushes open MasterActivity with a Gson-serialized
 * Notification giving the type and record id. Event pushes open the event that ScheduitData has
 * selected, or MainActivity when none is selected. Message pushes open the chat with the sender.
 * Any other push gets only the base class's open handling.
 */
package com.calvadex.scheduit.Objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.parse.ParsePushBroadcastReceiver;
import com.calvadex.scheduit.Activities.EventViewActivity;
import com.calvadex.scheduit.Activities.MainActivity;
import com.calvadex.scheduit.Activities.MasterActivity;
import com.calvadex.scheduit.Activities.MessageChatActivity;
import com.calvadex.scheduit.Utils.ScheduitData;

import org.json.JSONException;
import org.json.JSONObject;

public class PushBroadcastReceiver extends ParsePushBroadcastReceiver {
    /**
     * Intent extra key under which Parse delivers the push's JSON payload.
     */
    public final static String KEY_PUSH_DATA = "com.parse.Data";
    private final String ANNOUNCEMENT_TYPE = "announcement";
    private final String MEETING_TYPE = "meeting";

    @Override
    protected Class<? extends Activity> getActivity(Context context, Intent intent) {
        return super.getActivity(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        // Without the payload extra nothing happens on open, not even the base class handling.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getString(KEY_PUSH_DATA) != null) {
            // The base handling runs first, so anything it does happens in addition to the
            // activity launched below.
            super.onPushOpen(context, intent);
            try {
                JSONObject parent = new JSONObject(intent.getExtras().getString(KEY_PUSH_DATA));
                // A payload without "params" throws JSONException, which is caught below, so no
                // activity is launched.
                JSONObject params = parent.getJSONObject("params");

                Notification n = new Notification();
                Intent i = new Intent();
                // Needed because startActivity is called from a receiver Context rather than an
                // Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Gson gson = new Gson();

                // The checks run in order, so params holding both announcementId and meetingId are
                // routed as an announcement.
                if (params.has("announcementId")) {
                    i.setClass(context, MasterActivity.class);
                    i.putExtra("MASTER_CONTROL_TYPE", "notification");
                    n.setNotificationType(ANNOUNCEMENT_TYPE);
                    // getInt also accepts a numeric string such as "42". Any other value throws,
                    // and nothing is launched.
                    n.setEventRecordId(params.getInt("announcementId"));
                    String jsonNotification = gson.toJson(n);
                    i.putExtra("MASTER_CONTROL_EXTRA", jsonNotification);
                } else if (params.has("meetingId")) {
                    i.setClass(context, MasterActivity.class);
                    i.putExtra("MASTER_CONTROL_TYPE", "notification");
                    n.setNotificationType(MEETING_TYPE);
                    n.setEventRecordId(params.getInt("meetingId"));
                    String jsonNotification = gson.toJson(n);
                    i.putExtra("MASTER_CONTROL_EXTRA", jsonNotification);
                } else if (params.has("eventId")) {
                    // No id from the push is used here. The target is whatever event ScheduitData
                    // currently holds as selected.
                    if (ScheduitData.getInstance(context).getSelectedEvent() == null) {
                        i.setClass(context, MainActivity.class);
                    } else {
                        i.setClass(context, EventViewActivity.class);
                        i.putExtra("EVENT", gson.toJson(ScheduitData.getInstance(context).getSelectedEvent()));
                    }
                } else if (params.has("source")) {
                    i.setClass(context, MessageChatActivity.class);
                    // "source" only picks this branch. senderUserId must also be present and
                    // numeric, or JSONException stops the launch.
                    i.putExtra("MESSAGE_SENDER_ID", params.getInt("senderUserId"));
                } else {
                    // No other notification types
                    return;
                }

                context.startActivity(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // Pushes without the payload extra are dropped without showing anything.
        if (intent != null && intent.getStringExtra(KEY_PUSH_DATA) != null) {
            super.onPushReceive(context, intent);
        }
    }

    @Override
    protected void onPushDismiss(Context context, Intent intent) {
        super.onPushDismiss(context, intent);
    }
}

/*
 * Caches a session detail row's start and end times, topic, speaker, track tag and holder layout;
 * it has no position field.
 */
package com.calvadex.scheduit.Objects.ViewHolders;

import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolderSessionDetail {
    public TextView txtStartTime;
    public TextView txtEndTime;
    public TextView txtTopic;
    public TextView txtSpeaker;
    public TextView txtTrackTag;
    public LinearLayout llHolder;
}

/*
 * Caches a row for the user's own announcement: flag, location, date and an overflow button, with
 * the bound position.
 */
package com.calvadex.scheduit.Objects.ViewHolders;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolderOwnAnnouncement {
    public int position;
    public ImageView imgFlag;
    public TextView txtLocation;
    public TextView txtDate;
    public ImageButton btnOverflow;
}

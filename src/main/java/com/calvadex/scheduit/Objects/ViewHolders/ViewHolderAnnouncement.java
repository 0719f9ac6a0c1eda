/*
 * Caches one announcement row's views so a recycled row skips findViewById. These are the picture,
 * flag, message and meter icons, the date, time, message, name and location texts, and a message
 * container. position holds the bound row index.
 */
package com.calvadex.scheduit.Objects.ViewHolders;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

public class ViewHolderAnnouncement {
    public int position;
    public RoundedImageView imgProfilePicture;
    public ImageView imgFlag;
    public ImageView imgMessage;
    public ImageView imgScheduMeter;
    public TextView txtDate;
    public TextView txtMessage;
    public TextView txtDisplayName;
    public TextView txtLocation;
    public TextView txtTime;
    public LinearLayout llMessageView;
}

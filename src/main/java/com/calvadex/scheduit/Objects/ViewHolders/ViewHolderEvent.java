/*
 * Caches one event row's views for reuse: profile picture, logo, start date, event name, going
 * text and the holder layout, plus the bound position.
 */
package com.calvadex.scheduit.Objects.ViewHolders;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

public class ViewHolderEvent {
    public int position;
    public RoundedImageView imgProfilePicture;
    public ImageView imgLogo;
    public TextView txtStartDate;
    public TextView txtEventName;
    public TextView txtGoing;
    public LinearLayout llHolder;
}

/*
 * Caches a notification row's picture, text, date and holder layout, with the bound position, for
 * row reuse.
 */
package com.calvadex.scheduit.Objects.ViewHolders;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

public class ViewHolderNotification {
    public int position;
    public RoundedImageView imgProfilePicture;
    public TextView txtNotification;
    public TextView txtDate;
    public LinearLayout llNotificationHolderView;
}

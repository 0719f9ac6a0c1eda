/*
 * Caches a meeting row's date, display name, status, note and profile picture, with the bound
 * position.
 */
package com.calvadex.scheduit.Objects.ViewHolders;

import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

public class ViewHolderMeeting {
    public int position;
    public TextView txtDate;
    public TextView txtDisplayName;
    public TextView txtStatus;
    public TextView txtNote;
    public RoundedImageView imgProfilePicture;
}

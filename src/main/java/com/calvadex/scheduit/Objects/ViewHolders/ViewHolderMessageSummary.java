/*
 * Caches a message summary row's picture, display name and date, with the bound position.
 */
package com.calvadex.scheduit.Objects.ViewHolders;

import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

public class ViewHolderMessageSummary {
    public int position;
    public RoundedImageView imgProfilePicture;
    public TextView txtDisplayName;
    public TextView txtDate;
}

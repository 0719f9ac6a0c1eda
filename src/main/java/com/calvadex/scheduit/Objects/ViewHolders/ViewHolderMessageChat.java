/*
 * Caches a chat message row's picture, message text and date, with the bound position.
 */
package com.calvadex.scheduit.Objects.ViewHolders;

import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

public class ViewHolderMessageChat {
    public int position;
    public RoundedImageView imgProfilePicture;
    public TextView txtMessage;
    public TextView txtDate;
}

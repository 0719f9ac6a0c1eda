/*
 * View cache for AdapterUser's card, filled when a card is first inflated and reused through the
 * row tag. position is rewritten on every bind.
 */
package com.calvadex.scheduit.Objects.ViewHolders;

import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

public class ViewHolderUser {
    public int position;
    public RoundedImageView imgProfilePicture;
    public ImageView imgScheduMeter;
    public TextView txtDisplayName;
    public TextView txtHeadline;
    public TextView txtHomeLocation;
    public TextView txtSkills;
}

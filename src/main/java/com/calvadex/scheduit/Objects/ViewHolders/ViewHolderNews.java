/*
 * Caches a news row's title, date, picture and holder layout, with the bound position, for row
 * reuse.
 */
package com.calvadex.scheduit.Objects.ViewHolders;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

public class ViewHolderNews {
    public int position;
    public TextView txtNewsTitle;
    public TextView txtDate;
    public RoundedImageView imgProfilePicture;
    public LinearLayout llNewsHolderView;
}

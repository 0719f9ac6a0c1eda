/*
 * Caches a user card's views: cover photo, profile picture, meter icon, name, headline, summary, a
 * FlowLayout for top skills and a view-profile button, plus the bound position.
 */
package com.calvadex.scheduit.Objects.ViewHolders;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import org.apmem.tools.layouts.FlowLayout;

public class ViewHolderUserFlipping {
    public int position;
    public ImageView imgCoverPhoto;
    public RoundedImageView imgProfilePicture;
    public ImageView imgScheduMeter;
    public TextView txtDisplayName;
    public TextView txtHeadline;
    public TextView txtSummary;
    public FlowLayout flTopSkills;
    public Button btnViewProfile;
}

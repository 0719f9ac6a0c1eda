/*
 * Caches a friend row's name, tick icon and container layout, with the bound position.
 */
package com.calvadex.scheduit.Objects.ViewHolders;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewHolderFriend {
    public int position;
    public TextView txtName;
    public ImageView imgTick;
    public RelativeLayout rlFriendHolderView;
}

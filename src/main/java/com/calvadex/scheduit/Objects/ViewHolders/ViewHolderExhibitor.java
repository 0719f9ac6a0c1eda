/*
 * Caches an exhibitor row's logo and name views, with its bound position.
 */
package com.calvadex.scheduit.Objects.ViewHolders;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolderExhibitor {
    public ImageView imgLogo;
    public TextView txtExhibitorName;
    public int position;
}

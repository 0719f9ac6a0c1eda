/*
 * Caches a row showing two industries side by side. Each has its own text, image and holder
 * layout, and position is shared by both.
 */
package com.calvadex.scheduit.Objects.ViewHolders;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolderIndustry {
    public int position;
    public TextView txtIndustry1;
    public TextView txtIndustry2;
    public ImageView imgIndustry1;
    public ImageView imgIndustry2;
    public LinearLayout llIndustry1Holder;
    public LinearLayout llIndustry2Holder;
}

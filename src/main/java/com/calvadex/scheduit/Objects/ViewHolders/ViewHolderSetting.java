/*
 * Row view cache for AdapterSettings: icon, name and the bound position.
 */
package com.calvadex.scheduit.Objects.ViewHolders;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolderSetting {
    public int position;
    public ImageView imgIcon;
    public TextView txtSettingName;
}

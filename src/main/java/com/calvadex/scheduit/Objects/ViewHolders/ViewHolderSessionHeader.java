/*
 * Caches a session header row's single text view; it has no position field.
 */
package com.calvadex.scheduit.Objects.ViewHolders;

import android.widget.TextView;

public class ViewHolderSessionHeader {
    public TextView txtHeader;
}

/*
 * Callback pair: one receives a decoded Bitmap, the other a Base64 string.
 */
package com.calvadex.scheduit.Objects.Interfaces;

import android.graphics.Bitmap;

public interface IPickImageLocally {
    void bitmapResolved(Bitmap bitmap);
    void encoded(String base64String);
}

/*
 * Pairs a Bitmap with a Base64 text form in two independent fields; setting one does not update
 * the other.
 */
package com.calvadex.scheduit.Objects;

import android.graphics.Bitmap;

public class EncodedBitmap {

    private String base64Encoding;
    private Bitmap image;

    public String getBase64Encoding() {
        return base64Encoding;
    }
    public void setBase64Encoding( String base64Encoding ) {
        this.base64Encoding = base64Encoding;
    }

    public Bitmap getImage() {
        return image;
    }
    public void setImage( Bitmap image ) {
        this.image = image;
    }
}

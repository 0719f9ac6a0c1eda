/*
 * Loads the image that an Intent's data URI points to as a Bitmap on a background thread, then
 * JPEG-compresses it and Base64-encodes it. The delegate gets the Bitmap through bitmapResolved on
 * the worker thread, and the encoded string through encoded on the UI thread in onPostExecute.
 */
package com.calvadex.scheduit.Objects;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Base64;

import com.calvadex.scheduit.Objects.Interfaces.IPickImageLocally;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PickImageLocallyAsync extends AsyncTask<Object[], Void, String> {
    private IPickImageLocally delegate = null;
    private final int TOP_QUALITY = 100;
    private Activity act;
    private Intent data;

    public PickImageLocallyAsync(Intent data, Activity act, IPickImageLocally delegate) {
        this.delegate = delegate;
        this.data = data;
        this.act = act;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Object[]... params) {
        Bitmap bm;
        // Stays empty when data is null or getBitmap throws IOException, so onPostExecute still
        // calls the delegate, with an empty string.
        String encoding = "";
        if (data != null) {
            try {
                bm = MediaStore.Images.Media.getBitmap(act.getContentResolver(), data.getData());
                // Runs on the background thread before compression starts, not on the UI thread.
                delegate.bitmapResolved(bm);

                ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
                // 100 is the top of Bitmap.compress's 0 to 100 quality range.
                bm.compress(Bitmap.CompressFormat.JPEG, TOP_QUALITY, byteArrayOS);
                // Base64.DEFAULT wraps its output with line breaks, so the string may contain
                // newlines.
                encoding = Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return encoding;
    }

    @Override
    protected void onPostExecute(String encoding) {
        delegate.encoded(encoding);
    }
}

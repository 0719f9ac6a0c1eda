/*
 * Stand-in for the Crashlytics crash reporter, which no registry serves: it reports nothing,
 * it only logs the calls the app makes.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void setUserEmail(String email) {
        Log.i("Crashlytics", "user email " + email);
    }
}

/*
 * Stand-in for the Localytics analytics SDK, which no registry serves: it keeps no analytics,
 * it only logs the calls the app makes.
 */
package com.localytics.android;

import android.util.Log;

public class Localytics {
    private static final String TAG = "Localytics";

    public static void tagScreen(String screen) {
        Log.i(TAG, "screen " + screen);
    }

    public static void setCustomerId(String id) {
        Log.i(TAG, "customer id " + id);
    }

    public static void setCustomerEmail(String email) {
        Log.i(TAG, "customer email " + email);
    }

    public static void setCustomerFullName(String name) {
        Log.i(TAG, "customer name " + name);
    }
}

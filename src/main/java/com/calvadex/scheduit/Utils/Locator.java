/*
 * Looks up the device's last known position from the network location provider and passes it, or
 * null, to an ILocation callback. One shared instance is kept, and each getInstance call rebinds
 * it to the Activity given, whose system service getLocation uses. getLocation registers this
 * object as a listener, reads the cached fix and unregisters within the same call, so results
 * reach callers only through the callback. Any exception also ends in a null result.
 */
package com.calvadex.scheduit.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.calvadex.scheduit.Objects.Interfaces.ILocation;

public class Locator implements LocationListener  {

    /**
     * Created lazily by getInstance; the public constructor can still make separate instances.
     */
    private static Locator objLocator;
    private SharedPreferences sharedPref;
    /**
     * Package-visible so getInstance can replace it on every call.
     */
    Activity act;
    private LocationManager locManager;
    private Location location;


    /**
     * The one instance works with the Activity passed in last.
     */
    public static Locator getInstance(Activity context){
        if (objLocator == null)
        {
            objLocator = new Locator(context);
        }
        objLocator.act = context;
        return objLocator;
    }

    public Locator(Activity context)
    {
        this.act = context;
    }


    public void getLocation(ILocation iLocation)
    {
        try
        {
            locManager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);

            // getting network status
            boolean isNetworkEnabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            //no network provider is enabled
            if (!isNetworkEnabled)
            {
                // Callers must accept null; it is also the result when the provider is switched
                // off.
                iLocation.getLocation(null);
            }
            else
            {
                // First get location from Network Provider
                if (isNetworkEnabled)
                {
                    locManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            0,
                            0, this);

                    if (locManager != null)
                    {
                        // Android returns null when there is no cached fix, and that null is
                        // passed on unchanged.
                        location = locManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        iLocation.getLocation(location);
                    }
                    else
                    {
                        iLocation.getLocation(null);
                    }
                }
                // Unregistering here means onLocationChanged gets no later fixes from this call.
                locManager.removeUpdates(this);
            }

        } catch (Exception e)
        {
            // A missing location permission throws SecurityException, which also ends up here as
            // null.
            iLocation.getLocation(null);
        }
    }



    @Override
    public void onLocationChanged(Location location)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }
}

/*
 * Callback that hands an android Location to the implementer through one method.
 */
package com.calvadex.scheduit.Objects.Interfaces;

import android.location.Location;

public interface ILocation {
    void getLocation(Location location);
}

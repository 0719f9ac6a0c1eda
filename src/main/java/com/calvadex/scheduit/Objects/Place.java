package com.calvadex.scheduit.Objects;

import com.google.android.gms.maps.model.LatLng;

/**
 * A named place with its id, country ISO code and position. It travels between screens as Gson JSON.
 */
public class Place {
    private String placeId;
    private String name;
    private String countryIso;
    private LatLng latLng;

    public String getPlaceId() {
        return placeId;
    }
    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getCountryIso() {
        return countryIso;
    }
    public void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }

    public LatLng getLatLng() {
        return latLng;
    }
    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }
}

/*
 * A coordinate pair with no setters; values come from the two-argument constructor or from Gson.
 */
package com.torvavel.weather.forecast.app.models.location;

import java.io.Serializable;

/**
 * The geocode reply's geometry.location: latitude and longitude in degrees.
 */
public class Location implements Serializable {
    private double lat;
    private double lng;

    /**
     * Leaves both values at 0.0.
     */
    public Location() {
    }

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}

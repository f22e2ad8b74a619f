package com.torvavel.weather.forecast.app.models.location;

import java.io.Serializable;

/**
 * The geocode reply's geometry block; only its location is used.
 */
public class Geometry implements Serializable {
    /**
     * This is null when the reply carries no location block.
     */
    private Location location;

    public Geometry() {
    }

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}

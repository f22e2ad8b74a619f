/*
 * Holds one geocode result as Gson fills it: the formatted text, the geometry that carries the
 * coordinates, and the address components, all read-only.
 */
package com.torvavel.weather.forecast.app.models.address;

import com.torvavel.weather.forecast.app.models.location.Geometry;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One result of a (reverse) geocode reply, as held by {@link CurrentLocation#getResults()}.
 */
public class AddressLocation implements Serializable {
    private String formatted_address;
    private Geometry geometry;
    private ArrayList<Components> address_components;

    public String getFormatted_address() {
        return formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<Components> getAddress_components() {
        return address_components;
    }
}

package com.torvavel.weather.forecast.app.models;

import java.io.Serializable;

/**
 * The IP lookup (ipfind) reply, read by Gson with the reply's field names.
 */
public class LocationNetwork implements Serializable {
    private String country;
    /**
     * Gson matches fields by name, so these must keep the reply's keys. A renamed field silently
     * stays null or 0.
     */
    private String country_code;
    private String city;
    private double latitude;
    private double longitude;

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return country_code;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

/*
 * Serializable city record with the same fields as FamousCity: four name strings, coordinates
 * starting at 0 and a selected flag.
 */
package com.torvavel.weather.forecast.app.models;

import java.io.Serializable;

public class LocalCity implements Serializable {
    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0f;
    public double longitude = 0f;
    public boolean selected = false;
}

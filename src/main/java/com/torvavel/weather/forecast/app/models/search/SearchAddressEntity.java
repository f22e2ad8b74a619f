/*
 * Serializable search result with address and country names and coordinates that default to 0.
 */
package com.torvavel.weather.forecast.app.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable{
    public String address_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
}

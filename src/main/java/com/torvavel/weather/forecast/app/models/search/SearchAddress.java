/*
 * Serializable pair of a key string and a list of SearchAddressEntity results, which is null until
 * assigned.
 */
package com.torvavel.weather.forecast.app.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable{
    public String key = "";
    public List<SearchAddressEntity> results;
}

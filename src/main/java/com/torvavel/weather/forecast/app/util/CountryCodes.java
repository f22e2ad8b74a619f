/*
 * Holds two constant arrays of two-letter region codes as interface fields.
 */
package com.torvavel.weather.forecast.app.util;

public interface CountryCodes {
    String[] fahrenheitRegionCodes = new String[]{"BS", "BZ", "KY", "PW", "US"};
    String[] mileRegionCodes = new String[]{"GB", "US", "WS", "BS", "BZ", "VG", "VI", "KY",
            "DM", "DO", "GD", "MM"};
}

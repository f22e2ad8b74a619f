/*
 * Holds a three-value screen enum and the country names that loadLocalCitiesIfNeeded matches
 * without regard to case.
 */
package com.torvavel.weather.forecast.app.util;

public interface CountryNames {
    enum Screen {
        HOME, MANAGER_LOCATION, WEATHER_FORECAST
    }

    String[] countries = new String[]{"Brazil", "China", "France", "Germany", "Indonesia",
            "Korea_South", "Malaysia", "Mexico", "Portugal", "Russia", "Spain", "Sweden", "Thailand",
            "Turkey", "Vietnam"};
}

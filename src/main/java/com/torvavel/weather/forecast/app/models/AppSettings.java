/*
 * Holds two setting strings, temperature and windSpeed, which start as "C" and "Kmh" unless passed
 * to the second constructor.
 */
package com.torvavel.weather.forecast.app.models;

public class AppSettings {
    public String temperature = "C";
    public String windSpeed = "Kmh";

    public AppSettings() {
    }

    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}

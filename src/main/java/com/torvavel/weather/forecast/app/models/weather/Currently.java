/*
 * Holds the current-conditions block as Gson fills it, exposing each value through a read-only
 * getter.
 */
package com.torvavel.weather.forecast.app.models.weather;

import java.io.Serializable;

/**
 * The "currently" block: time in epoch seconds, temperatures in Fahrenheit, wind in mph,
 * precipitation in inches per hour, pressure in hPa, humidity/cloud cover/probability as 0..1.
 */
public class Currently implements Serializable {
    /**
     * Stays 0 when the reply carries no time field.
     */
    private long time;
    private String summary;
    private String icon;
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;
    private double precipIntensity;
    private double precipProbability;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    /**
     * Rounds to the nearest whole degree with Math.round, halves going up, e.g. 247.5 becomes 248
     * and 359.6 becomes 360, so callers can see 360 as well as 0.
     */
    public int getWindBearing() {
        return (int) Math.round(windBearing);
    }

    public double getCloudCover() {
        return cloudCover;
    }

    /**
     * Rounds the same way, e.g. 2.5 gives 3 and 2.49 gives 2.
     */
    public int getUvIndex() {
        return (int) Math.round(uvIndex);
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }
}

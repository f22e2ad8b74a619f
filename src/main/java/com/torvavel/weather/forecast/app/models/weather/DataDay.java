package com.torvavel.weather.forecast.app.models.weather;

import java.io.Serializable;

/**
 * One entry of the "daily" block: time, sunriseTime and sunsetTime in epoch seconds, the rest in
 * the same units as {@link Currently}.
 */
public class DataDay implements Serializable {
    private long time;
    private String icon;
    private long sunriseTime;
    private long sunsetTime;
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;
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

    public String getIcon() {
        return icon;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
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
     * Math.round rounds half up to whole degrees, so 247.5 gives 248 and 247.4 gives 247. The raw
     * bearing stays a double.
     */
    public int getWindBearing() {
        return (int) Math.round(windBearing);
    }

    public double getCloudCover() {
        return cloudCover;
    }

    /**
     * The UV index is shown as a whole number. 2.5 gives 3 and 2.49 gives 2, and the fractional
     * value stays in the field.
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

/*
 * Holds an integer minimum and maximum temperature pair set by the constructor.
 */
package com.torvavel.weather.forecast.app.models.radar;

public class RadarModel {
    public int minTemperature = 0;
    public int maxTemperature = 0;

    public RadarModel(int min, int max){
        minTemperature = min;
        maxTemperature = max;
    }
}

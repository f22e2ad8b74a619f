package com.torvavel.weather.forecast.app.models.weather;

/**
 * One entry of the "hourly" block; the same fields and units as {@link Currently}.
 */
public class DataHour extends Currently {
}

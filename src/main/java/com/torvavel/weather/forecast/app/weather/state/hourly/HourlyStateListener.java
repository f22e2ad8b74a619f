package com.torvavel.weather.forecast.app.weather.state.hourly;

/**
 * Told when the time format changes (WeatherConstants.TimeFormatSetting.apply()).
 */
public interface HourlyStateListener {
    /**
     * Called on each apply(), whether or not the format actually changed.
     */
    void onTimeFormatChanged();
}

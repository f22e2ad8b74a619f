package com.torvavel.weather.forecast.app.weather.state.forecast;

/**
 * Told when the distance unit changes (WeatherConstants.DistanceSetting.apply()).
 */
public interface ForecastStateListener {
    /**
     * Called on each apply(), whether or not the unit actually changed.
     */
    void onDistanceUnitChanged();
}

package com.torvavel.weather.forecast.app.weather.state.current;

/**
 * Told when the temperature unit changes (WeatherConstants.TemperatureSetting.apply()).
 */
public interface CurrentStateListener {
    /**
     * Called on each apply(), whether or not the unit actually changed.
     */
    void onTemperatureUnitChanged();
}

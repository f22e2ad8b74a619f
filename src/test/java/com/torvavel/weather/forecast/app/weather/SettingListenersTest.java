/*
 * Registers three Screen objects that each implement all three listener interfaces. One goes on
 * every setting, one on the temperature setting only, and one on every setting but is removed
 * again. Then each setting is applied once. Every callback appends one letter, so each recorded
 * string shows which callbacks fired and in what order. The finally block unregisters what is
 * left, because the settings are static and would keep the listeners for later tests.
 */
package com.torvavel.weather.forecast.app.weather;

import com.torvavel.weather.forecast.app.weather.state.current.CurrentStateListener;
import com.torvavel.weather.forecast.app.weather.state.forecast.ForecastStateListener;
import com.torvavel.weather.forecast.app.weather.state.hourly.HourlyStateListener;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Each setting's apply() reaches exactly its registered listeners. */
public class SettingListenersTest {

    /**
     * Each callback appends its own letter, T, D or H, to calls.
     */
    private static class Screen implements CurrentStateListener, ForecastStateListener, HourlyStateListener {
        final StringBuilder calls = new StringBuilder();

        @Override public void onTemperatureUnitChanged() {
            calls.append("T");
        }

        @Override public void onDistanceUnitChanged() {
            calls.append("D");
        }

        @Override public void onTimeFormatChanged() {
            calls.append("H");
        }
    }

    @Test
    public void applyReachesOnlyTheListenersRegisteredOnThatSetting() {
        Screen all = new Screen();
        Screen temperatureOnly = new Screen();
        Screen removed = new Screen();
        WeatherConstants.TemperatureSetting.addListener(all);
        // Adding all twice yet expecting a single T means a duplicate registration on one setting
        // must not produce a second call.
        WeatherConstants.TemperatureSetting.addListener(all);
        WeatherConstants.DistanceSetting.addListener(all);
        WeatherConstants.TimeFormatSetting.addListener(all);
        WeatherConstants.TemperatureSetting.addListener(temperatureOnly);
        WeatherConstants.TemperatureSetting.addListener(removed);
        WeatherConstants.DistanceSetting.addListener(removed);
        WeatherConstants.TimeFormatSetting.addListener(removed);
        // removed was added to all three settings, so it must be taken off each one to get an
        // empty record.
        WeatherConstants.TemperatureSetting.removeListener(removed);
        WeatherConstants.DistanceSetting.removeListener(removed);
        WeatherConstants.TimeFormatSetting.removeListener(removed);
        try {
            WeatherConstants.TemperatureSetting.apply();
            WeatherConstants.DistanceSetting.apply();
            WeatherConstants.TimeFormatSetting.apply();
            assertEquals("TDH", all.calls.toString());
            assertEquals("T", temperatureOnly.calls.toString());
            assertEquals("", removed.calls.toString());
        } finally {
            WeatherConstants.TemperatureSetting.removeListener(all);
            WeatherConstants.DistanceSetting.removeListener(all);
            WeatherConstants.TimeFormatSetting.removeListener(all);
            WeatherConstants.TemperatureSetting.removeListener(temperatureOnly);
        }
    }
}

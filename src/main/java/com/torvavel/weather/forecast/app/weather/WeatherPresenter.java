package com.torvavel.weather.forecast.app.weather;

import com.torvavel.weather.forecast.app.fragments.BaseWeatherFragment;

/**
 * Presenter of a weather screen; holds the fragment it was created for.
 */
public class WeatherPresenter {
    /**
     * This strong reference keeps the fragment reachable for as long as the presenter is.
     */
    private final BaseWeatherFragment fragment;

    public WeatherPresenter(BaseWeatherFragment fragment) {
        this.fragment = fragment;
    }
}

package com.torvavel.weather.forecast.app.activities.radar;

import com.torvavel.weather.forecast.app.base.BaseView;
import com.torvavel.weather.forecast.app.fragments.NavigationMenuFragment;
import com.torvavel.weather.forecast.app.models.AppSettings;
import com.torvavel.weather.forecast.app.models.location.Address;

/**
 * Screen side of the radar presenter. It also receives layer picks and navigation menu selections.
 */
public interface RadarView extends RadarTypeListener, BaseView,
        NavigationMenuFragment.OnNavigationMenuListener{

    /**
     * Show temperature units.
     * @param settings : model of temperature
     * */
    void showTemperatureView(AppSettings settings);

    /**
     * Show formatted address.
     *
     * @param address
     */
    void showAddress(Address address);

    /**
     * Load radar to webview.
     * @param radarUrl : url or html script of radar.
     */
    void loadRadarUrl(String radarUrl);

    /**
     * Set previous and next button visible.
     * @param visible : true if visible, otherwise false.
     * */
    void setPreviousNextVisible(boolean visible);
}

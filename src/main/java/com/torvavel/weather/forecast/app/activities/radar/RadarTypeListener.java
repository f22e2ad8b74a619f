/*
 * Callback that reports a chosen radar type to its listener.
 */
package com.torvavel.weather.forecast.app.activities.radar;

import com.torvavel.weather.forecast.app.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeChanged(RadarType type);
}

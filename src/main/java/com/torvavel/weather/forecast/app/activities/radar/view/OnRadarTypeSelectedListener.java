/*
 * Callback that hands the RadarType a user picked from the type menu to its handler.
 */
package com.torvavel.weather.forecast.app.activities.radar.view;

import com.torvavel.weather.forecast.app.models.radar.RadarType;

public interface OnRadarTypeSelectedListener {
  void onRadarTypeSelected(RadarType radarType);
}

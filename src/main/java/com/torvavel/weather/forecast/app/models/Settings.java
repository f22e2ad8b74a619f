/*
 * Serializable set of six boolean settings flags; all start false except isDistanceKm, which
 * starts true.
 */
package com.torvavel.weather.forecast.app.models;

import java.io.Serializable;

public class Settings implements Serializable {

    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isDistanceKm = true;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;
}

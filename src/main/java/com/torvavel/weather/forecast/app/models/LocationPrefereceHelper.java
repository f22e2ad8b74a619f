/*
 * Stores and reads one integer through PreferenceHelper under the key "POSITION", so
 * setLocationPosition and getLocationPosition share that single slot.
 */
package com.torvavel.weather.forecast.app.models;

import android.content.Context;

import com.torvavel.weather.forecast.app.database.PreferenceHelper;

public class LocationPrefereceHelper {

    public void setLocationPosition(int locationPosition, Context context) {
        PreferenceHelper.saveIntSPR("POSITION", locationPosition, context);
    }

    public int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR("POSITION", context);
    }

}

package com.torvavel.weather.forecast.app.weather;

import android.view.View;

/**
 * Receives touches on hour/day cards and the clock refresh.
 */
public interface ClockListener {
    /**
     * Called with the touched card's view and its position in its list.
     */
    void onItemTouch(View view, int position);

    /**
     * Shows the current time in the current time format.
     */
    void updateTime();
}

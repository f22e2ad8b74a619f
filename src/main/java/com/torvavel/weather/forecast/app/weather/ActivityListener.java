package com.torvavel.weather.forecast.app.weather;

import android.view.View;

/**
 * Receives taps on list items (a day's date, a saved or searched address) with the item's
 * position.
 */
public interface ActivityListener {
    /**
     * Called with the tapped view and its position in the list.
     */
    void onDayItemClick(View view, int position, boolean value);
}

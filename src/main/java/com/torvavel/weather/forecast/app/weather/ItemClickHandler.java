package com.torvavel.weather.forecast.app.weather;

import android.view.View;

/**
 * Receives clicks on cards and buttons; the view's id tells which one.
 */
public interface ItemClickHandler {
    /**
     * One handler serves several views, so each case keys on the view's id.
     */
    void handleItemClick(View view, boolean value);
}

package com.torvavel.weather.forecast.app.weather;

/**
 * Lock screen events: the unlock bar was slid to the end, or the user touched it.
 */
public interface UnlockCallback {
    void onUnlocked();

    /**
     * Sent on a touch of the bar, whether or not it unlocks.
     */
    void onUserTouch();
}

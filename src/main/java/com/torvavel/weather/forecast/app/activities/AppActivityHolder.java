package com.torvavel.weather.forecast.app.activities;

import android.app.Activity;

/**
 * Holds the activity that is currently shown, so fragments and helpers can reach a live context.
 * MainActivity sets it in onCreate and onResume.
 */
public class AppActivityHolder {

    /**
     * Never cleared here, so it keeps the last activity set until another one is set.
     */
    private static Activity currentActivity;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}

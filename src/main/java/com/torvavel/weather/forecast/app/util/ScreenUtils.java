/*
 * Reads display sizes in pixels from the window manager and the status bar height from the
 * platform's dimension resources, and returns 0 for a null context.
 */
package com.torvavel.weather.forecast.app.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtils {
    public static int getScreenWidth(Context context) {
        int result = 0;
        if (context == null) return result;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getMetrics on the default display gives the app's display area, which may leave out
        // system decoration such as the navigation bar.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        result = displayMetrics.widthPixels;
        return result;
    }

    public static int getScreenHeight(Context context) {
        int result = 0;
        if (context == null) return result;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        result = displayMetrics.heightPixels;
        return result;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        if (context == null) return result;
        // getIdentifier returns 0 when the platform has no such dimension, and then 0 is returned
        // instead of reading a resource.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}

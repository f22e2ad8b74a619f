/*
 * Keeps per-widget state in two places. The address each widget shows is persisted in shared
 * preferences as one JSON string keyed by widget id, e.g.
 * {"12":{"address_id":"…","address_position":1}}, and every write reads, modifies and rewrites
 * that whole string. Refresh progress is kept only in static collections, so it lasts as long as
 * the process, and the provider reads it to choose between the spinner and the refresh button.
 */
package com.torvavel.weather.forecast.app.widgets;

import android.content.Context;
import android.graphics.Bitmap;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetStateStore {
    /**
     * Maps a widget id to the address id it is refreshing; an empty string means that widget has
     * finished.
     */
    private static Map<Integer, String> refreshingAddressByWidget = new HashMap<>();

    private static Map<String, Bitmap> bitmapCache = new HashMap<>();

    /**
     * Holds address ids with a fetch in flight. The provider skips starting another fetch for an
     * id listed here and removes the id on a manual refresh.
     */
    public static List<String> refreshingAddressIds = new ArrayList<>();

    public static boolean isWidgetRefreshing(int appWidgetId) {
        if (refreshingAddressByWidget.containsKey(appWidgetId) && !refreshingAddressByWidget.get(appWidgetId).isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Ends a refresh for the first widget found showing that address; if two widgets show the same
     * address, only one of them is cleared per call.
     */
    public static void clearWidgetForAddress(String addressId) {
        for (Integer key : refreshingAddressByWidget.keySet()) {
            if (refreshingAddressByWidget.get(key).equals(addressId)) {
                refreshingAddressByWidget.put(key, "");
                break;
            }
        }
    }

    public static void markWidgetRefreshing(int appWidgetId, String addressId) {
        refreshingAddressByWidget.put(appWidgetId, addressId);
    }

    public static void clearAll(Context context) {
        try {
            SharedPreference.setString(context, "com.dailyforecast.weather.WIDGET_APP_IDS", "");
            bitmapCache.clear();
            refreshingAddressByWidget.clear();
        } catch (Exception ignored) {
        }
    }


    /**
     * A failure is swallowed, leaving the previously stored value in place.
     */
    public static void saveWidgetAddress(Context context, int appWidgetId, String addressId, int position) {
        try {
            String strWidgetIds = SharedPreference.getString(context, "com.dailyforecast.weather.WIDGET_APP_IDS", "");
            // An empty stored value is treated as an empty object, so the first save still works.
            if (strWidgetIds.isEmpty()) {
                strWidgetIds = "{}";
            }
            JSONObject objWidgetIds = new JSONObject(strWidgetIds);
            JSONObject objAddress = new JSONObject();
            objAddress.put("address_id", addressId);
            objAddress.put("address_position", position);
            // Replaces only this widget's entry; the other widgets' entries are kept.
            objWidgetIds.put(String.valueOf(appWidgetId), objAddress);

            SharedPreference.setString(context, "com.dailyforecast.weather.WIDGET_APP_IDS", objWidgetIds.toString());
        } catch (Exception ignored) {
        }
    }


    /**
     * Returns an empty string when the widget has no entry; the lookup failure is logged.
     */
    public static String getWidgetAddressId(Context context, int appWidgetId) {
        String addressId = "";
        try {
            String strWidgetIds = SharedPreference.getString(context, "com.dailyforecast.weather.WIDGET_APP_IDS", "");
            if (strWidgetIds.isEmpty()) {
                strWidgetIds = "{}";
            }
            JSONObject objWidgetIds = new JSONObject(strWidgetIds);
            JSONObject objAddress = objWidgetIds.getJSONObject(String.valueOf(appWidgetId));
            addressId = objAddress.getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return addressId;
    }

    /**
     * Returns -1 when the widget has no entry or the value cannot be read; updateWidget treats -1
     * as no stored choice.
     */
    public static int getWidgetAddressPosition(Context context, int appWidgetId) {
        int position = -1;
        try {
            String strWidgetIds = SharedPreference.getString(context, "com.dailyforecast.weather.WIDGET_APP_IDS", "");
            if (strWidgetIds.isEmpty()) {
                strWidgetIds = "{}";
            }
            JSONObject objWidgetIds = new JSONObject(strWidgetIds);
            JSONObject objAddress = objWidgetIds.getJSONObject(String.valueOf(appWidgetId));
            position = objAddress.getInt("address_position");
        } catch (Exception ignored) {
        }

        return position;
    }
}

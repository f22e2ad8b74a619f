/*
 * Picks which saved address each home-screen widget shows and records that choice through
 * WidgetStateStore as a location key plus a list position. selectAddress clamps a requested
 * position into the list. selectNextAddress and selectPreviousAddress step from the stored
 * position, wrap around at either end, then ask for all widgets to be redrawn. The address list is
 * read fresh from ApplicationModules on every call, so a stored position keeps its meaning only
 * while the list order does.
 */
package com.torvavel.weather.forecast.app.widgets;

import android.content.Context;

import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.torvavel.weather.forecast.app.database.ApplicationModules;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetAddressSelector {
    /**
     * Looks up cached weather for the given coordinates; updateWidget treats a null result as no
     * data yet.
     */
    public WeatherEntity getWeatherEntity(Context context, Object lat, Object lng) {
        return ApplicationModules.getInstance().getWeatherData(context, lat, lng);
    }

    /**
     * Out-of-range positions are clamped rather than rejected: with three addresses, -1 becomes 0
     * and 5 becomes 2. With no addresses the widget's entry is reset to an empty id and position
     * 0, and null is returned so the caller draws its empty layout.
     */
    public Address selectAddress(Context context, int position, int appWidgetId) {
        Address address = null;

        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (!addresses.isEmpty()) {
            if (position < 0) {
                position = 0;
            }
            if (position >= addresses.size()) {
                position = addresses.size() - 1;
            }
            address = addresses.get(position);
            WidgetStateStore.saveWidgetAddress(context, appWidgetId,
                    WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()),
                    position);
        } else {
            address = null;
            WidgetStateStore.saveWidgetAddress(context, appWidgetId, "", 0);
        }
        return address;
    }


    /**
     * Advances one place and wraps to the first address after the last: with three addresses,
     * stored position 2 goes to 0 and 0 goes to 1. A missing entry reads as -1 and so moves to 0.
     */
    public void selectNextAddress(Context context, int appWidgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        int currentPosition = WidgetStateStore.getWidgetAddressPosition(context, appWidgetId);

        DebugLog.logd("[" + appWidgetId + "]: " + currentPosition);

        if (!addresses.isEmpty()) {
            if (currentPosition >= addresses.size() - 1) {
                //return to 1st item
                Address address = addresses.get(0);
                WidgetStateStore.saveWidgetAddress(context, appWidgetId,
                        WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()),
                        0);

            } else {
                Address address = addresses.get(currentPosition + 1);
                WidgetStateStore.saveWidgetAddress(context, appWidgetId,
                        WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()),
                        (currentPosition + 1));
            }
        }
        // The redraw is requested even when the list is empty and nothing was saved.
        WeatherUtils.refreshWidgets(context);
        DebugLog.logd("-> [" + appWidgetId + "]: " + WidgetStateStore.getWidgetAddressPosition(context, appWidgetId));
    }


    /**
     * Steps back one place and wraps to the last address: with three addresses, 2 goes to 1 while
     * 0 goes to 2. A stored position of -1, or one beyond the current list, also lands on the last
     * address.
     */
    public void selectPreviousAddress(Context context, int appWidgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        int currentPosition = WidgetStateStore.getWidgetAddressPosition(context, appWidgetId);

        DebugLog.logd("[" + appWidgetId + "]: " + currentPosition);
        if (!addresses.isEmpty()) {
            if (currentPosition > 0 && currentPosition <= addresses.size() - 1) {
                Address address = addresses.get(currentPosition - 1);
                WidgetStateStore.saveWidgetAddress(context, appWidgetId,
                        WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()),
                        currentPosition - 1);
            } else {
                Address address = addresses.get(addresses.size() - 1);
                WidgetStateStore.saveWidgetAddress(context, appWidgetId,
                        WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()),
                        addresses.size() - 1);
            }
        }
        WeatherUtils.refreshWidgets(context);
        DebugLog.logd("-> [" + appWidgetId + "]: " + WidgetStateStore.getWidgetAddressPosition(context, appWidgetId));
    }
}

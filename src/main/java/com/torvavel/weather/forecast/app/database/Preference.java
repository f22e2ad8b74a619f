package com.torvavel.weather.forecast.app.database;

import android.content.Context;

import com.torvavel.weather.forecast.app.models.location.Address;

import java.util.ArrayList;

/**
 * Address list access under the names older callers use; the list itself lives in
 * {@link ApplicationModules}.
 */
public class Preference {

    /**
     * The current address, when there is one, comes first.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        return ApplicationModules.getAddressList(context);
    }

    /**
     * Removes the saved address with this formatted address.
     */
    public static void removeAddressInDB(Context context, String formattedAddress) {
        ApplicationModules.getInstance().removeAddress(context, formattedAddress);
    }

    /**
     * Removes the saved address at this index of the list.
     */
    public static void removeAddress(Context context, int index) {
        // The index counts the saved list only, without the current address that getAddressList
        // puts first.
        ApplicationModules.getInstance().removeAddress(context, index);
    }
}

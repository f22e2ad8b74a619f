package com.torvavel.weather.forecast.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.models.location.Geometry;
import com.torvavel.weather.forecast.app.models.location.Location;
import com.torvavel.weather.forecast.app.util.PermissionHelper;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.tntstudio.weather.R;
import com.utility.DebugLog;

import java.util.List;

/**
 * Finds the device's current address for the widgets: takes the last known location from the
 * LocationManager, has FetchAddressIntentService name it, stores it as the current address and
 * redraws the widgets.
 */
public class LocationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        android.location.Location location = getLastLocation();
        // Without a fix there is no address to look up, so the service stops at once.
        if (location == null) {
            DebugLog.loge("No last known location");
            stopSelf(startId);
            // START_NOT_STICKY keeps the system from restarting the service later with a null
            // intent.
            return START_NOT_STICKY;
        }
        fetchAddress(location, startId);
        // The service stays alive until the receiver gets its result. stopSelf(startId) there ends
        // it.
        return START_NOT_STICKY;
    }

    /**
     * The most recent last-known fix over the enabled providers, or null without location
     * permission or fix.
     */
    private android.location.Location getLastLocation() {
        if (!PermissionHelper.getInstance().hasLocationPermission(this)) {
            return null;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        android.location.Location best = null;
        try {
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                android.location.Location location = locationManager.getLastKnownLocation(provider);
                // Providers without a fix are skipped, and the newest fix by time wins across the
                // rest.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // Permission can be revoked between the check and these calls. The newest fix found
            // before the exception is still returned.
            DebugLog.loge(e);
        }
        return best;
    }

    private void fetchAddress(final android.location.Location location, final int startId) {
        // The main-looper Handler makes onReceiveResult run on the main thread, where the
        // preferences are written and the widgets are refreshed.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                String name = null;
                // Result code 0 carries the address text; 1 means no address was found.
                if (resultCode == 0 && resultData != null) {
                    name = resultData.getString("com.dailyforecast.weather.RESULT_DATA_KEY");
                }
                // The location is saved even when no address came back. It then gets the generic
                // current-location name.
                saveCurrentAddress(location, name);
                stopSelf(startId);
            }
        };
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("com.dailyforecast.weather.RECEIVER", receiver);
        intent.putExtra("com.dailyforecast.weather.LOCATION_DATA_EXTRA", location);
        startService(intent);
    }

    /**
     * Stores the location as the current address (the same "KEY_OBJECT_ADDRESS" and
     * "KEY_CURRENT_LOCATION" the widget and notification services read) and redraws both kinds of
     * widget.
     */
    private void saveCurrentAddress(android.location.Location location, String name) {
        Address address = new Address();
        address.isCurrentAddress = true;
        // A null, empty or whitespace-only name falls back to the generic label, so the widgets
        // always have text to show.
        if (name == null || name.trim().isEmpty()) {
            name = getString(R.string.txt_current_location);
        }
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(location.getLatitude(), location.getLongitude())));
        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", this);
        // The services (notifications, widgets) now use the stored current address.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, this);

        // Both preference values are written before the refresh, so the redrawn widgets read the
        // new address.
        WeatherUtils.refreshWidgets(this);
    }
}

/*
 * Keeps the home-screen widgets current. On creation it schedules a redraw every 30 minutes
 * through a Handler message. It also registers one receiver for clock ticks and for local
 * weather-updated and address-list-changed broadcasts, each of which redraws the widgets. A start
 * intent with WIDGET_REFRESH and an ADDRESS_ENTITY runs refreshWidget, which either reuses data
 * cached under 30 minutes, requests fresh weather, or, for a current-location address without
 * coordinates, starts a location lookup. onResult saves the weather under the coordinate key and
 * redraws after a second, or turns the lookup reply into a saved current address and refreshes it;
 * onError marks the address in WidgetStateStore and redraws.
 */
package com.torvavel.weather.forecast.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.torvavel.weather.forecast.app.database.ApplicationModules;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.models.LocationNetwork;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.models.location.Geometry;
import com.torvavel.weather.forecast.app.models.location.Location;
import com.torvavel.weather.forecast.app.models.weather.WeatherEntity;
import com.torvavel.weather.forecast.app.network.LocationDetector;
import com.torvavel.weather.forecast.app.network.RequestType;
import com.torvavel.weather.forecast.app.network.WeatherDataLoader;
import com.torvavel.weather.forecast.app.network.WeatherListener;
import com.torvavel.weather.forecast.app.util.PermissionHelper;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.torvavel.weather.forecast.app.widgets.WidgetStateStore;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tntstudio.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

public class WidgetService extends Service implements Handler.Callback, WeatherListener {


    /**
     * The what value of the only Handler message this service sends; scheduleRefresh and
     * cancelRefresh match on it.
     */
    private final int refreshMessage = 22;
    /**
     * Set to this in onCreate; handleMessage stops rescheduling if it is null.
     */
    private Context context;
    private Handler handler;
    private WeatherDataLoader weatherRequest;
    private LocationDetector locationRequest;


    /**
     * One receiver shared by the clock tick and both local data broadcasts; it only redraws
     * widgets from stored data and fetches nothing.
     */
    private BroadcastReceiver clockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            DebugLog.logd("Refresh clock");
            WeatherUtils.refreshWidgets(WidgetService.this.context);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        locationRequest = new LocationDetector(this);
        weatherRequest = new WeatherDataLoader(this);
        // 1800000 ms is 30 minutes until the first periodic redraw; handleMessage re-arms the same
        // delay each time it fires.
        this.scheduleRefresh(1800000L);

        try {
            // ACTION_TIME_TICK reaches only receivers registered in code, and it fires once a
            // minute, so the widget clock redraws every minute.
            registerReceiver(clockReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
            // New weather or a changed address list redraws the widgets too.
            IntentFilter dataFilter = new IntentFilter(WeatherUtils.ACTION_WEATHER_UPDATED);
            dataFilter.addAction(WeatherUtils.ACTION_ADDRESS_LIST_CHANGED);
            // The same receiver object is registered with both the system and
            // LocalBroadcastManager, and onDestroy unregisters it from both.
            LocalBroadcastManager.getInstance(this).registerReceiver(clockReceiver, dataFilter);
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle.containsKey("WIDGET_REFRESH")) {
                    // For refresh button widget
                    Address address = (Address) bundle.getSerializable("ADDRESS_ENTITY");
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                    refreshWidget(address);
                }

            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        // The inherited return lets the system recreate the service after killing it; a restart
        // with a null intent is skipped by the check above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Removes the pending periodic message so the Handler no longer calls into a destroyed
        // service.
        cancelRefresh();
        try {
            unregisterReceiver(clockReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(clockReceiver);
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    public void refreshWidget(Address address) {
        // Offline or with no address, nothing happens, not even a redraw.
        if (!UtilsLib.isNetworkConnect(context) || address == null)
            return;
        String formattedAddress = address.getFormatted_address();
        DebugLog.logd("address_id: " + formattedAddress);
        // Does not refresh Weather Info if this device in sleep mode
        boolean isScreenOn = true;
        try {
            // isInteractive is used from API 21 on; if the lookup throws, isScreenOn stays true
            // and the refresh goes ahead.
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= 21)
                isScreenOn = pm.isInteractive();
            else
                isScreenOn = pm.isScreenOn();
        } catch (Exception ignored) {
        }
        if (!isScreenOn)
            return;
        // Check current location
        if (address.isCurrentAddress && address.getGeometry() == null) {
            // The lookup is always started here, and LocationService is started in addition only
            // when location permission is granted.
            locationRequest.detectLocation(context);
            if (PermissionHelper.getInstance().hasLocationPermission(context)) {
                // Start location service
                context.startService(new Intent(context, LocationService.class));
            }
            return;
        }
        double lat = address.getGeometry().getLocation().getLat();
        double lng = address.getGeometry().getLocation().getLng();
        WeatherEntity weatherEntity = ApplicationModules.getInstance().getWeatherData(context, lat, lng);

        // A coordinate of exactly 0 on either axis is treated as unset, so nothing is fetched or
        // redrawn for it.
        if (lat == 0 || lng == 0)
            return;
        // Cache 30min
        if (weatherEntity != null && (System.currentTimeMillis() - weatherEntity.getUpdatedTime()) < 1800000L) {
            // clear Widget
            WidgetStateStore.clearWidgetForAddress(WeatherUtils.buildLocationKey(lat, lng));
            // refresh
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    WeatherUtils.refreshWidgets(WidgetService.this.context);
                }
            }, 1000);
            // With a fresh cache, for example data saved 10 minutes ago, the widget state is
            // cleared and a redraw follows after 1000 ms with no request; data 31 minutes old
            // falls through to the request.
            return;
        }
        // This coordinate key comes back as addressId in onResult and onError, and it is the key
        // the weather is saved under.
        weatherRequest.setLocationKey(WeatherUtils.buildLocationKey(lat, lng));
        weatherRequest.getWeatherDataCached(lat, lng, 0);

    }


    @Override
    public void onResult(RequestType requestType, String result, String addressId) {
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(result);
            // A parse result of null leaves stored data, widget state and refreshingAddressIds
            // unchanged.
            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                // A null key skips the save, but the widget state is still cleared and redrawn.
                if (addressId != null) {
                    // Save weather data
                    ApplicationModules.getInstance().saveWeatherData(context, addressId, weatherEntity);
                }
                // Clear widget state for this address
                WidgetStateStore.clearWidgetForAddress(addressId);
                // refresh
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtils.refreshWidgets(WidgetService.this.context);
                    }
                }, 1000);
                // Drops the id from the set that onError adds to when no stored data exists,
                // ending that address's marked state once data arrives.
                if (WidgetStateStore.refreshingAddressIds.contains(addressId)) {
                    WidgetStateStore.refreshingAddressIds.remove(addressId);
                }
            }
        } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            // Current location
            LocationNetwork locationNetwork = parseLocation(result);
            // Marked as current so that, if it ends up without geometry, refreshWidget would route
            // it to the location lookup.
            Address address = new Address();
            address.isCurrentAddress = true;
            try {
                // If parsing gave null, this line throws; the catch swaps in a string-resource
                // label, and the address keeps no geometry, so it is neither saved nor refreshed.
                address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                address.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                // Save current address data
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
            } catch (Exception ignored) {
                address.setFormatted_address(getString(R.string.txt_advertisement));
            }
            // Refresh widget
            WeatherUtils.refreshWidgets(this.context);
            // Refresh weather, only for a place the lookup gave: without geometry refreshWidget
            // would start the lookup again, with no end.
            if (address.getGeometry() != null)
                refreshWidget(address);
        }
    }

    /**
     * Parses in two steps, from text to a JsonObject and then to LocationNetwork; malformed text
     * or any other exception returns null.
     */
    private LocationNetwork parseLocation(String result) {
        try {
            Gson gson = new Gson();
            JsonObject object = gson.fromJson(result, JsonObject.class);
            Type locationType = new TypeToken<LocationNetwork>() {
            }.getType();
            return gson.fromJson(object, locationType);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String addressId) {
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            // Only an address with no stored weather is added to refreshingAddressIds; one with
            // old data keeps showing that data.
            if (ApplicationModules.getInstance().getWeatherData(context, addressId) == null) {
                WidgetStateStore.refreshingAddressIds.add(addressId);
            }
            WidgetStateStore.clearWidgetForAddress(addressId);
            // Redraws at once, unlike onResult, which waits 1000 ms.
            WeatherUtils.refreshWidgets(context);
        }
    }

    /**
     * Removing any queued message first keeps at most one refresh pending, however often this is
     * called.
     */
    public void scheduleRefresh(long delay) {
        if (handler == null) {
            // Created lazily with this service as its callback, bound to the Looper of the first
            // caller, which is onCreate on the main thread.
            handler = new Handler(this);
        }
        handler.removeMessages(refreshMessage);

        Message msg = new Message();
        msg.what = refreshMessage;
        handler.sendMessageDelayed(msg, delay);
    }

    public void cancelRefresh() {
        if (handler != null) {
            handler.removeMessages(refreshMessage);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case refreshMessage: {
                // Refresh widget
                WeatherUtils.refreshWidgets(WidgetService.this.context);
                // Re-arms while context is set, so redraws repeat every 30 minutes until onDestroy
                // removes the message.
                if (this.context != null) {
                    this.scheduleRefresh(1800000L);
                }
                break;
            }
        }
        // Returning false lets the Handler fall back to its own handleMessage, which does nothing
        // for a plain Handler.
        return false;
    }
}

/*
 * Runs the same widget-refresh cycle as WidgetService, but draws through refreshTransWidgets.
 * onCreate arms a 30-minute Handler message and registers one receiver for the minute tick and for
 * local weather and address-list broadcasts, each of which redraws from stored data. A
 * WIDGET_REFRESH start intent passes its ADDRESS_ENTITY to refreshWidget, which reuses weather
 * cached under 30 minutes, requests new data under a coordinate key, or looks up the location for
 * a current address without coordinates. Replies arrive in onResult and onError, which save
 * weather, update the WidgetStateStore entries it shares with other widget code, and redraw.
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

public class WidgetTransService extends Service implements Handler.Callback, WeatherListener {


    /**
     * The what value of the single refresh message; scheduling and cancelling both use it to find
     * pending copies.
     */
    private final int refreshMessage = 22;
    /**
     * Assigned in onCreate and checked by handleMessage before rescheduling.
     */
    private Context context;
    private Handler handler;
    private WeatherDataLoader weatherRequest;
    private LocationDetector locationRequest;


    /**
     * Shared by the system clock tick and the two local broadcasts; each one only redraws the
     * transparent widgets without fetching.
     */
    private BroadcastReceiver clockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            DebugLog.logd("Refresh clock");
            WeatherUtils.refreshTransWidgets(WidgetTransService.this.context);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        locationRequest = new LocationDetector(this);
        weatherRequest = new WeatherDataLoader(this);
        // 1800000 ms means the first periodic redraw comes 30 minutes after creation, and each
        // later one 30 minutes after the previous.
        this.scheduleRefresh(1800000L);

        try {
            // The minute tick can only be received through a receiver registered at runtime, which
            // keeps the widget clock current.
            registerReceiver(clockReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
            // New weather or a changed address list redraws the widgets too.
            IntentFilter dataFilter = new IntentFilter(WeatherUtils.ACTION_WEATHER_UPDATED);
            dataFilter.addAction(WeatherUtils.ACTION_ADDRESS_LIST_CHANGED);
            // The same receiver is also registered locally, so both registrations must be undone
            // in onDestroy.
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
        // A system restart may call this with a null intent, which the null check above skips.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops the periodic cycle before teardown so no queued message reaches this instance
        // afterwards.
        cancelRefresh();
        try {
            unregisterReceiver(clockReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(clockReceiver);
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    public void refreshWidget(Address address) {
        // Without network or an address the call returns before any redraw.
        if (!UtilsLib.isNetworkConnect(context) || address == null)
            return;
        String formattedAddress = address.getFormatted_address();
        DebugLog.logd("address_id: " + formattedAddress);
        // Does not refresh Weather Info if this device in sleep mode
        boolean isScreenOn = true;
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // API 21 and later use isInteractive; a thrown exception leaves isScreenOn true and
            // the refresh continues.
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
            // The lookup runs in every case, and LocationService starts as well only with location
            // permission; the weather request waits until coordinates exist.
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

        // Either coordinate equal to 0 is taken as no location, and the method returns without
        // fetching.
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
                    WeatherUtils.refreshTransWidgets(WidgetTransService.this.context);
                }
            }, 1000);
            // Fresh cached data, for example 10 minutes old, needs no request: the state is
            // cleared and a redraw follows after 1000 ms; data 31 minutes old falls through.
            return;
        }
        // The coordinate key is echoed back as addressId in the callbacks and is the key used for
        // saving and for WidgetStateStore.
        weatherRequest.setLocationKey(WeatherUtils.buildLocationKey(lat, lng));
        weatherRequest.getWeatherDataCached(lat, lng, 0);

    }


    @Override
    public void onResult(RequestType requestType, String result, String addressId) {
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(result);
            // A null parse result leaves stored weather and widget state as they were.
            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                // With no key the data is not saved, yet the widget state is still cleared and the
                // widgets redrawn.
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
                        WeatherUtils.refreshTransWidgets(WidgetTransService.this.context);
                    }
                }, 1000);
                // Removes the id that onError put in refreshingAddressIds when no stored data
                // existed.
                if (WidgetStateStore.refreshingAddressIds.contains(addressId)) {
                    WidgetStateStore.refreshingAddressIds.remove(addressId);
                }
            }
        } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            // Current location
            LocationNetwork locationNetwork = parseLocation(result);
            Address address = new Address();
            // Flagged as the current location; without geometry, a later refreshWidget would send
            // it to the location lookup again.
            address.isCurrentAddress = true;
            try {
                // A null parse result throws here, and the catch replaces the label with a string
                // resource; geometry stays unset, so the address is not saved and not refreshed.
                address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                address.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                // Save current address data
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
            } catch (Exception ignored) {
                address.setFormatted_address(getString(R.string.txt_advertisement));
            }
            // Refresh widget
            WeatherUtils.refreshTransWidgets(this.context);
            // Refresh weather, only for a place the lookup gave: without geometry refreshWidget
            // would start the lookup again, with no end.
            if (address.getGeometry() != null)
                refreshWidget(address);
        }
    }

    /**
     * Text is parsed to a JsonObject first and then mapped to LocationNetwork; malformed input or
     * any other exception yields null.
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
            // Marks the address only when it has no stored weather at all; an address with older
            // data keeps showing it.
            if (ApplicationModules.getInstance().getWeatherData(context, addressId) == null) {
                WidgetStateStore.refreshingAddressIds.add(addressId);
            }
            WidgetStateStore.clearWidgetForAddress(addressId);
            // The redraw happens at once, without the 1000 ms delay used after a successful reply.
            WeatherUtils.refreshTransWidgets(context);
        }
    }

    /**
     * Clearing pending copies first means repeated calls never stack up more than one refresh.
     */
    public void scheduleRefresh(long delay) {
        if (handler == null) {
            // The Handler is built on first use and bound to the calling thread's Looper, the main
            // thread when called from onCreate.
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
                WeatherUtils.refreshTransWidgets(WidgetTransService.this.context);
                // The next message is queued only while context is set, giving a 30-minute cycle
                // until onDestroy cancels it.
                if (this.context != null) {
                    this.scheduleRefresh(1800000L);
                }
                break;
            }
        }
        // Returning false passes the message on to the Handler's own handleMessage, which does
        // nothing for a plain Handler.
        return false;
    }
}

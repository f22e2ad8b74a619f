/*
 * Keeps one ongoing status-bar notification showing the current temperature, summary and weather
 * icons for a single address. Each handled intent runs updateNotification. It picks the address:
 * the saved current location when that preference is on, otherwise the first saved address. It
 * then reads cached weather for those coordinates and shows it at once. When the cache is missing
 * or at least 15 minutes old and the network is up, it asks WeatherDataLoader for new data;
 * onResult parses the reply, shows it and saves it under the requested coordinates key. The fields
 * weatherEntity, address and addressName carry state from updateNotification into showNotification
 * and onResult.
 */
package com.torvavel.weather.forecast.app.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torvavel.weather.forecast.app.MainActivity;
import com.torvavel.weather.forecast.app.database.ApplicationModules;
import com.torvavel.weather.forecast.app.database.Preference;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.models.weather.Currently;
import com.torvavel.weather.forecast.app.models.weather.WeatherEntity;
import com.torvavel.weather.forecast.app.network.RequestType;
import com.torvavel.weather.forecast.app.network.WeatherDataLoader;
import com.torvavel.weather.forecast.app.network.WeatherListener;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.google.gson.reflect.TypeToken;
import com.tntstudio.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

public class NotificationService extends IntentService implements Response.ErrorListener, WeatherListener {

    /**
     * Last weather read from the cache or parsed from a reply; showNotification draws only from
     * this field, so it must be set before that call.
     */
    private WeatherEntity weatherEntity;
    private Address address = new Address();
    /**
     * Label for the notification's address line, set only when the chosen address has coordinates.
     */
    private String addressName;

    public NotificationService() {
        super("NotificationService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        updateNotification();

    }

    public void updateNotification() {
        // Get address and weather info
        // Cancel the notification when no address is available
        boolean useCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", NotificationService.this);
        Type addressType = new TypeToken<Address>() {
        }.getType();
        // Reset so that an address from an earlier intent is not reused when neither source yields
        // one.
        address = null;
        if (useCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", addressType, NotificationService.this);
        } else if (Preference.getAddressList(NotificationService.this) != null) {
            if (Preference.getAddressList(NotificationService.this).size() > 0)
                address = Preference.getAddressList(NotificationService.this).get(0);
        }
        // An address that exists but has no coordinates is not cancelled here; it only skips the
        // refresh below and leaves any earlier notification showing.
        if (address == null) NotificationManagerCompat.from(NotificationService.this).cancel(1122);

        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            addressName = address.getFormatted_address();
            // Read weather data
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            weatherEntity = ApplicationModules.getInstance().getWeatherData(NotificationService.this, lat, lng);
            if (weatherEntity != null) {
                // Cached data is shown first even when it is old, so the notification has content
                // while a new request runs.
                showNotification();
                long dataAge = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
                // 15 * 60 * 1000 = 900000 ms, so data updated 10 minutes ago stops here, while
                // data 20 minutes old falls through to a network request.
                if (dataAge < (15 * 60 * 1000)) {
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    return;
                }
            }
            // Request fresh weather data
            if (WeatherUtils.isNetworkAvailable(NotificationService.this)) {
                // Offline, nothing is requested and the notification keeps whatever cached data it
                // already shows.
                WeatherDataLoader loader = new WeatherDataLoader(RequestType.NOTIFI_TEMP_WEATHER, NotificationService.this);
                // The request's "lat,lng" key comes back to onResult as addressId.
                loader.setLocationKey(WeatherUtils.buildLocationKey(lat, lng));
                // The reply arrives later through onResult, tagged NOTIFI_TEMP_WEATHER, or through
                // onError.
                loader.getWeatherData(lat, lng, -1L);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showNotification() {
        // With the ongoing preference off this cancels instead of drawing, so calling it after
        // that preference changes also hides the notification.
        if (!PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", NotificationService.this)) {
            NotificationManagerCompat.from(NotificationService.this).cancel(1122);
        } else if (weatherEntity != null) {
            Currently currently = weatherEntity.getCurrently();

            String temperature = null;
            int icon = 0;
            // The preference is stored as a string; only "true", in any letter case, selects
            // Fahrenheit, and a missing value falls to Celsius.
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", NotificationService.this));
            if (isFahrenheit) {
                // The stored temperature is used as Fahrenheit, since only the Celsius branch
                // converts it; icon keeps the rounded number, which later becomes the drawable
                // level.
                icon = (int) Math.round(currently.getTemperature());
                temperature = String.valueOf(icon) + "\u00b0F" +
                        " (" + WeatherUtils.getLocalizedSummary(currently.getSummary(), NotificationService.this) + ")";
                // Negative readings are remapped: -5 becomes 120 + (20 + 5) = 145, and -130
                // becomes 270; readings below -130 keep their negative value.
                if (-130 <= icon && icon <= -1) icon = 120 + (20 - icon);
            } else {
                icon = (int) Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature()));
                temperature = String.valueOf(icon) + "\u00b0C" +
                        " (" + WeatherUtils.getLocalizedSummary(currently.getSummary(), NotificationService.this) + ")";
                // Celsius negatives are remapped the same way: -5 becomes 60 + 5 = 65, and -60
                // becomes 120.
                if (-60 <= icon && icon <= -1) icon = 60 + (0 - icon);
            }
            // The custom layout carries the texts and images, while the builder supplies the small
            // icon, the tap action and the flags.
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_layout_notification);
            Intent viewIntent = new Intent(this, MainActivity.class);
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // A tap opens MainActivity; NEW_TASK is needed because a service has no activity task
            // of its own, and CLEAR_TOP clears activities above an existing instance.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, viewIntent, 0);
            Notification.Builder builder = new Notification.Builder(this);
            // The second argument sets the level within the temperature drawable, using the
            // remapped icon value.
            if (isFahrenheit)
                builder.setSmallIcon(R.drawable.temp_image_f, icon);
            else
                builder.setSmallIcon(R.drawable.temp_image_c, icon);
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            builder.setContent(contentView);
            builder.setOngoing(true);
            // The time shown is the moment of drawing, not weatherEntity's updated time, so old
            // cached data still shows the current clock.
            String timeUpdated = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
            if (is12HourFormat()) {
                timeUpdated = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
            }
            contentView.setTextViewText(R.id.tv_temperature_second, temperature);
            contentView.setTextViewText(R.id.tv_address_second, addressName);
            contentView.setImageViewResource(R.id.iv_large_weather, WeatherUtils.getLargeWeatherIcon(currently.getIcon()));
            contentView.setImageViewResource(R.id.iv_small_weather, WeatherUtils.getSmallWeatherIcon(currently.getIcon()));
            contentView.setTextViewText(R.id.tv_time_system, timeUpdated);


            Notification notification = builder.build();
            // Plain assignment, so FLAG_NO_CLEAR is the only flag left on the built notification;
            // it keeps clear-all from removing it.
            notification.flags = Notification.FLAG_NO_CLEAR;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The same id as both cancel calls, so each draw replaces the single notification
            // instead of adding another.
            mNotificationManager.notify(1122, notification);
        }
    }

    /**
     * Reads the 12-hour preference as a string; a missing value or any text other than "true"
     * keeps the 24-hour HH:mm pattern.
     */
    public boolean is12HourFormat() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", NotificationService.this));
    }

    @Override
    public void onResult(RequestType requestType, String result, String addressId) {
        // Only replies to the request made in updateNotification are handled.
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            // When parsing gives null, showNotification draws nothing new (or cancels if the
            // preference is off), and nothing is saved.
            weatherEntity = WeatherUtils.parseWeatherEntity(result);
            showNotification();
            if (weatherEntity != null) {
                // This stamp is what the 15-minute check in updateNotification compares against on
                // the next intent.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                // Read once: a new intent on the worker thread may reset or replace the field.
                Address address = this.address;
                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    // Saved under the key of the coordinates that were requested.
                    ApplicationModules.getInstance().saveWeatherData(NotificationService.this, addressId, weatherEntity);

                }
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onError(RequestType requestType, int errorCode, String addressId) {

    }
}

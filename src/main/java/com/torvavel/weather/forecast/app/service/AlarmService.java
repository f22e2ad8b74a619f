/*
 * Shows a current-weather notification at three fixed hours a day. scheduleDailyAlarms registers
 * repeating alarms that start this IntentService with the target hour, and onHandleIntent checks
 * that the clock still matches. loadWeather picks the location and shows stored weather at once.
 * When that data is at least 15 minutes old and the network is up, it starts a WeatherDataLoader
 * with this service as its listener. onResult parses the fresh data, refreshes the notification
 * and stores it. address, weather and formattedAddress are shared by loadWeather, showNotification
 * and onResult, and notification id 1100 is used for both posting and cancelling.
 */
package com.torvavel.weather.forecast.app.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;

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
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.Calendar;

public class AlarmService extends IntentService implements Response.ErrorListener, WeatherListener {

    /**
     * Set by loadWeather and read by onResult to attach the address and coordinates to fresh data;
     * it is null when no location is configured.
     */
    private Address address;
    /**
     * The last weather shown, taken from storage or from the network; showNotification does
     * nothing while it is null.
     */
    private WeatherEntity weather;
    private String formattedAddress;

    public AlarmService() {
        super("AlarmService");
        address = new Address();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null && intent.getExtras()!=null && intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int targetHour = intent.getExtras().getInt("HOUR_OF_DAY");
            // Hour and minute come from formatting now as HH and mm and parsing back to int, so 07
            // becomes 7 for comparison with the extra.
            int hour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
            int minute = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
            DebugLog.loge("hour: " + targetHour);
            DebugLog.loge("currentHour: " + hour);
            DebugLog.loge("currentMinutes: " + minute);

            // Work happens only in minutes 0 to 5 of the target hour. An alarm for 12 delivered at
            // 12:03 loads weather; one delivered at 12:07, or a start without the extra, does
            // nothing.
            if (targetHour == hour && minute <= 5) {
                loadWeather();
            }
        }
    }

    /**
     * Builds a notification from the weather field, titled with formattedAddress, that opens
     * MainActivity on tap. The stored temperature is treated as Fahrenheit and converted for the
     * default Celsius text. It is shown in Fahrenheit only when the preference string parses as
     * true, so a missing value means Celsius.
     */
    private void showNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (weather != null) {
            Currently currently = weather.getCurrently();
            String txtTemp = Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) + "\u00B0C ("
                    + WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";

            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                // Math.round gives a whole number, so 71.6 becomes 72°F, followed by the localized
                // summary in parentheses.
                txtTemp = Math.round(currently.getTemperature()) + "\u00B0F ("
                        + WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";
            }
            int iconRes = WeatherUtils.getWeatherIconResource(currently.getIcon());

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // FLAG_CANCEL_CURRENT replaces the earlier tap intent with request code 0 on every
            // call.
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                            PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(formattedAddress)
                    .setContentText(txtTemp)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(iconRes).build();

            // The fixed id makes each call replace the previous notification, and loadWeather
            // cancels this same id when no address is set.
            nm.notify(1100, notification);
        }

    }

    /**
     * Picks the saved current-location address when that setting is on, otherwise the first entry
     * of the saved address list. An address without geometry or location is neither cancelled nor
     * shown.
     */
    private void loadWeather() {
        boolean useCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type addressType = new TypeToken<Address>() {
        }.getType();
        // Reset before choosing, because the field persists across intents and the null check
        // below decides between cancelling and loading.
        address = null;
        if (useCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                    addressType, this);
        } else {
            if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0) {
                address = Preference.getAddressList(this).get(0);
            }
        }

        if (address==null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }

        if (address != null && address.getGeometry()!=null && address.getGeometry().getLocation() !=null) {

            formattedAddress = address.getFormatted_address();
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();

            weather = ApplicationModules.getInstance().getWeatherData(this, latitude, longitude);
            // Shows stored data first, so a notification appears even when no refresh follows;
            // with nothing stored, this call shows nothing.
            showNotification();
            // Stored data younger than 15 minutes is not reloaded
            if (weather != null && (System.currentTimeMillis() - weather.getUpdatedTime()) < 15 * 60 * 1000) {
                // 15 * 60 * 1000 is 900000 ms. Data updated 10 minutes ago returns here, while
                // data 20 minutes old falls through to a reload.
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                return;
            }

            if (WeatherUtils.isNetworkAvailable(this)) {
                WeatherDataLoader weatherDataLoader = new WeatherDataLoader(RequestType.NOTIFI_WEATHER, this);
                // The result arrives later in onResult, tagged NOTIFI_WEATHER. Without network
                // nothing newer is fetched, and the stored notification stays.
                weatherDataLoader.getWeatherData(latitude, longitude, 0L);
            }
        }

    }

    @Override
    public void onResult(RequestType requestType, String results, String extra) {

        // Only NOTIFI_WEATHER results are handled. The notification is refreshed before the null
        // check, which showNotification tolerates.
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            weather = WeatherUtils.parseWeatherEntity(results);
            showNotification();
            if(weather != null){
                // Stamped here so the next loadWeather can apply its 15-minute reuse rule to this
                // copy.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    String latitude = String.valueOf(address.getGeometry().getLocation().getLat());
                    String longitude = String.valueOf(address.getGeometry().getLocation().getLng());
                    // The coordinates are saved as String.valueOf text, while loadWeather reads
                    // stored data with the double values.
                    ApplicationModules.getInstance().saveWeatherData(this, latitude, longitude, weather);
                }
            }
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorMessage) {

    }

    /**
     * Sets the three daily alarms at 06:00, 12:00 and 18:00 local time, using request codes 111 to
     * 113. cancelDailyAlarms relies on the same codes.
     */
    public static void scheduleDailyAlarms(Context context) {
        scheduleAlarm(context, 111, 6, 0, 0);
        scheduleAlarm(context, 112, 12, 0, 0);
        scheduleAlarm(context, 113, 18, 0, 0);
    }

    private static void scheduleAlarm(Context context, int requestCode, int hour, int minute, int second) {
        Intent intent = new Intent(context, AlarmService.class);
        // onHandleIntent acts only on the hour the alarm was scheduled for.
        intent.putExtra("HOUR_OF_DAY", hour);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The request code keeps the three daily alarms apart, since they share one intent.
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same code.
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // The calendar starts at the current moment, so only the hour, minute and second are
        // overwritten. Milliseconds are kept from now. If the hour has already passed today, the
        // first trigger is tomorrow, as a time in the past would fire at once.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 1);
        }
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * The intent carries no hour extra. PendingIntent matching ignores extras, so only the
     * component and the request codes 111 to 113 must agree with scheduleAlarm.
     */
    public static void cancelDailyAlarms(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(PendingIntent.getService(context, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        manager.cancel(PendingIntent.getService(context, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        manager.cancel(PendingIntent.getService(context, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }
}

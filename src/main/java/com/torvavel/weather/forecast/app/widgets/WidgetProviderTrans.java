/*
 * Draws the weather home-screen widget and handles its button broadcasts. onUpdate loads unit and
 * time-format preferences into fields, then updateWidget picks an address through
 * WidgetAddressSelector, reads cached weather and fills RemoteViews. It starts a fetch service
 * when data is missing or at least half an hour old. The next, previous and refresh buttons send
 * broadcasts back to this class, and onReceive turns them into selector calls or a refresh, each
 * followed by a redraw request. Per-widget address choices and spinner state live in
 * WidgetStateStore, and the layout and service class come from overridable methods.
 */
package com.torvavel.weather.forecast.app.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.torvavel.weather.forecast.app.activities.SettingActivity;
import com.torvavel.weather.forecast.app.util.DateFormatHelper;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.torvavel.weather.forecast.app.database.ApplicationModules;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.models.weather.DataHour;
import com.torvavel.weather.forecast.app.models.weather.WeatherEntity;
import com.torvavel.weather.forecast.app.service.WidgetTransService;
import com.tntstudio.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WidgetProviderTrans extends AppWidgetProvider {
    /**
     * Unit and clock settings default to Celsius and 12-hour until loadPreferences overwrites
     * them; updateWidget and buildEmptyViews read them.
     */
    private String tempType = "C";
    private String timeFormatType = "12h";
    private String distanceSpeedType = "Kmh";
    /**
     * Created lazily by updateWidget or onReceive, whichever runs first on this instance.
     */
    private WidgetAddressSelector selector;

    // Number of saved addresses at the last update
    private int count = 0;

    public WidgetProviderTrans() {

    }

    /**
     * Load widget UI
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (selector == null) {
            selector = new WidgetAddressSelector();
        }
        boolean isFirstRun = !PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);

        // selectAddress also persists the chosen id and position for this widget. A position stored
        // by next/previous (or an earlier redraw) is kept; only a widget with no stored position
        // starts from the first-run default.
        int storedPosition = WidgetStateStore.getWidgetAddressPosition(context, appWidgetId);
        Address address = selector.selectAddress(context, storedPosition >= 0 ? storedPosition : (isFirstRun ? 1 : 0), appWidgetId);
        // The filled layout is prepared up front and is replaced wholesale by the empty layout
        // when there is no address.
        RemoteViews views = new RemoteViews(context.getPackageName(), getWidgetLayout());

        if (address == null) {
            views = buildEmptyViews(context, appWidgetId);
        } else {
            boolean isRefreshing = false;
            String currentAddressId = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            // Null here means no cached weather for these coordinates, which is handled by the
            // else branch further down.
            WeatherEntity weatherEntity = selector.getWeatherEntity(context, address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            String strDate = DateFormatHelper.formatCurrentTimeWithPatternLocalized(context, "EEE")
                    + " " + DateFormatHelper.formatCurrentTimeLocalized(context);
            // The device offset from UTC is in milliseconds, with daylight saving added when it
            // applies now: a raw offset of 3600000 in summer time with 3600000 savings gives
            // 7200000.
            int gmtOffset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                gmtOffset += TimeZone.getDefault().getDSTSavings();
            }
            String strTime = DateFormatHelper.formatCurrentTimeWithPattern(gmtOffset, "HH:mm");
            // The 24-hour pattern is the default and is swapped only for the 12-hour setting.
            if (timeFormatType.equals("12h")) {
                strTime = DateFormatHelper.formatCurrentTimeWithPattern(gmtOffset, "hh:mm a");
            }

            views.setTextViewText(R.id.tv_date_time, strTime);
            views.setTextViewText(R.id.tv_day_widget, strDate);

            views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

            if (weatherEntity != null) {
                int currentOffset = 0;

                try {
                    // The offset in hours, held as text, becomes milliseconds: "5.5" gives
                    // 19800000. A parse failure is logged and leaves 0.
                    currentOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }

                // Whatever the entity reports, the device offset is what gets used from here on,
                // because any differing value is replaced.
                if (currentOffset != gmtOffset) {
                    currentOffset = gmtOffset;
                }

                // Both keys are cut to the hour, so 14:40 now against a reading taken at 13:55
                // gives different keys and falls through to the hourly list. Model times are in
                // seconds, hence the factor of 1000.
                String formattedHour = DateFormatHelper.formatCurrentTimeWithPattern(currentOffset, "yyMMddHH");
                String modelHour = DateFormatHelper.formatTimeWithPattern(weatherEntity.getCurrently().getTime() * 1000, currentOffset, "yyMMddHH");

                // When the "currently" reading is from another hour, the hourly entry for this
                // hour is used instead; if none matches, the text fields keep only what was set
                // above. Either way, data at least 30 minutes old is refreshed.
                if (modelHour == null || !formattedHour.equals(modelHour)) {
                    // Hourly entries are scanned in order and the first one with the same hour key
                    // wins; null entries are skipped.
                    ArrayList<DataHour> hours = weatherEntity.getHourly().getData();
                    DataHour hour = null;
                    boolean hourFound = false;
                    // After the loop, hour holds the matching entry only when hourFound is true.
                    for (int i = 0; i < hours.size(); i++) {
                        hour = hours.get(i);
                        if (hour != null) {
                            String modelTimeItem = DateFormatHelper.formatTimeWithPattern(hour.getTime() * 1000, currentOffset, "yyMMddHH");
                            if (formattedHour.equals(modelTimeItem)) {
                                hourFound = true;
                                break;
                            }
                        }
                    }
                    if (hourFound) {
                        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                        views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(hour.getSummary(), context));
                        views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(hour.getIcon()));

                        if (tempType.equals("C")) {
                            // Stored temperatures are Fahrenheit and are converted only here. The
                            // reading is rounded to a whole degree before conversion, and the
                            // result is rounded again.
                            views.setTextViewText(R.id.tv_temperature_widget, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(hour.getTemperature())))));
                            views.setTextViewText(R.id.tv_temperature_type, "O C");
                        } else {
                            views.setTextViewText(R.id.tv_temperature_widget, String.valueOf(Math.round(hour.getTemperature())));
                            views.setTextViewText(R.id.tv_temperature_type, "O F");
                        }
                        views.setImageViewBitmap(R.id.iv_background_widget, null);
                    }

                    // A refresh is started only when the data is at least 30 minutes old
                    // (1800000 ms).
                    if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000) {
                        //Refresh data background
                        startRefreshService(context, address);
                    }
                } else {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(weatherEntity.getCurrently().getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(weatherEntity.getCurrently().getIcon()));

                    if (tempType.equals("C")) {
                        views.setTextViewText(R.id.tv_temperature_widget, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }

                    views.setImageViewBitmap(R.id.iv_background_widget, null);
                }
            } else {
                // Missing data starts a fetch only if that address is not already listed as being
                // fetched. isRefreshing then forces the spinner on for this draw, even though no
                // widget is marked in WidgetStateStore.
                if (!WidgetStateStore.refreshingAddressIds.contains(currentAddressId)) {
                    isRefreshing = true;
                    startRefreshService(context, address);
                }

                // Placeholder text, and icons looked up with an empty key, are shown until data
                // arrives.
                views.setTextViewText(R.id.tv_address_widget, "--");
                views.setTextViewText(R.id.tv_summary_widget, "--");
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(""));
                views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundResource(""));
                views.setTextViewText(R.id.tv_temperature_widget, "");
                views.setTextViewText(R.id.tv_temperature_type, "");
            }

            // Each button gets its own broadcast back to this provider carrying the widget id and
            // action; createActionIntent keeps them distinct.
            PendingIntent pendingNext = createActionIntent(context, appWidgetId, "WIDGET_NEXT");
            PendingIntent pendingPrevious = createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
            PendingIntent pendingRefresh = createActionIntent(context, appWidgetId, "WIDGET_REFRESH");

            views.setOnClickPendingIntent(R.id.iv_next_widget, pendingNext);
            views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPrevious);
            views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefresh);

            DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(appWidgetId));

            // The static refresh icon and its animated counterpart are toggled as a pair, so
            // exactly one of them is visible.
            if (WidgetStateStore.isWidgetRefreshing(appWidgetId)) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            if (isRefreshing) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            Intent settingIntent = new Intent(context, SettingActivity.class);
            // Using the widget id as the action keeps each widget's settings PendingIntent
            // separate, since they all share request code 0.
            settingIntent.setAction(String.valueOf(appWidgetId));
            settingIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Tapping the widget body opens settings, with the address text passed as an extra.
            views.setOnClickPendingIntent(R.id.ll_widget, PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Both the empty and the filled layout reach this single push to the launcher.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Settings are stored as strings and parsed with Boolean.parseBoolean, so any value other than
     * "true" (ignoring case), including a missing one, selects 24h, Celsius and Mph.
     */
    public void loadPreferences(Context context) {
        boolean isTimeFormat12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",
                context));
        if (isTimeFormat12h) {
            timeFormatType = "12h";
        } else {
            timeFormatType = "24h";
        }

        boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey(
                "KEY_FAHRENHEIT_TEMPERATURE", context));
        if (isFahrenheit) {
            tempType = "F";
        } else {
            tempType = "C";
        }

        boolean isKilometer = Boolean.parseBoolean(PreferenceHelper.getStringKey(
                "KEY_KM_DISTANCE", context));
        if (isKilometer) {
            distanceSpeedType = "Kmh";
        } else {
            distanceSpeedType = "Mph";
        }

    }

    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        // Shown when no address is saved; tapping it opens settings with the widget id as an
        // extra.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        String strDate = DateFormatHelper.formatCurrentTimeWithPatternLocalized(context, "EEE")
                + " " + DateFormatHelper.formatCurrentTimeLocalized(context);


        views.setTextViewText(R.id.tv_day_widget_empty, strDate);

        // Unlike the filled layout, the time here comes from UtilsLib using the current system
        // time rather than an explicit offset.
        if (timeFormatType.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent settingIntent = new Intent(context, SettingActivity.class);
        settingIntent.setAction(String.valueOf(appWidgetId));
        settingIntent.putExtra("appWidgetId", appWidgetId);
        // Unlike the filled layout's settings intent, this one omits FLAG_ACTIVITY_CLEAR_TASK.
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT));


        return views;
    }

    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        // The intent names this class, or a subclass through getClass, so its onReceive handles
        // the tap.
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("appWidgetId", appWidgetId);
        intent.putExtra("com.dailyforecast.weatherWIDGET_ACTION", action);

        // PendingIntents with the same request code are matched by intent identity, which ignores
        // extras. Appending the widget id to the action keeps widget 7's next, previous and
        // refresh intents distinct from widget 8's, so FLAG_UPDATE_CURRENT does not overwrite one
        // widget's extras with another's.
        intent.setAction(action + appWidgetId);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Layout of a filled widget; WidgetProvider supplies its own.
     */
    protected int getWidgetLayout() {
        return R.layout.view_widget_trans;
    }

    /**
     * Service that fetches weather for this provider's widgets; WidgetProvider uses WidgetService.
     */
    protected Class<?> getWidgetServiceClass() {
        return WidgetTransService.class;
    }

    public void startRefreshService(Context context, Address address) {
        // The Address travels as an intent extra, so it must be Serializable or Parcelable; the
        // plain start in onEnabled carries no extras at all.
        Intent intent = new Intent(context, getWidgetServiceClass());
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        context.startService(intent);
    }


    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // A start failure is only logged, so enabling the widget still completes.
        try {
            context.startService(new Intent(context, getWidgetServiceClass()));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDisabled(Context context) {
        try {
            // Persisted choices and in-memory refresh state are wiped before the service is
            // stopped, because this runs once the last widget has been removed.
            WidgetStateStore.clearAll(context);
            if (WeatherUtils.isServiceRunning(context, getWidgetServiceClass())) {
                context.stopService(new Intent(context, getWidgetServiceClass()));
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        count = ApplicationModules.getAddressList(context).size();
        // Preferences must load before any widget is drawn; otherwise the field defaults are used.
        loadPreferences(context);
        for (int appWidgetId : appWidgetIds) {
            // Each widget is drawn in its own try, so one failure does not stop the rest.
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts such as updates; the custom button
        // actions are handled below.
        super.onReceive(context, intent);

        if (intent == null || intent.getExtras() == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        String action = "";
        int appWidgetId = -1;
        // Only the button intents built by createActionIntent carry this key; anything else leaves
        // the action empty and returns below.
        if (extras.containsKey("com.dailyforecast.weatherWIDGET_ACTION")) {
            action = extras.getString("com.dailyforecast.weatherWIDGET_ACTION", "");
        }
        if (extras.containsKey("appWidgetId")) {
            appWidgetId = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (action.isEmpty()) {
            return;
        }

        DebugLog.loge("[" + appWidgetId + "]: " + action);

        if (selector == null) {
            selector = new WidgetAddressSelector();
        }

        // Next and previous save the new position and request a redraw inside the selector.
        if (action.equals("WIDGET_NEXT")) {
            selector.selectNextAddress(context, appWidgetId);
        }

        if (action.equals("WIDGET_PREVIOUS")) {
            selector.selectPreviousAddress(context, appWidgetId);
        }

        if (action.equals("WIDGET_REFRESH")) {
            // This is the widget's stored location key. It is empty if the widget has none, and
            // then findAddressById finds nothing and no fetch starts.
            String addressId = WidgetStateStore.getWidgetAddressId(context, appWidgetId);

            // The address id is removed from the in-flight list so that the refresh below is not
            // skipped; markWidgetRefreshing then marks this widget as refreshing for the spinner.
            if (WidgetStateStore.refreshingAddressIds.contains(addressId)) {
                WidgetStateStore.refreshingAddressIds.remove(addressId);
            }
            WidgetStateStore.markWidgetRefreshing(appWidgetId,
                    addressId);

            // markWidgetRefreshing runs before this redraw request, so updateWidget, when it runs,
            // sees the widget as refreshing and shows the spinner.
            WeatherUtils.refreshWidgets(context);

            Address address = findAddressById(context, addressId);
            if (address != null) {
                startRefreshService(context, address);
            }
        }
    }

    /**
     * Parses the id as two comma-separated numbers and returns the first saved address with
     * exactly equal coordinates. A malformed or empty id throws inside the outer try and yields
     * null, while an address with missing geometry is simply skipped.
     */
    public Address findAddressById(Context context, String addressId) {
        try {
            List<Address> addresses = ApplicationModules.getAddressList(context);
            String[] latLng = addressId.split(",");
            double lat = Double.parseDouble(latLng[0]);
            double lng = Double.parseDouble(latLng[1]);

            for (int i = 0; i < addresses.size(); i++) {
                try {
                    if (addresses.get(i).getGeometry().getLocation().getLat() == lat
                            && addresses.get(i).getGeometry().getLocation().getLng() == lng) {
                        return addresses.get(i);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return null;
    }
}

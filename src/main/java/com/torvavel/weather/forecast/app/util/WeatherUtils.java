package com.torvavel.weather.forecast.app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.tntstudio.weather.R;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.models.weather.WeatherEntity;
import com.torvavel.weather.forecast.app.service.ServiceLockScreen;
import com.torvavel.weather.forecast.app.widgets.WidgetProvider;
import com.torvavel.weather.forecast.app.widgets.WidgetProviderTrans;
import com.utility.DebugLog;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shared helpers: unit conversions (raw forecast data is Fahrenheit, inches, mph and hPa), weather
 * icons and backgrounds, localized texts, the "lat,lng" cache key, the proxy encoding, dialogs,
 * unit settings and the broadcasts that refresh the screens, widgets and lock screen.
 */
public class WeatherUtils {

    /** Local broadcast sent when addresses were added or removed. */
    public static final String ACTION_ADDRESS_LIST_CHANGED = "com.dailyforecast.weather.ADDRESS_LIST_CHANGED";
    /** Local broadcast sent when fresh weather data was saved. */
    public static final String ACTION_WEATHER_UPDATED = "com.dailyforecast.weather.WEATHER_UPDATED";
    /** Intent action ServiceLockScreen handles by redrawing its pages. */
    public static final String ACTION_REFRESH_LOCK_SCREEN = "com.dailyforecast.weather.REFRESH_LOCK_SCREEN";

    /** Boolean settings written by SettingActivity. */
    public static final String KEY_WIND_SPEED_MS = "KEY_WIND_SPEED_MS";
    public static final String KEY_PRESSURE_MMHG = "KEY_PRESSURE_MMHG";
    public static final String KEY_FULL_ADDRESS = "KEY_FULL_ADDRESS";

    /** Request code NavigationMenuFragment.onActivityResult checks for the overlay permission. */
    public static final int REQUEST_CODE_OVERLAY_PERMISSION = 1102;

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * One dialog shared by the whole app. It holds the context it was shown with until it is
     * dismissed.
     */
    private static MaterialDialog progressDialog;

    /**
     * Keys are lowercase English forecast.io wordings. getLocalizedSummary trims and lowercases
     * before the lookup.
     */
    private static final Map<String, Integer> SUMMARIES = new HashMap<>();

    static {
        SUMMARIES.put("clear", R.string.summary_clear);
        SUMMARIES.put("partly cloudy", R.string.summary_partly_cloudy);
        SUMMARIES.put("mostly cloudy", R.string.summary_mostly_cloudy);
        SUMMARIES.put("overcast", R.string.summary_overcast);
        SUMMARIES.put("cloudy", R.string.summary_cloudy);
        SUMMARIES.put("foggy", R.string.summary_foggy);
        SUMMARIES.put("drizzle", R.string.summary_drizzle);
        SUMMARIES.put("possible drizzle", R.string.summary_possible_drizzle);
        SUMMARIES.put("light rain", R.string.summary_light_rain);
        SUMMARIES.put("possible light rain", R.string.summary_possible_light_rain);
        SUMMARIES.put("rain", R.string.summary_rain);
        SUMMARIES.put("heavy rain", R.string.summary_heavy_rain);
        SUMMARIES.put("flurries", R.string.summary_flurries);
        SUMMARIES.put("light snow", R.string.summary_light_snow);
        SUMMARIES.put("snow", R.string.summary_snow);
        SUMMARIES.put("heavy snow", R.string.summary_heavy_snow);
        SUMMARIES.put("light sleet", R.string.summary_light_sleet);
        SUMMARIES.put("sleet", R.string.summary_sleet);
        SUMMARIES.put("breezy", R.string.summary_breezy);
        SUMMARIES.put("windy", R.string.summary_windy);
        SUMMARIES.put("humid", R.string.summary_humid);
        SUMMARIES.put("dry", R.string.summary_dry);
        SUMMARIES.put("thunderstorm", R.string.summary_thunderstorm);
    }

    /**
     * Clockwise from north in 45-degree steps. getWindDirection picks an index with round(bearing
     * / 45) % 8.
     */
    private static final int[] WIND_DIRECTIONS = {
            R.string.wind_direction_n, R.string.wind_direction_ne, R.string.wind_direction_e,
            R.string.wind_direction_se, R.string.wind_direction_s, R.string.wind_direction_sw,
            R.string.wind_direction_w, R.string.wind_direction_nw};

    // ---------------------------------------------------------------- unit conversions

    public static double convertFahrenheitToCelsius(double fahrenheit) {
        // 212 °F gives 100 °C, and 32 °F gives 0 °C.
        return (fahrenheit - 32.0) * 5.0 / 9.0;
    }

    public static double convertToFahrenheit(double celsius) {
        // Inverse of convertFahrenheitToCelsius: 100 °C gives 212 °F, and -40 stays -40.
        return celsius * 9.0 / 5.0 + 32.0;
    }

    public static double inchesToMillimeters(double inches) {
        // Exact factor: 0.1 in gives 2.54 mm.
        return inches * 25.4;
    }

    public static double milesPerHourToKilometersPerHour(double mph) {
        // 10 mph gives 16.09344 km/h.
        return mph * 1.609344;
    }

    public static double milesPerHourToMetersPerSecond(double mph) {
        // 10 mph gives 4.4704 m/s.
        return mph * 0.44704;
    }

    /**
     * hPa to mmHg, to one decimal (1013.25 hPa gives 760.0).
     */
    public static double hectopascalToMmHg(double hectopascal) {
        return Math.round(hectopascal * 0.750061683 * 10.0) / 10.0;
    }

    /**
     * Only the digits and a leading minus, with no degree sign or unit.
     */
    public static String formatTemperature(long temperature) {
        return String.valueOf(temperature);
    }

    // ---------------------------------------------------------------- unit settings

    public static boolean isWindSpeedInMetersPerSecond(Context context) {
        return PreferenceHelper.getBooleanSPR(KEY_WIND_SPEED_MS, context);
    }

    public static boolean isPressureInMmHg(Context context) {
        return PreferenceHelper.getBooleanSPR(KEY_PRESSURE_MMHG, context);
    }

    public static boolean isFullAddressEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR(KEY_FULL_ADDRESS, context);
    }

    // ---------------------------------------------------------------- icons and backgrounds

    /** The forecast.io icon names, in the order of the drawable arrays below. */
    private static final List<String> ICON_NAMES = Arrays.asList("clear-day", "clear-night", "rain",
            "snow", "sleet", "wind", "fog", "cloudy", "partly-cloudy-day", "partly-cloudy-night");

    // One drawable per icon name, then the one for unknown or empty names.
    private static final int[] WEATHER_ICONS = {R.drawable.ic_weather_clear_day,
            R.drawable.ic_weather_clear_night, R.drawable.ic_weather_rain, R.drawable.ic_weather_snow,
            R.drawable.ic_weather_sleet, R.drawable.ic_weather_wind, R.drawable.ic_weather_fog,
            R.drawable.ic_weather_cloudy, R.drawable.ic_weather_partly_cloudy_day,
            R.drawable.ic_weather_partly_cloudy_night, R.drawable.ic_weather_na};
    /**
     * SMALL_WEATHER_ICONS and BACKGROUNDS follow the same order as WEATHER_ICONS, and each ends
     * with its fallback.
     */
    private static final int[] SMALL_WEATHER_ICONS = {R.drawable.ic_weather_clear_day_small,
            R.drawable.ic_weather_clear_night_small, R.drawable.ic_weather_rain_small,
            R.drawable.ic_weather_snow_small, R.drawable.ic_weather_sleet_small,
            R.drawable.ic_weather_wind_small, R.drawable.ic_weather_fog_small,
            R.drawable.ic_weather_cloudy_small, R.drawable.ic_weather_partly_cloudy_day_small,
            R.drawable.ic_weather_partly_cloudy_night_small, R.drawable.ic_weather_na_small};
    private static final int[] BACKGROUNDS = {R.drawable.bg_weather_clear_day,
            R.drawable.bg_weather_clear_night, R.drawable.bg_weather_rain, R.drawable.bg_weather_snow,
            R.drawable.bg_weather_sleet, R.drawable.bg_weather_wind, R.drawable.bg_weather_fog,
            R.drawable.bg_weather_cloudy, R.drawable.bg_weather_partly_cloudy_day,
            R.drawable.bg_weather_partly_cloudy_night, R.drawable.bg_weather_default};

    /**
     * A name missing from ICON_NAMES, null included, gives index -1 and so the array's last entry.
     * A new icon name needs a drawable at the same position in all three arrays, ahead of the
     * fallback.
     */
    private static int drawableFor(String icon, int[] drawables) {
        int index = ICON_NAMES.indexOf(icon);
        return drawables[index < 0 ? drawables.length - 1 : index];
    }

    /**
     * Icon for a forecast.io icon name such as "partly-cloudy-day"; unknown or empty names give a
     * neutral icon.
     */
    public static int getWeatherIconResource(String icon) {
        return drawableFor(icon, WEATHER_ICONS);
    }

    /** The notification's large picture. */
    public static int getLargeWeatherIcon(String icon) {
        return getWeatherIconResource(icon);
    }

    /** The notification's small (24px) picture. */
    public static int getSmallWeatherIcon(String icon) {
        return drawableFor(icon, SMALL_WEATHER_ICONS);
    }

    public static int getBackgroundResource(String icon) {
        return drawableFor(icon, BACKGROUNDS);
    }

    // ---------------------------------------------------------------- texts

    /**
     * The summary from the string resources when it is a known forecast.io wording, otherwise the
     * summary as received.
     */
    public static String getLocalizedSummary(String summary, Context context) {
        if (summary == null) return "";
        // Locale.US lowercasing keeps a Turkish device locale from changing the letter i, so
        // "Partly Cloudy " still matches.
        Integer resId = SUMMARIES.get(summary.trim().toLowerCase(Locale.US));
        // An unknown wording, or a null context, returns the summary untrimmed, exactly as
        // received.
        if (resId == null || context == null) return summary;
        return context.getString(resId);
    }

    /**
     * Compass point (8 directions) the wind blows from, for a bearing in degrees (0 = north).
     */
    public static String getWindDirection(double bearing, Context context) {
        // Folds any bearing, negative or above 360, into [0, 360): -90 gives 270, and 450 gives
        // 90.
        double normalized = ((bearing % 360) + 360) % 360;
        // 22.4 gives 0 (N) and 22.5 gives 1 (NE). 337.5 and up round to 8, which % 8 folds back to
        // north.
        int index = (int) Math.round(normalized / 45.0) % 8;
        return context.getString(WIND_DIRECTIONS[index]);
    }

    /**
     * A day label such as "Mon, Jun 03" for epoch seconds, in the given zone id (the device zone
     * when the id is empty or unknown) and the context's locale.
     */
    public static String formatDate(long timeInSeconds, String timeZoneId, Context context) {
        // The device zone is kept when the id is empty or when forID throws
        // IllegalArgumentException for an unknown id.
        DateTimeZone zone = DateTimeZone.getDefault();
        try {
            if (timeZoneId != null && !timeZoneId.isEmpty()) {
                zone = DateTimeZone.forID(timeZoneId);
            }
        } catch (IllegalArgumentException e) {
            DebugLog.loge(e);
        }
        // A null context falls back to the JVM default locale.
        Locale locale = context != null ? context.getResources().getConfiguration().locale : Locale.getDefault();
        return DateTimeFormat.forPattern("EEE, MMM dd").withLocale(locale)
                .print(new DateTime(timeInSeconds * 1000L, zone));
    }

    /**
     * Millis formatted with the pattern in the device time zone.
     */
    public static String formatTime(long timeInMillis, String pattern) {
        // SimpleDateFormat is not thread-safe, so each call builds its own instance.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeInMillis));
    }

    /**
     * Lowercase text without accents, used to match city names in searches ("Đà Nẵng" gives
     * "da nang").
     */
    public static String toSearchName(String text) {
        if (text == null) return "";
        // 'đ' has no NFD decomposition, so it is mapped to 'd' directly. Lowercasing first turns
        // 'Đ' into 'đ' as well.
        String lower = text.toLowerCase(Locale.US).replace('đ', 'd');
        // NFD splits a letter such as 'ã' into its base letter plus a combining mark, and the
        // regex removes the marks.
        return Normalizer.normalize(lower, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    // ---------------------------------------------------------------- keys and data

    /**
     * The weather cache and widget key of a place: "lat,lng". doubles, Doubles and Strings of the
     * same coordinates give the same key.
     */
    public static String buildLocationKey(Object latitude, Object longitude) {
        // Strings are used as written, and doubles go through Double.toString. 21.03 and 105.85
        // give "21.03,105.85", while 21.0 gives "21.0".
        return String.valueOf(latitude) + "," + String.valueOf(longitude);
    }

    public static WeatherEntity parseWeatherEntity(String json) {
        // Null, empty or blank JSON and any parse failure all give null, which means no usable
        // weather.
        if (json == null || json.trim().isEmpty()) return null;
        try {
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    /**
     * The bundled city records of a country (asset "cities/&lt;country&gt;.txt"), "" when there are
     * none.
     */
    public static String getCitiesData(Context context, String country) {
        InputStream in = null;
        // A missing asset makes open throw. Every failure is logged and gives "" rather than null.
        try {
            in = context.getAssets().open("cities/" + country + ".txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The whole file is decoded in one go, so a multi-byte UTF-8 character split across
            // two 8192-byte reads stays intact.
            return new String(out.toByteArray(), UTF_8);
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // ---------------------------------------------------------------- proxy encoding

    /** The proxy's "param" value: URL-safe Base64 of the UTF-8 bytes, no line breaks. */
    public static String encodeParams(String params) {
        // URL_SAFE uses '-' and '_' instead of '+' and '/'. NO_WRAP drops the newline that Base64
        // otherwise inserts every 76 characters.
        return Base64.encodeToString(params.getBytes(UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** The proxy replies in Base64; text that is not Base64 is returned as it came. */
    public static String processResponse(String body) {
        if (body == null) return null;
        String trimmed = body.trim();
        // Base64.decode throws IllegalArgumentException on bad input, and the trimmed body is
        // returned then. Surrounding whitespace is trimmed before decoding.
        try {
            return new String(Base64.decode(trimmed, Base64.DEFAULT), UTF_8);
        } catch (IllegalArgumentException e) {
            return trimmed;
        }
    }

    public static String urlEncode(String text) {
        try {
            // URLEncoder uses form encoding, so a space becomes '+'. Every Java platform supports
            // UTF-8, so the fallback is not reached.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    // ---------------------------------------------------------------- system state

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        // getActiveNetworkInfo is null without a network, and isConnected requires a usable link,
        // not just one that is available.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        // From Android O this lists only the caller's own services, which is enough to check this
        // app's services.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) return false;
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null && serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasOverlayPermission(Context context) {
        // Below M the overlay permission comes with installation, so it is reported as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system screen for "display over other apps"; the result comes back to the
     * activity (and its fragments) with request code 1102.
     */
    public static void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION);
    }

    // ---------------------------------------------------------------- fragments and dialogs

    public static void replaceFragment(FragmentManager fragmentManager, String tag, Fragment fragment, int containerId) {
        // commit() throws IllegalStateException once the activity has saved its state.
        fragmentManager.beginTransaction().replace(containerId, fragment, tag).commit();
    }

    /** An indeterminate "loading" dialog, built but not shown. */
    public static MaterialDialog createMaterialDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .content(R.string.alert_loading_data)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    /** Shows one shared indeterminate progress dialog, replacing an earlier one. */
    public static void showProgressDialog(Context context, String message) {
        // Only one progress dialog exists at a time, so an earlier one is dismissed before the new
        // one is built.
        dismissProgressDialog();
        try {
            progressDialog = new MaterialDialog.Builder(context)
                    .content(message)
                    .progress(true, 0)
                    .cancelable(false)
                    .show();
        } catch (Exception e) {
            // show() can throw when the context's activity is finishing. No dialog reference is
            // kept then.
            DebugLog.loge(e);
            progressDialog = null;
        }
    }

    public static void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // dismiss can throw when the owning window is gone. The reference is dropped either
            // way.
            DebugLog.loge(e);
        }
        progressDialog = null;
    }

    /**
     * Sizes a dialog's content view: the width as a percentage of the screen width, the height as
     * a LayoutParams constant (MATCH_PARENT / WRAP_CONTENT) or a percentage of the screen height.
     */
    public static void resizeDialogView(Context context, View view, int widthPercent, int height) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels * widthPercent / 100;
        // Negative heights are the LayoutParams constants and pass through. Others are
        // percentages: 60 on a 1920-pixel screen gives 1152, and width 90 on 1080 gives 972.
        int heightPx = height < 0 ? height : metrics.heightPixels * height / 100;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, heightPx);
        } else {
            params.width = width;
            params.height = heightPx;
        }
        view.setLayoutParams(params);
    }

    // ---------------------------------------------------------------- broadcasts

    public static void notifyAddressListChanged(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_ADDRESS_LIST_CHANGED));
    }

    public static void notifyWeatherUpdated(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_WEATHER_UPDATED));
    }

    /** Asks a running ServiceLockScreen to redraw its pages. */
    public static void refreshLockScreen(Context context) {
        // startService would also start a stopped service and register its screen receivers.
        // Checking first keeps a refresh from turning the lock screen on.
        if (isServiceRunning(context, ServiceLockScreen.class)) {
            context.startService(new Intent(context, ServiceLockScreen.class).setAction(ACTION_REFRESH_LOCK_SCREEN));
        }
    }

    /** Redraws both kinds of widget. */
    public static void refreshWidgets(Context context) {
        updateAppWidgets(context, WidgetProvider.class);
        updateAppWidgets(context, WidgetProviderTrans.class);
    }

    public static void refreshTransWidgets(Context context) {
        updateAppWidgets(context, WidgetProviderTrans.class);
    }

    private static void updateAppWidgets(Context context, Class<?> providerClass) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, providerClass));
        // With no placed widgets of this provider, no broadcast is sent.
        if (ids == null || ids.length == 0) return;
        // An explicit intent carrying every placed widget id makes the provider's onUpdate redraw
        // all of them.
        Intent intent = new Intent(context, providerClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }
}

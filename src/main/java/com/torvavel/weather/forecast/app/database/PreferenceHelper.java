package com.torvavel.weather.forecast.app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.torvavel.weather.forecast.app.util.radar.RadarTypeFormatter;
import com.utility.DebugLog;

import java.lang.reflect.Type;

/**
 * Static helpers over the app's default SharedPreferences.
 * <p>
 * Some keys are written as a String and read as a boolean elsewhere (and the other way round),
 * for example "KEY_DAILY_NOTIFICATION" and "KEY_NOTIFICATION_ONGOING"; the string and boolean
 * readers therefore accept either stored form.
 */
public class PreferenceHelper {

    private static final String KEY_API_KEY_FIND_LOCATION = "KEY_API_KEY_FIND_LOCATION";
    private static final String KEY_RADAR_TYPE = "KEY_RADAR_TYPE";

    private static SharedPreferences getPreferences(Context context) {
        // The application context keeps no Activity alive. Every caller shares the same default
        // file.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Returns the stored value as text, "" when nothing is stored.
     */
    public static String getStringKey(String key, Context context) {
        // getAll returns whatever type was stored, so a stored Boolean true comes back as "true".
        Object value = getPreferences(context).getAll().get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        // apply() changes the in-memory value at once and writes to disk later.
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Returns false when nothing is stored; a stored String counts as true only if it is "true".
     */
    public static boolean getBooleanSPR(String key, Context context) {
        Object value = getPreferences(context).getAll().get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // parseBoolean ignores case, so "TRUE" is true, while "1" or "yes" are false.
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Returns 0 when nothing is stored.
     */
    public static int getIntSPR(String key, Context context) {
        Object value = getPreferences(context).getAll().get(key);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        try {
            // A stored String "12" gives 12. Text that does not parse, or that falls outside int
            // range, gives 0, as does a stored Boolean.
            return value == null ? 0 : Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void saveIntSPR(String key, int value, Context context) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Reads an object stored by {@link #saveObjectSPR} as JSON. Returns null when nothing is stored
     * or the JSON does not fit the type.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = getPreferences(context).getString(key, null);
        // An empty string counts as nothing stored.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    /**
     * Stores the object as JSON; a null object removes the key.
     */
    public static void saveObjectSPR(Object object, String key, Context context) {
        // Removing the key makes a later getObjectSPR return null, as if nothing had been saved.
        if (object == null) {
            getPreferences(context).edit().remove(key).apply();
            return;
        }
        getPreferences(context).edit().putString(key, new Gson().toJson(object)).apply();
    }

    /**
     * The ipfind API key, "" until one was issued.
     */
    public static String getApiKeyFindLocation(Context context) {
        return getPreferences(context).getString(KEY_API_KEY_FIND_LOCATION, "");
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        getPreferences(context).edit().putString(KEY_API_KEY_FIND_LOCATION, apiKey).apply();
    }

    /**
     * The chosen radar layer (a RadarType.type), the first layer (temperature) until one was chosen.
     */
    public static String getRadarType(Context context) {
        // The default is the enum constant's name(), so a stored value must match that form.
        return getPreferences(context).getString(KEY_RADAR_TYPE, RadarTypeFormatter.RadarLayer.TEMPERATURE.name());
    }

    public static void setRadarType(Context context, String radarType) {
        getPreferences(context).edit().putString(KEY_RADAR_TYPE, radarType).apply();
    }
}

/*
 * Keeps one SQLite database behind a lazily created singleton; every read and write goes through
 * getDatabase, and most methods are synchronized on the instance. Addresses are stored as Gson
 * JSON rows with an explicit position column. Each change loads the full list, edits it in memory
 * and rewrites the table in one transaction. Weather entities are stored as JSON in two key-value
 * tables: a write replaces any row with the same key, and a read puts the stored update time back
 * on the entity. City lists are appended row by row and read back in insertion order.
 */
package com.torvavel.weather.forecast.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvavel.weather.forecast.app.models.FamousCity;
import com.torvavel.weather.forecast.app.models.LocalCity;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.models.weather.WeatherEntity;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store: the ordered list of saved addresses, the weather cache keyed by
 * "lat,lng" (WeatherUtils.buildLocationKey),
 * the hourly (one day) weather cache keyed by the day's epoch seconds, and the local and famous
 * city tables.
 * <p>
 * Cached weather keeps its update time (millis); callers decide freshness from
 * {@link WeatherEntity#getUpdatedTime()} (15 minutes before a reload, 30 minutes before a
 * background refresh).
 * <p>
 * The address table holds the saved addresses only; the detected current location is kept apart
 * under the preferences "KEY_OBJECT_ADDRESS" / "KEY_CURRENT_LOCATION" and put first in
 * {@link #getAddressList(Context)}.
 */
public class ApplicationModules {

    private static final String DATABASE_NAME = "weather_forecast.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_ADDRESS = "address";
    private static final String TABLE_WEATHER = "weather";
    private static final String TABLE_HOURLY_WEATHER = "hourly_weather";
    private static final String TABLE_LOCAL_CITY = "local_city";
    private static final String TABLE_FAMOUS_CITY = "famous_city";

    /**
     * Created on the first getInstance call and not replaced afterwards; the static address
     * helpers use it as well.
     */
    private static ApplicationModules instance;

    private final Gson gson = new Gson();
    /**
     * The application context the current helper was built for, compared by identity in
     * getDatabase.
     */
    private Context appContext;
    private DatabaseHelper databaseHelper;

    private ApplicationModules() {
    }

    public static synchronized ApplicationModules getInstance() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * Falls back to the given context when getApplicationContext returns null. On a context switch
     * the old helper is closed before the new one is made, so this class holds at most one open
     * helper.
     */
    private synchronized SQLiteDatabase getDatabase(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            applicationContext = context;
        }
        // A new application context (a new process, or a new Robolectric test) gets its own helper.
        if (databaseHelper == null || appContext != applicationContext) {
            if (databaseHelper != null) {
                databaseHelper.close();
            }
            appContext = applicationContext;
            databaseHelper = new DatabaseHelper(applicationContext);
        }
        // Reads also use the writable handle; the helper opens the file once and hands back the
        // same handle on later calls.
        return databaseHelper.getWritableDatabase();
    }

    // ------------------------------------------------------------------ addresses

    /**
     * The addresses the pages show: the detected current address first (when there is one), then
     * the saved addresses in their order; never null.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> addresses = new ArrayList<>();
        // When the flag is true but KEY_OBJECT_ADDRESS is missing or unreadable, only the saved
        // list is returned. When a current address is added it sits at index 0, so indexes here
        // run one ahead of getSavedAddressList.
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                    new TypeToken<Address>() {
                    }.getType(), context);
            if (current != null) {
                current.isCurrentAddress = true;
                addresses.add(current);
            }
        }
        addresses.addAll(getSavedAddressList(context));
        return addresses;
    }

    /**
     * The saved addresses in their order, the ones the index-based removal counts; never null.
     */
    public static ArrayList<Address> getSavedAddressList(Context context) {
        return getInstance().loadAddresses(context);
    }

    /**
     * Appends the address to the end of the list.
     */
    public synchronized void addAddress(Context context, Address address) {
        // The new address gets the old list size as its position, e.g. a third address is stored
        // at position 2.
        ArrayList<Address> addresses = loadAddresses(context);
        addresses.add(address);
        saveAddressList(context, addresses);
    }

    /**
     * Removes the first address with this formatted address.
     */
    public synchronized void removeAddress(Context context, String formattedAddress) {
        // Matching uses String.equals, so it is exact and case-sensitive. An entry with a null
        // name is never matched, a null argument matches nothing, and only the first match is
        // removed, so duplicates need one call each.
        ArrayList<Address> addresses = loadAddresses(context);
        for (int i = 0; i < addresses.size(); i++) {
            String name = addresses.get(i).getFormatted_address();
            if (name != null && name.equals(formattedAddress)) {
                // The index overload loads the list again inside the same reentrant lock, so the
                // index still points at the matched entry.
                removeAddress(context, i);
                return;
            }
        }
    }

    /**
     * Removes the address at this index of {@link #getSavedAddressList(Context)}; an index out of
     * range changes nothing.
     */
    public synchronized void removeAddress(Context context, int index) {
        ArrayList<Address> addresses = loadAddresses(context);
        if (index < 0 || index >= addresses.size()) {
            return;
        }
        // E.g. removing index 1 of [A, B, C] saves [A, C], and C moves from position 2 to 1.
        addresses.remove(index);
        saveAddressList(context, addresses);
    }

    /**
     * Replaces the whole stored list with this one, in its order.
     */
    private synchronized void saveAddressList(Context context, List<Address> addresses) {
        // The delete and the inserts share one transaction: if any step throws, endTransaction
        // runs without setTransactionSuccessful and the old list stays.
        SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();
        try {
            db.delete(TABLE_ADDRESS, null, null);
            if (addresses != null) {
                for (int i = 0; i < addresses.size(); i++) {
                    Address address = addresses.get(i);
                    // A null entry is skipped but still uses up its index, so [A, null, B] stores
                    // positions 0 and 2, and sorting by position still keeps A before B.
                    if (address == null) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("position", i);
                    values.put("formatted_address", address.getFormatted_address());
                    // The whole address is stored as JSON; formatted_address also gets its own
                    // column, though the reads here use only data.
                    values.put("data", gson.toJson(address));
                    db.insert(TABLE_ADDRESS, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private synchronized ArrayList<Address> loadAddresses(Context context) {
        ArrayList<Address> addresses = new ArrayList<>();
        // Sorting by position restores the saved order, independent of _id.
        Cursor cursor = getDatabase(context).query(TABLE_ADDRESS, new String[]{"data"},
                null, null, null, null, "position ASC");
        try {
            while (cursor.moveToNext()) {
                // A row whose JSON cannot be parsed is logged and left out instead of failing the
                // whole list. Because saves rewrite the table from the loaded list, the next
                // change through this class drops that row for good.
                try {
                    Address address = gson.fromJson(cursor.getString(0), Address.class);
                    if (address != null) {
                        addresses.add(address);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        } finally {
            cursor.close();
        }
        return addresses;
    }

    // ------------------------------------------------------------------ weather cache

    /**
     * The cached entity for coordinates given as doubles, Doubles or Strings (one key for all).
     */
    public WeatherEntity getWeatherData(Context context, Object lat, Object lng) {
        return getWeatherData(context, WeatherUtils.buildLocationKey(lat, lng));
    }

    /**
     * The cached entity for a ready "lat,lng" key, with its update time; null if none.
     */
    public WeatherEntity getWeatherData(Context context, String locationKey) {
        return readWeather(context, TABLE_WEATHER, locationKey);
    }

    public void saveWeatherData(Context context, String lat, String lng, WeatherEntity weatherEntity) {
        saveWeatherData(context, WeatherUtils.buildLocationKey(lat, lng), weatherEntity);
    }

    public void saveWeatherData(Context context, String locationKey, WeatherEntity weatherEntity) {
        writeWeather(context, TABLE_WEATHER, locationKey, weatherEntity);
    }

    /**
     * The cached one-day forecast for the day's time (epoch seconds); null if none.
     */
    public WeatherEntity getHourlyWeatherData(Context context, long time) {
        // The key is String.valueOf(time), so a save must pass the same decimal text, e.g.
        // 1500000000 as "1500000000"; any other spelling misses the row.
        return readWeather(context, TABLE_HOURLY_WEATHER, String.valueOf(time));
    }

    /**
     * Caches a one-day forecast under the day's time as text (String.valueOf(time)).
     */
    public void saveHourlyWeatherData(Context context, String time, WeatherEntity weatherEntity) {
        writeWeather(context, TABLE_HOURLY_WEATHER, time, weatherEntity);
    }

    private synchronized WeatherEntity readWeather(Context context, String table, String key) {
        // A null key skips the query and reports no cached data.
        if (key == null) {
            return null;
        }
        Cursor cursor = getDatabase(context).query(table, new String[]{"data", "updated_time"},
                "location_key = ?", new String[]{key}, null, null, null);
        try {
            // location_key is the primary key, so at most one row can match.
            if (cursor.moveToFirst()) {
                WeatherEntity weatherEntity = gson.fromJson(cursor.getString(0), WeatherEntity.class);
                if (weatherEntity != null) {
                    // The column's time overwrites whatever time the JSON held, so callers see the
                    // time of the last write.
                    weatherEntity.setUpdatedTime(cursor.getLong(1));
                }
                return weatherEntity;
            }
        } catch (Exception e) {
            // Parse or cursor errors are logged and reported as no cached data.
            DebugLog.loge(e);
        } finally {
            cursor.close();
        }
        return null;
    }

    private synchronized void writeWeather(Context context, String table, String key, WeatherEntity weatherEntity) {
        // A null key or entity is ignored without writing anything.
        if (key == null || weatherEntity == null) {
            return;
        }
        long updatedTime = weatherEntity.getUpdatedTime();
        // A zero or negative update time is stamped with the current time in milliseconds, e.g. a
        // freshly parsed entity with time 0 is saved with the current clock.
        if (updatedTime <= 0) {
            updatedTime = System.currentTimeMillis();
        }
        ContentValues values = new ContentValues();
        values.put("location_key", key);
        values.put("data", gson.toJson(weatherEntity));
        values.put("updated_time", updatedTime);
        // CONFLICT_REPLACE on the location_key primary key makes this an upsert: saving twice for
        // the same key leaves one row, holding the newer data.
        getDatabase(context).insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ------------------------------------------------------------------ cities

    public synchronized void insertLocalCities(Context context, List<LocalCity> cities) {
        // A null list is ignored. Rows are appended, not replaced, so calling this twice with the
        // same list stores each city twice.
        if (cities == null) {
            return;
        }
        SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();
        try {
            for (LocalCity city : cities) {
                // A null element throws here, and the whole batch is rolled back by the finally
                // block.
                db.insert(TABLE_LOCAL_CITY, null, cityValues(city.address_name, city.search_name,
                        city.city_name, city.country_name, city.latitude, city.longitude));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized List<LocalCity> getLocalCities(Context context) {
        List<LocalCity> cities = new ArrayList<>();
        // The projection order fixes the column indexes 0 to 5 read below, and _id ASC returns
        // cities in insertion order.
        Cursor cursor = getDatabase(context).query(TABLE_LOCAL_CITY,
                new String[]{"address_name", "search_name", "city_name", "country_name", "latitude", "longitude"},
                null, null, null, null, "_id ASC");
        try {
            while (cursor.moveToNext()) {
                LocalCity city = new LocalCity();
                city.address_name = cursor.getString(0);
                city.search_name = cursor.getString(1);
                city.city_name = cursor.getString(2);
                city.country_name = cursor.getString(3);
                city.latitude = cursor.getDouble(4);
                city.longitude = cursor.getDouble(5);
                cities.add(city);
            }
        } finally {
            cursor.close();
        }
        return cities;
    }

    /**
     * Same batch behaviour as insertLocalCities, including the null check and rollback, but into
     * the famous city table.
     */
    public synchronized void insertFamousCities(Context context, List<FamousCity> cities) {
        if (cities == null) {
            return;
        }
        SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();
        try {
            for (FamousCity city : cities) {
                db.insert(TABLE_FAMOUS_CITY, null, cityValues(city.address_name, city.search_name,
                        city.city_name, city.country_name, city.latitude, city.longitude));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * One mapping serves both city tables, whose columns come from the same cityColumns string.
     */
    private static ContentValues cityValues(String addressName, String searchName, String cityName,
                                            String countryName, double latitude, double longitude) {
        ContentValues values = new ContentValues();
        values.put("address_name", addressName);
        values.put("search_name", searchName);
        values.put("city_name", cityName);
        values.put("country_name", countryName);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        return values;
    }

    /**
     * Opens the file DATABASE_NAME at DATABASE_VERSION with the default cursor factory.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet, and creates all five tables in one
         * pass.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_ADDRESS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "position INTEGER, formatted_address TEXT, data TEXT)");
            // location_key is the primary key, which is what lets writeWeather's replace overwrite
            // the existing row.
            db.execSQL("CREATE TABLE " + TABLE_WEATHER + " (location_key TEXT PRIMARY KEY, "
                    + "data TEXT, updated_time INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_HOURLY_WEATHER + " (location_key TEXT PRIMARY KEY, "
                    + "data TEXT, updated_time INTEGER)");
            // The shared column list keeps both city tables identical, matching cityValues and the
            // column order read in getLocalCities.
            String cityColumns = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, address_name TEXT, "
                    + "search_name TEXT, city_name TEXT, country_name TEXT, latitude REAL, longitude REAL)";
            db.execSQL("CREATE TABLE " + TABLE_LOCAL_CITY + cityColumns);
            db.execSQL("CREATE TABLE " + TABLE_FAMOUS_CITY + cityColumns);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}

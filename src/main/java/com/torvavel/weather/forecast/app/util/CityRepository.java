/*
 * Keeps city data for lookup. savePlace and getSavedPlace cache resolved places as one JSON string
 * in shared preferences under GEO_PLACES. The insert methods parse delimited text dumps into
 * FamousCity or LocalCity records and pass them to ApplicationModules for storage.
 * loadLocalCitiesIfNeeded allows the local import only for supported countries whose local table
 * is empty, then fetches the dump through WeatherUtils and hands it to insertLocalCities. Each
 * method catches and logs its own exceptions, so callers get null or a silent return instead of an
 * exception.
 */
package com.torvavel.weather.forecast.app.util;

import android.content.Context;
import android.os.AsyncTask;

import com.torvavel.weather.forecast.app.database.ApplicationModules;
import com.torvavel.weather.forecast.app.models.FamousCity;
import com.torvavel.weather.forecast.app.models.GeoPlace;
import com.torvavel.weather.forecast.app.models.LocalCity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CityRepository {
    // Places are cached as a JSON object keyed by "latitude,longitude".
    public static void savePlace(final Context context, final GeoPlace place) {
        // The work runs off the UI thread on SERIAL_EXECUTOR, so successive saves run one at a
        // time and each reads the JSON the previous one wrote.
        AsyncTask<Void, Void, Void> saveTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String placesJson = SharedPreference.getString(context, "GEO_PLACES", "{}");
                try {
                    JSONObject json = new JSONObject(placesJson);
                    StringBuilder keyBuilder = new StringBuilder();
                    // For example, latitude 10.5 and longitude 20.25 give the key "10.5,20.25";
                    // getSavedPlace builds its key from strings, so a lookup finds the place only
                    // when those strings print the same way.
                    keyBuilder.append(place.latitude).append(",").append(place.longitude);
                    // An existing key is never overwritten, so the first place saved for a
                    // coordinate pair stays.
                    if (!json.has(keyBuilder.toString().trim())) {
                        Gson gson = new Gson();
                        String jsonPlace = gson.toJson(place);
                        // The Gson output is parsed back into a JSONObject so that it nests as an
                        // object rather than as a quoted string.
                        JSONObject placeObject = new JSONObject(jsonPlace);
                        DebugLog.loge("Save Place:\n" + placeObject.toString());
                        json.put(keyBuilder.toString().trim(), placeObject);
                        SharedPreference.setString(context, "GEO_PLACES", json.toString());
                    }
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                }
                return null;
            }
        };
        saveTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[]{});
    }

    public static GeoPlace getSavedPlace(Context context, String latitude, String longitude) {
        StringBuilder keyBuilder = new StringBuilder();
        String placesJson = SharedPreference.getString(context, "GEO_PLACES", "{}");
        keyBuilder.append(latitude).append(",").append(longitude);
        try {
            JSONObject json = new JSONObject(placesJson);
            // A missing key, unreadable stored JSON or a place that does not fit GeoPlace ends in
            // null.
            if (json.has(keyBuilder.toString().trim())) {
                JSONObject place = json.getJSONObject(keyBuilder.toString().trim());
                Type type = new TypeToken<GeoPlace>() {
                }.getType();
                Gson gson = new Gson();
                GeoPlace result = gson.fromJson(String
                        .valueOf(place), type);
                DebugLog.loge("Get Place:\n" + place);
                return result;
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        return null;
    }

    public static void loadLocalCitiesIfNeeded(Context context, String country) {
        try {
            if (context == null || country == null || country.isEmpty()) return;
            boolean isSupportedCountry = false;
            // Matching ignores case but otherwise needs the spelling in CountryNames.countries,
            // such as "Korea_South".
            for (int i = 0; i < CountryNames.countries.length; i++) {
                if (CountryNames.countries[i].equalsIgnoreCase(country)) {
                    isSupportedCountry = true;
                    break;
                }
            }
            if (!isSupportedCountry) return;
            List<LocalCity> cities = ApplicationModules.getInstance().getLocalCities(context);
            // Any existing local city stops the import, so it only ever fills an empty table.
            if (cities != null && !cities.isEmpty()) return;
            String citiesData = WeatherUtils.getCitiesData(context, country);
            insertLocalCities(context, citiesData);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    // Records are separated by "[dev]", fields by ';': index 1 country, 2 city, 3 latitude, 4 longitude.
    public static void insertFamousCities(Context context, String dumpData) {
        try {
            DebugLog.logd("insertFamousCities: \n" + dumpData);
            if (context == null || dumpData == null || dumpData.isEmpty()) return;
            // A record with fewer than five fields or a bad number is skipped; the others are inserted.
            String[] cities = dumpData.split("\\[dev\\]");
            List<FamousCity> famousCities = new ArrayList<>();
            for (int i = 0; i < cities.length; i++) {
                try {
                    String[] data = cities[i].split("\\;");
                    // Field 0 is not used, and double quotes are stripped from each field before
                    // use.
                    String countryName = data[1].replaceAll("\"", "");
                    String cityName = data[2].replaceAll("\"", "");
                    String addressName = cityName + ", " + countryName;
                    double latitude = Double.parseDouble(data[3].replaceAll("\"", ""));
                    double longitude = Double.parseDouble(data[4].replaceAll("\"", ""));
                    // A city named like its country gets only the country as its address: city "X"
                    // in country "X" gives "X" instead of "X, X".
                    if (cityName.equals(countryName)) {
                        addressName = countryName;
                    }
                    FamousCity tmp = new FamousCity();
                    tmp.address_name = addressName;
                    tmp.search_name = WeatherUtils.toSearchName(addressName);
                    tmp.city_name = cityName;
                    tmp.country_name = countryName;
                    tmp.latitude = latitude;
                    tmp.longitude = longitude;
                    famousCities.add(tmp);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                    DebugLog.loge(ex);
                }
            }
            // Called even when every record was skipped, in which case an empty list is passed.
            ApplicationModules.getInstance().insertFamousCities(context, famousCities);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    public static void insertLocalCities(Context context, String dumpData) {
        try {
            if (context == null || dumpData == null || dumpData.isEmpty()) return;
            // Same record format and skip rule as insertFamousCities.
            String[] cities = dumpData.split("\\[dev\\]");
            List<LocalCity> localCities = new ArrayList<>();
            for (int i = 0; i < cities.length; i++) {
                try {
                    String[] data = cities[i].split("\\;");
                    String countryName = data[1].replaceAll("\"", "");
                    String cityName = data[2].replaceAll("\"", "");
                    // Unlike insertFamousCities, the address always joins city and country, even
                    // when the two are equal.
                    String addressName = cityName + ", " + countryName;
                    double latitude = Double.parseDouble(data[3].replaceAll("\"", ""));
                    double longitude = Double.parseDouble(data[4].replaceAll("\"", ""));
                    LocalCity tmp = new LocalCity();
                    tmp.address_name = addressName;
                    tmp.search_name = WeatherUtils.toSearchName(addressName);
                    tmp.city_name = cityName;
                    tmp.country_name = countryName;
                    tmp.latitude = latitude;
                    tmp.longitude = longitude;
                    localCities.add(tmp);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                    DebugLog.loge(ex);
                }
            }
            ApplicationModules.getInstance().insertLocalCities(context, localCities);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }
}

/*
 * Covers two things. First, the chain LocationService then FetchAddressIntentService, which turns
 * the device's last GPS fix into the stored current Address. Second, CityRepository loading
 * bundled and inline city records into the app's database. Before each test the location
 * permissions are granted. locate() plants a last known location, clears the stored address, runs
 * both services in order, and polls preferences until a new Address appears. The city checks read
 * the famous_city table directly to see which records survived parsing.
 */
package com.torvavel.weather.forecast.app.service;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Geocoder;
import android.location.LocationManager;

import com.google.gson.reflect.TypeToken;
import com.torvavel.weather.forecast.app.ProxyStandIn;
import com.torvavel.weather.forecast.app.database.ApplicationModules;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.models.GeoPlace;
import com.torvavel.weather.forecast.app.models.LocalCity;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.util.CityRepository;
import com.torvavel.weather.forecast.app.util.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceLocationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantLocation() {
        // Granted before each test so the location service may read the planted fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Robolectric's Geocoder answers nothing, so the place FetchAddressIntentService saved for the
     * rounded coordinates names the location; where none is saved it stays unnamed.
     */
    @Test
    public void lastLocationIsStoredAsNamedCurrentAddress() throws Exception {
        GeoPlace place = new GeoPlace();
        place.latitude = "35.6762";
        place.longitude = "139.6503";
        place.short_address_name = "Tokyo, Japan";
        place.full_address_name = "Chiyoda, Tokyo, Japan";
        CityRepository.savePlace(app, place);
        // Saving can complete later, so the saved place is polled for before locating.
        assertTrue(ProxyStandIn.idleUntil(() -> CityRepository.getSavedPlace(app, "35.6762", "139.6503") != null, 5000));

        // 35.676213 and 139.650284 round to 35.6762 and 139.6503, the saved place's coordinates,
        // so its short name is used while the exact coordinates are stored.
        Address stored = locate(35.676213, 139.650284);
        assertEquals("Tokyo, Japan", stored.getFormatted_address());
        assertEquals(35.676213, stored.getGeometry().getLocation().getLat(), 1e-9);
        assertEquals(139.650284, stored.getGeometry().getLocation().getLng(), 1e-9);
        assertTrue(stored.isCurrentAddress);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", app));

        // No place is saved for these coordinates and the geocoder answers nothing, so the
        // fallback label is stored.
        assertEquals("Current location", locate(-33.8688, 151.2093).getFormatted_address());
    }

    /** A geocoder answer with all its text in address line 0 names the location with that line. */
    @Test
    @Config(shadows = OneLineGeocoder.class)
    public void geocodedAddressLineZeroNamesTheLocation() throws Exception {
        assertEquals("Shibuya, Tokyo, Japan", locate(35.6618, 139.7041).getFormatted_address());
        assertTrue(ProxyStandIn.idleUntil(() -> CityRepository.getSavedPlace(app, "35.6618", "139.7041") != null, 5000));
        assertEquals("Shibuya, Tokyo, Japan", CityRepository.getSavedPlace(app, "35.6618", "139.7041").full_address_name);
    }

    @Implements(Geocoder.class)
    public static class OneLineGeocoder {
        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            android.location.Address address = new android.location.Address(Locale.US);
            address.setAddressLine(0, "Shibuya, Tokyo, Japan");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void bundledCitiesLoadOnceAndRecordsParse() {
        // A country without bundled data adds no local cities.
        CityRepository.loadLocalCitiesIfNeeded(app, "Atlantis");
        assertEquals(0, ApplicationModules.getInstance().getLocalCities(app).size());
        // Country matching ignores case. The second call adds nothing, so the table holds six
        // cities, not twelve.
        CityRepository.loadLocalCitiesIfNeeded(app, "france");
        CityRepository.loadLocalCitiesIfNeeded(app, "France");
        List<LocalCity> cities = ApplicationModules.getInstance().getLocalCities(app);
        assertEquals(6, cities.size());
        assertEquals("Paris, France", cities.get(0).address_name);
        // search_name is the lowercased display name.
        assertEquals("paris, france", cities.get(0).search_name);
        assertEquals(-0.5792, cities.get(5).longitude, 1e-9);

        // Records are joined by [dev] with fields id, country, city, latitude and longitude, and
        // the display name becomes city, country. Singapore and Da Nang parse, while Lima's
        // latitude does not.
        CityRepository.insertFamousCities(app, WeatherUtils.getCitiesData(app, "Vietnam")
                + "[dev]7;\"Singapore\";\"Singapore\";1.29;103.85[dev]8;\"Việt Nam\";\"Đà Nẵng\";16.05;108.2"
                + "[dev]9;\"Peru\";\"Lima\";south;-77.04"); // a bad number drops only its record
        List<String> famous = famousCities();
        assertEquals(8, famous.size());
        assertTrue(famous.contains("Hue, Vietnam|hue, vietnam"));
        assertTrue(famous.contains("Singapore|singapore"));
        // search_name also strips diacritics: Đà Nẵng, Việt Nam becomes da nang, viet nam.
        assertTrue(famous.contains("Đà Nẵng, Việt Nam|da nang, viet nam"));

        // A record with fewer than five fields drops only itself.
        CityRepository.insertFamousCities(app, "1;\"Japan\";\"Osaka\";34.69;135.50[dev]2;\"Japan\"");
        // Osaka is added and the two-field record is dropped, taking eight rows to nine.
        assertEquals(9, famousCities().size());
        // The trailing [dev] and newline add no extra record, so six local cities become seven.
        CityRepository.insertLocalCities(app, "7;\"France\";\"Lille\";50.6292;3.0573[dev]\n");
        assertEquals(7, ApplicationModules.getInstance().getLocalCities(app).size());
    }

    private Address locate(double lat, double lng) throws Exception {
        android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // Clearing the stored address means the wait below can only end on this run's result.
        PreferenceHelper.saveObjectSPR(null, "KEY_OBJECT_ADDRESS", app);

        // Robolectric records started services without running them, so the test takes the
        // FetchAddressIntentService intent that LocationService started and runs that service
        // itself.
        Robolectric.buildService(LocationService.class, new Intent(app, LocationService.class)).create().startCommand(0, 1);
        Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), fetch.getComponent().getClassName());
        Robolectric.buildIntentService(FetchAddressIntentService.class, fetch).create().startCommand(0, 1);
        // The address may be stored off the main thread, so preferences are polled for up to five
        // seconds.
        assertTrue(ProxyStandIn.idleUntil(() -> stored() != null, 5000));
        return stored();
    }

    private Address stored() {
        return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
        }.getType(), app);
    }

    private List<String> famousCities() {
        List<String> rows = new ArrayList<>();
        // Opened read-only straight from the app's database file, to see the rows exactly as
        // written.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("weather_forecast.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT address_name, search_name FROM famous_city", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "|" + cursor.getString(1));
            }
        } finally {
            db.close();
        }
        return rows;
    }
}

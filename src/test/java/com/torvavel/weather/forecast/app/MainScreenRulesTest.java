/*
 * Robolectric tests that pin the main screen's rules. They check how LocationPagerAdapter maps
 * pages onto addresses, with a wrap-around copy at each end, and how the age of a cached weather
 * entry decides between showing it and loading. They also check that date formatting shifts epoch
 * times by a millisecond offset, the unit conversions, and that every way of reading the weather
 * cache finds an entry saved with String coordinates. The cache test counts queued weather
 * requests through a request-queue listener and back-dates the entry with age() before each step,
 * so its steps must run in the order written.
 */
package com.torvavel.weather.forecast.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.tntstudio.weather.R;
import com.torvavel.weather.forecast.app.adapters.LocationPagerAdapter;
import com.torvavel.weather.forecast.app.database.ApplicationModules;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.fragments.WeatherFragment;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.models.location.Geometry;
import com.torvavel.weather.forecast.app.models.location.Location;
import com.torvavel.weather.forecast.app.models.weather.WeatherEntity;
import com.torvavel.weather.forecast.app.network.BaseApplication;
import com.torvavel.weather.forecast.app.network.RequestType;
import com.torvavel.weather.forecast.app.util.DateFormatHelper;
import com.torvavel.weather.forecast.app.util.WeatherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's rules: wrap-around pages, the weather cache's ages, time offsets, unit
 * conversions and the one "lat,lng" cache key.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {

    /**
     * Milliseconds in a minute; as a long, minutes * MINUTE in age() is computed in long
     * arithmetic.
     */
    private static final long MINUTE = 60 * 1000L;

    @Test
    public void pagerPositionsWrapAroundAddresses() {
        ArrayList<Address> three = new ArrayList<>(Arrays.asList(
                address("A", 1, 1), address("B", 2, 2), address("C", 3, 3)));
        LocationPagerAdapter adapter = new LocationPagerAdapter(null, three);
        // [C, A, B, C, A]
        assertEquals(5, adapter.getCount());
        // Page to address index: page 0 is the copy of index 2, pages 1 to 3 are indexes 0 to 2,
        // and page 4 is the copy of index 0. Comparing the fragment's "Address" argument proves
        // each page is built for that address, not only numbered.
        int[] expected = {2, 0, 1, 2, 0};
        for (int page = 0; page < expected.length; page++) {
            assertEquals(expected[page], adapter.getAddressIndex(page));
            Address shown = (Address) adapter.getItem(page).getArguments().getSerializable("Address");
            assertEquals(three.get(expected[page]).getFormatted_address(), shown.getFormatted_address());
        }
        // A single address gets no copies, so it has one page at index 0; a null list gives no
        // pages at all.
        LocationPagerAdapter single = new LocationPagerAdapter(null,
                new ArrayList<>(Arrays.asList(address("A", 1, 1))));
        assertEquals(1, single.getCount());
        assertEquals(0, single.getAddressIndex(0));
        assertEquals(0, new LocationPagerAdapter(null, null).getCount());
    }

    /**
     * A page shows cached weather younger than 30 minutes without loading; swipe to refresh loads
     * when it is older than 15 minutes and keeps the cache when younger; older than 30 minutes the
     * page loads again.
     */
    @Test
    public void cachedWeatherAgeDecidesLoadOrCache() throws Exception {
        ProxyStandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        Address berlin = address("Berlin, Germany", 52.52, 13.405);
        ApplicationModules.getInstance().addAddress(context, berlin);
        // Marks the current location as already detected before launch, as on an earlier start, so
        // the page under test is Berlin's.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        final AtomicInteger loads = new AtomicInteger();
        // Counts only weather requests, and only when they are queued. The tag is GET_WEATHER_DATA
        // joined with RequestType.WEATHER_REQUEST, so other traffic on the shared queue leaves the
        // count alone.
        BaseApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED
                    && ("GET_WEATHER_DATA" + RequestType.WEATHER_REQUEST).equals(request.getTag())) {
                loads.incrementAndGet();
            }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        try {
            // No entry: loads.
            assertTrue(ProxyStandIn.idleUntil(() -> shown(activity), 30000));
            // Exactly one load, from the empty cache. The entity it saved is read back so later
            // steps can age it.
            assertEquals(1, loads.get());
            WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(context, 52.52, 13.405);
            assertNotNull(weather);

            // 20 minutes old: the page shows it without loading, swipe to refresh loads.
            age(context, weather, 20);
            // Rebinding makes the page read the aged entry again. At 20 minutes it is under the
            // 30-minute limit, so the count stays at 1.
            WeatherUtils.notifyAddressListChanged(context);
            assertTrue(ProxyStandIn.idleUntil(() -> shown(activity), 30000));
            assertEquals(1, loads.get());
            // The entry is over 15 minutes old, so refresh queues a load inside the call, before
            // any idling.
            page(activity).onRefresh();
            assertEquals(2, loads.get());
            // Waits until the new entry is stamped within the last minute, so the next refresh
            // sees it as fresh.
            assertTrue(ProxyStandIn.idleUntil(() -> System.currentTimeMillis() - ApplicationModules
                    .getInstance().getWeatherData(context, 52.52, 13.405).getUpdatedTime() < MINUTE, 30000));

            // Fresh: swipe to refresh keeps the cache.
            page(activity).onRefresh();
            // A fresh entry means no new request, and the refresh indicator is already off rather
            // than left spinning.
            assertEquals(2, loads.get());
            assertFalse(((android.support.v4.widget.SwipeRefreshLayout) page(activity).getView()
                    .findViewById(R.id.swipe_refresh_layout)).isRefreshing());

            // 40 minutes old: the page loads again.
            age(context, weather, 40);
            // At 40 minutes the entry is past the 30-minute limit, so rebinding alone queues a
            // load.
            WeatherUtils.notifyAddressListChanged(context);
            assertTrue(ProxyStandIn.idleUntil(() -> shown(activity), 30000));
            assertEquals(3, loads.get());

            // 40 minutes old again: reloading the only page of the single address loads it.
            age(context, weather, 40);
            ((LocationPagerAdapter) activity.getViewPager().getAdapter()).reloadFragment(0);
            // The count rises without idling, so reloadFragment(0) queues its request inside the
            // call.
            assertEquals(4, loads.get());
        } finally {
            // Tears the activity down even when an assertion fails, so no live activity from this
            // test reaches the next one.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void dateOffsetsShiftTimes() {
        Context context = RuntimeEnvironment.getApplication();
        // Offsets are milliseconds added to UTC. Epoch 0 plus 7 h reads 07:00 on 1 January 1970;
        // minus 5 h 30 min reads 18:30 on 31 December 1969. The weekday and the date follow the
        // shifted day: Thursday versus Wednesday.
        int plus7 = 7 * 3600000;
        int minus530 = -(5 * 3600000 + 1800000);
        assertEquals("1970-01-01 07:00", DateFormatHelper.formatTimeWithPattern(0L, plus7, "yyyy-MM-dd HH:mm"));
        assertEquals("1969-12-31 18:30", DateFormatHelper.formatTimeWithPattern(0L, minus530, "yyyy-MM-dd HH:mm"));
        assertEquals("Thu", DateFormatHelper.formatTimeWithPatternLocalized(0L, plus7, "EEE", context));
        assertEquals("Wed", DateFormatHelper.formatTimeWithPatternLocalized(0L, minus530, "EEE", context));
        assertEquals("Dec 31, 1969", DateFormatHelper.formatTimeLocalized(0L, minus530, context));
        // The ZZ pattern prints the offset itself, so 7 h gives +07:00.
        assertEquals("+07:00", DateFormatHelper.formatCurrentTimeWithPattern(plus7, "ZZ"));
    }

    @Test
    public void unitConversionsAndLocationKeyAgree() {
        // Reference values: 212 °F is 100 °C, and -40 is the same on both scales. 1 in is 25.4 mm;
        // 100 mph is 160.9344 km/h and 44.704 m/s; 1013.25 hPa is 760 mmHg.
        assertEquals(100.0, WeatherUtils.convertFahrenheitToCelsius(212), 1e-9);
        assertEquals(-40.0, WeatherUtils.convertFahrenheitToCelsius(-40), 1e-9);
        assertEquals(25.4, WeatherUtils.inchesToMillimeters(1), 1e-9);
        assertEquals(160.9344, WeatherUtils.milesPerHourToKilometersPerHour(100), 1e-9);
        assertEquals(44.704, WeatherUtils.milesPerHourToMetersPerSecond(100), 1e-9);
        assertEquals(760.0, WeatherUtils.hectopascalToMmHg(1013.25), 1e-9);

        // The page saves with String coordinates; the radar, widgets and services read with the
        // built key, doubles or objects.
        Context context = RuntimeEnvironment.getApplication();
        double lat = 48.8566;
        double lng = -2.0;
        // The key joins the two doubles with a comma as Java prints them, so -2.0 keeps its ".0".
        assertEquals("48.8566,-2.0", WeatherUtils.buildLocationKey(lat, lng));
        // An entity holding only a timezone and an offset is enough to tell which entry each read
        // finds.
        WeatherEntity weather = WeatherUtils.parseWeatherEntity("{\"timezone\":\"Europe/Paris\",\"offset\":\"1\"}");
        // String.valueOf gives the same text as the key's parts. Reads by built key, by doubles
        // and by boxed objects are each expected to find this entry.
        ApplicationModules.getInstance().saveWeatherData(context, String.valueOf(lat), String.valueOf(lng), weather);
        ApplicationModules modules = ApplicationModules.getInstance();
        assertEquals("Europe/Paris", modules.getWeatherData(context, WeatherUtils.buildLocationKey(lat, lng)).getTimezone());
        assertEquals("Europe/Paris", modules.getWeatherData(context, lat, lng).getTimezone());
        assertEquals("Europe/Paris", modules.getWeatherData(context, (Object) Double.valueOf(lat), (Object) Double.valueOf(lng)).getTimezone());
    }

    /**
     * Back-dates the entity by the given minutes and saves it under Berlin's key, whatever entity
     * is passed. The next rebind or refresh then sees an entry that old.
     */
    private static void age(Context context, WeatherEntity weather, int minutes) {
        weather.setUpdatedTime(System.currentTimeMillis() - minutes * MINUTE);
        ApplicationModules.getInstance().saveWeatherData(context, WeatherUtils.buildLocationKey(52.52, 13.405), weather);
    }

    /**
     * The adapter's fragment at the pager's current position.
     */
    private static WeatherFragment page(MainActivity activity) {
        return (WeatherFragment) ((LocationPagerAdapter) activity.getViewPager().getAdapter())
                .getItem(activity.getViewPager().getCurrentItem());
    }

    /**
     * Ready once the page has a view, a non-empty temperature and an adapter on its day list.
     */
    private static boolean shown(MainActivity activity) {
        WeatherFragment page = page(activity);
        return page.getView() != null
                && ((TextView) page.getView().findViewById(R.id.tvTemperature)).getText().length() > 0
                && ((RecyclerView) page.getView().findViewById(R.id.rvDay)).getAdapter() != null;
    }

    /**
     * An Address with false as its second argument and a geometry at lat, lng. Only the name and
     * coordinates matter here.
     */
    private static Address address(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }
}

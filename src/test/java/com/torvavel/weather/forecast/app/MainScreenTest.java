/*
 * Robolectric tests that launch MainActivity and drive its pages end to end. They cover a first
 * start that turns the IP location into the first page and a start with both service URLs on a
 * closed port. They also cover two saved addresses shown in °F and then °C, the radar round trip,
 * and the hour and day detail screens. launch() keeps the controller so that tearDown() can
 * destroy the activity, and each wait polls a condition through ProxyStandIn.idleUntil with a
 * timeout. Helpers read page state through the pager's LocationPagerAdapter and compare the shown
 * numbers with the cached WeatherEntity, rounded to whole degrees.
 */
package com.torvavel.weather.forecast.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tntstudio.weather.R;
import com.torvavel.weather.forecast.app.activities.AppActivityHolder;
import com.torvavel.weather.forecast.app.activities.radar.RadarActivity;
import com.torvavel.weather.forecast.app.adapters.LocationPagerAdapter;
import com.torvavel.weather.forecast.app.database.ApplicationModules;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.fragments.DayListFragment;
import com.torvavel.weather.forecast.app.fragments.HourlyFragment;
import com.torvavel.weather.forecast.app.fragments.HourlyListFragment;
import com.torvavel.weather.forecast.app.fragments.NavigationMenuFragment;
import com.torvavel.weather.forecast.app.fragments.WeatherFragment;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.models.location.Geometry;
import com.torvavel.weather.forecast.app.models.location.Location;
import com.torvavel.weather.forecast.app.models.weather.DataDay;
import com.torvavel.weather.forecast.app.models.weather.DataHour;
import com.torvavel.weather.forecast.app.models.weather.WeatherEntity;
import com.torvavel.weather.forecast.app.util.WeatherUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's pages, their forecast and the detail screens, with the
 * proxy stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Set by launch() so that tearDown() can destroy the activity the test started; it stays null
     * in a test that never launches.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Fragments stay in the static setting-listener lists until their activity is destroyed.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** On first start the IP location becomes the first page. */
    @Test
    public void firstStartShowsIpLocationAsFirstPage() throws Exception {
        ProxyStandIn.start();
        MainActivity activity = launch();
        // The launched activity must also be the one that MainActivity and AppActivityHolder
        // report as current.
        assertSame(activity, MainActivity.getInstance());
        assertSame(activity, AppActivityHolder.getCurrentActivity());
        assertTrue(ProxyStandIn.idleUntil(() -> forecastShown(activity), 30000));

        // With no saved address, the one page is the IP location, Paris, France, and
        // KEY_CURRENT_LOCATION is now true.
        assertEquals("Paris, France", text(activity.findViewById(android.R.id.content), R.id.tv_address_main));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", activity));
        assertTrue(activity.getViewPager().getAdapter() instanceof LocationPagerAdapter);
        // One page only, since a single address gets no wrap-around copies.
        assertEquals(1, activity.getViewPager().getAdapter().getCount());
        assertTrue(currentPage(activity) instanceof WeatherFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fr_navigation_menu_main)
                instanceof NavigationMenuFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_add_location_main).getVisibility());

        // A touch that removes the focused text field leaves no focus after it (the shadow keeps
        // the activity's focus as set).
        EditText field = new EditText(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(field);
        // The field is laid out inside the content view and made the focused view before the
        // touch.
        layout(activity);
        shadowOf(activity).setCurrentFocus(field);
        // Its own touch listener removes the field, clears the focus and consumes the event.
        field.setOnTouchListener((v, e) -> {
            content.removeView(v);
            shadowOf(activity).setCurrentFocus(null);
            return true;
        });
        // A down event at x 10, y 300 is dispatched through the activity. A null parent afterwards
        // proves the listener ran, and dispatch must finish without an exception once the focus is
        // gone.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        assertEquals(null, field.getParent());
    }

    /** With the stand-in unreachable the app starts and shows its message. */
    @Test
    public void firstStartWithoutStandInShowsErrorAndStarts() throws Exception {
        // Both URL properties are saved here and restored in finally, so later tests reach the
        // service again.
        String proxy = System.getProperty("weather.proxy.url");
        String ipfind = System.getProperty("weather.ipfind.url");
        int closedPort;
        // Port 0 asks the system for a free port. Closing the socket at once leaves nothing
        // listening, so connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("weather.proxy.url", "http://127.0.0.1:" + closedPort + "/api.php");
        System.setProperty("weather.ipfind.url", "http://127.0.0.1:" + closedPort + "/me");
        try {
            // A saved address gives the activity a page even when location detection fails.
            ApplicationModules.getInstance().addAddress(RuntimeEnvironment.getApplication(),
                    address("Berlin, Germany", 52.52, 13.405));
            MainActivity activity = launch();
            // The location's message shows, and the page's failed load closes its loading dialog.
            assertTrue(ProxyStandIn.idleUntil(
                    () -> "Detect current location failed.".equals(ShadowToast.getTextOfLatestToast())
                            && ShadowDialog.getLatestDialog() != null
                            && !ShadowDialog.getLatestDialog().isShowing(), 30000));
            // The activity keeps running with Berlin's one page. The temperature is empty because
            // nothing loaded, and isLoadCompleted is still true after the failed load.
            assertTrue(!activity.isFinishing());
            assertEquals(1, activity.getViewPager().getAdapter().getCount());
            assertEquals("Berlin, Germany", text(activity.findViewById(android.R.id.content), R.id.tv_address_main));
            assertEquals("", text(currentPage(activity).getView(), R.id.tvTemperature));
            assertTrue(activity.isLoadCompleted());
        } finally {
            restore("weather.proxy.url", proxy);
            restore("weather.ipfind.url", ipfind);
        }
    }

    /**
     * Two saved addresses, each page with its own forecast; the drawer's °F/°C toggle
     * re-renders the page, and the °C rows are the converted Fahrenheit values. Then the radar
     * button opens RadarActivity for the page, and its ADDRESS_NAME result selects that page.
     */
    @Test
    public void savedAddressesShowOwnForecastInChosenUnits() throws Exception {
        ProxyStandIn.start();
        android.content.Context context = RuntimeEnvironment.getApplication();
        Address london = address("London, United Kingdom", 51.5074, -0.1278);
        Address tokyo = address("Tokyo, Japan", 35.6762, 139.6503);
        ApplicationModules.getInstance().addAddress(context, london);
        ApplicationModules.getInstance().addAddress(context, tokyo);
        // The current location was detected on an earlier start (none found), the settings were saved
        // in °F.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);

        MainActivity activity = launch();
        // Two addresses give four pages, Tokyo, London, Tokyo, London: page 1 is London and page 2
        // is Tokyo.
        assertEquals(4, activity.getViewPager().getAdapter().getCount());
        assertTrue(ProxyStandIn.idleUntil(() -> forecastShown(activity), 30000));
        View root = activity.findViewById(android.R.id.content);
        assertEquals("London, United Kingdom", text(root, R.id.tv_address_main));
        // The page's numbers are checked against the entity its load cached, read back by London's
        // coordinates.
        WeatherEntity londonWeather = cached(context, london);
        assertShows(activity, londonWeather, false);

        // Jumps to page 2, Tokyo, without animation, then waits for both its view and its cached
        // entry.
        activity.getViewPager().setCurrentItem(2, false);
        assertTrue(ProxyStandIn.idleUntil(() -> forecastShown(activity)
                && cached(context, tokyo) != null, 30000));
        assertEquals("Tokyo, Japan", text(root, R.id.tv_address_main));
        WeatherEntity tokyoWeather = cached(context, tokyo);
        // The two temperatures must differ by more than 0.01, or the Tokyo check could pass on
        // London's numbers.
        assertNotEquals(londonWeather.getCurrently().getTemperature(),
                tokyoWeather.getCurrently().getTemperature(), 0.01);
        assertShows(activity, tokyoWeather, false);

        // °F -> °C through the drawer's toggle.
        activity.findViewById(R.id.tgTemperature).performClick();
        // A condition that is never true just runs the looper for 100 ms, so the click's redraw
        // settles.
        ProxyStandIn.idleUntil(() -> false, 100);
        // The toggle stores the setting as the string "false". The same cached Tokyo entity is
        // then expected in °C.
        assertEquals("false", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        assertShows(activity, tokyoWeather, true);

        // London's load still running when the page goes back to Tokyo lands in London's cache only.
        long old = System.currentTimeMillis() - 40 * 60 * 1000L;
        // Aging London's entry to 40 minutes makes the page request it rather than read the cache.
        londonWeather.setUpdatedTime(old);
        ApplicationModules.getInstance().saveWeatherData(context, WeatherUtils.buildLocationKey(51.5074, -0.1278), londonWeather);
        // Starts London's load and at once switches the same page back to Tokyo. The wait ends
        // when London's entry has a newer time, and Tokyo's numbers must still be shown.
        currentPage(activity).loadAddress(london, false);
        currentPage(activity).loadAddress(tokyo, false);
        assertTrue(ProxyStandIn.idleUntil(() -> cached(context, london).getUpdatedTime() > old, 30000));
        assertShows(activity, tokyoWeather, true);

        // Radar for this page; its result names the other address, whose page is then shown.
        currentPage(activity).getView().findViewById(R.id.btn_radar_address).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Other activities may have been started for result first, so the queue is read until the
        // first RadarActivity intent.
        ShadowActivity.IntentForResult radar = shadow.getNextStartedActivityForResult();
        while (!radar.intent.getComponent().getClassName().equals(RadarActivity.class.getName())) {
            radar = shadow.getNextStartedActivityForResult();
        }
        // RadarActivity receives the page's address as its location key, here Tokyo's.
        assertEquals(WeatherUtils.buildLocationKey(35.6762, 139.6503), radar.intent.getStringExtra("ADDRESS_ID"));
        // Returning RESULT_OK with London's name is expected to move the pager to page 1,
        // London's.
        shadow.receiveResult(radar.intent, Activity.RESULT_OK,
                new Intent().putExtra("ADDRESS_NAME", "London, United Kingdom"));
        ProxyStandIn.idleUntil(() -> false, 100);
        assertEquals(1, activity.getViewPager().getCurrentItem());
        assertEquals("London, United Kingdom", text(root, R.id.tv_address_main));
    }

    /** More hours, more days and a day's date open their screens with rows; back returns. */
    @Test
    public void detailScreensOpenWithRowsAndReturn() throws Exception {
        ProxyStandIn.start();
        android.content.Context context = RuntimeEnvironment.getApplication();
        ApplicationModules.getInstance().addAddress(context, address("Berlin, Germany", 52.52, 13.405));
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        MainActivity activity = launch();
        assertTrue(ProxyStandIn.idleUntil(() -> forecastShown(activity), 30000));
        View page = currentPage(activity).getView();

        // Each detail screen opens in fr_container_main; assertDetailThenBack waits for its rows
        // and backs out before the next click.
        page.findViewById(R.id.llMoreHour).performClick();
        assertDetailThenBack(activity, HourlyListFragment.class, R.id.lvHour);

        page.findViewById(R.id.llMoreDay).performClick();
        assertDetailThenBack(activity, DayListFragment.class, R.id.lvDay);

        // The day list needs a layout pass before it has child views; child 1 is the second day's
        // row.
        layout(activity);
        RecyclerView days = page.findViewById(R.id.rvDay);
        days.getChildAt(1).findViewById(R.id.tvDayItem).performClick();
        assertDetailThenBack(activity, HourlyFragment.class, R.id.lvHour);
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity launch() {
        // setup() creates, starts and resumes the activity and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Waits up to 30 s for a fragment of the given type in fr_container_main whose list has at
     * least one row, then presses back. Afterwards the back stack must be empty, the main content
     * visible and the container gone.
     */
    private static void assertDetailThenBack(MainActivity activity, Class<?> type, int listId)
            throws InterruptedException {
        assertTrue(ProxyStandIn.idleUntil(() -> {
            android.support.v4.app.Fragment f = activity.getSupportFragmentManager()
                    .findFragmentById(R.id.fr_container_main);
            return type.isInstance(f) && f.getView() != null
                    && ((ListView) f.getView().findViewById(listId)).getAdapter() != null
                    && ((ListView) f.getView().findViewById(listId)).getAdapter().getCount() > 0;
        }, 30000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fr_container_main).getVisibility());
        activity.onBackPressed();
        ProxyStandIn.idleUntil(() -> false, 100);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_content_main).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fr_container_main).getVisibility());
    }

    /** The page's temperature, hourly strip and daily rows are the entity's values in the unit. */
    private static void assertShows(MainActivity activity, WeatherEntity weather, boolean celsius) {
        // Lays the page out first so both recycler views have bound children.
        layout(activity);
        View page = currentPage(activity).getView();
        // Shown numbers are whole degrees: degrees() rounds the entity's Fahrenheit value,
        // converting it first when celsius is true.
        assertEquals(degrees(weather.getCurrently().getTemperature(), celsius),
                Long.parseLong(text(page, R.id.tvTemperature)));
        assertEquals(celsius ? "C" : "F", text(page, R.id.tvTypeTemperature));
        RecyclerView hours = page.findViewById(R.id.rvHour);
        assertTrue(hours.getChildCount() > 0);
        for (int i = 0; i < hours.getChildCount(); i++) {
            // Each visible child is matched to its data row by adapter position, not by child
            // index, because the strip may be scrolled.
            DataHour hour = weather.getHourly().getData().get(hours.getChildAdapterPosition(hours.getChildAt(i)));
            assertEquals(degrees(hour.getTemperature(), celsius),
                    Long.parseLong(text(hours.getChildAt(i), R.id.tvTemperature)));
        }
        RecyclerView days = page.findViewById(R.id.rvDay);
        // More than one day row is required, so max and min are checked on several days.
        assertTrue(days.getChildCount() > 1);
        for (int i = 0; i < days.getChildCount(); i++) {
            DataDay day = weather.getDaily().getData().get(days.getChildAdapterPosition(days.getChildAt(i)));
            assertEquals(degrees(day.getTemperatureMax(), celsius),
                    Long.parseLong(text(days.getChildAt(i), R.id.tvMaxTemperature)));
            assertEquals(degrees(day.getTemperatureMin(), celsius),
                    Long.parseLong(text(days.getChildAt(i), R.id.tvMinTemperature)));
        }
    }

    /**
     * Entity values are Fahrenheit, so 50 °F shows as 50, or as round(10.0) = 10 in Celsius.
     */
    private static long degrees(double fahrenheit, boolean celsius) {
        return Math.round(celsius ? WeatherUtils.convertFahrenheitToCelsius(fahrenheit) : fahrenheit);
    }

    /**
     * Returns false rather than throwing while the pager has no page or view yet, so it can be
     * polled from launch onward.
     */
    private static boolean forecastShown(MainActivity activity) {
        WeatherFragment page = currentPage(activity);
        if (page == null || page.getView() == null) {
            return false;
        }
        RecyclerView days = page.getView().findViewById(R.id.rvDay);
        return !text(page.getView(), R.id.tvTemperature).isEmpty()
                && days.getAdapter() != null && days.getAdapter().getItemCount() > 0;
    }

    /**
     * Null when the pager has no adapter or no pages; otherwise the fragment at the current
     * position.
     */
    private static WeatherFragment currentPage(MainActivity activity) {
        LocationPagerAdapter adapter = (LocationPagerAdapter) activity.getViewPager().getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            return null;
        }
        return (WeatherFragment) adapter.getItem(activity.getViewPager().getCurrentItem());
    }

    /**
     * Reads the cache by the address's double coordinates, one of the key forms the rules test
     * expects to agree.
     */
    private static WeatherEntity cached(android.content.Context context, Address address) {
        return ApplicationModules.getInstance().getWeatherData(context,
                address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
    }

    /**
     * Measures and lays out the whole window at exactly 480 by 4000 px. The tall height lets the
     * lists lay out several rows at once.
     */
    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
    }

    private static Address address(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /**
     * String.valueOf turns the view's CharSequence into a String, giving "" for empty text.
     */
    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /**
     * Clears the property when it was unset before, because System.setProperty throws on a null
     * value.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}

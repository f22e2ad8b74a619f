/*
 * Drives the two home-screen widget providers through Robolectric's widget manager and checks what
 * they draw and which services they start. Before each scenario, explicitBroadcastsOnly
 * re-registers the provider receivers so their broadcasts reach only the named provider. The first
 * test checks the empty layout, adds two addresses, and then runs each provider through check.
 * check starts services with runStartedServices, waits for cached forecasts, and then steps,
 * refreshes and taps the widget. The other tests cover wrap-around of the position kept by
 * WidgetStateStore, the reload of a stale cached forecast, and an unreadable IP lookup answer.
 */
package com.torvavel.weather.forecast.app.widgets;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.torvavel.weather.forecast.app.ProxyStandIn;
import com.torvavel.weather.forecast.app.activities.SettingActivity;
import com.torvavel.weather.forecast.app.database.ApplicationModules;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.models.location.Geometry;
import com.torvavel.weather.forecast.app.models.location.Location;
import com.torvavel.weather.forecast.app.models.weather.WeatherEntity;
import com.torvavel.weather.forecast.app.network.RequestType;
import com.torvavel.weather.forecast.app.service.WidgetService;
import com.torvavel.weather.forecast.app.service.WidgetTransService;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.tntstudio.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Keyed by service class name and kept for the whole test, so later start commands reach the
     * same service instance, as on a device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void widgetsShowSavedAddressesAndStepThroughThem() throws Exception {
        ProxyStandIn.start();
        explicitBroadcastsOnly();
        // Set before any widget is created, so the widgets are built with the current location
        // marked as known.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);

        // No address yet: the empty layout, whose tap opens the settings.
        int empty = widgets.createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        View emptyView = widgets.getViewFor(empty).findViewById(R.id.ll_widget_empty);
        assertNotNull(emptyView);
        emptyView.performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Two saved addresses give next and previous something to step between; check expects
        // Paris first and Tokyo after next.
        ApplicationModules.getInstance().addAddress(app, address("Paris, France", 48.8566, 2.3522));
        ApplicationModules.getInstance().addAddress(app, address("Tokyo, Japan", 35.6762, 139.6503));
        check(WidgetProviderTrans.class, R.layout.view_widget_trans);
        check(WidgetProvider.class, R.layout.view_widget);
    }

    /**
     * Next/previous wrap around the saved addresses, the redraw they cause keeps the stored
     * position, and a new widget starts at position 1 until the current location is known.
     */
    @Test
    public void addressSelectionWrapsAndSurvivesRedraws() {
        explicitBroadcastsOnly();
        for (String name : new String[]{"A", "B", "C"}) {
            ApplicationModules.getInstance().addAddress(app, address(name, 10, name.charAt(0)));
        }
        int id = widgets.createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        WidgetAddressSelector selector = new WidgetAddressSelector();
        // Step 0 only reads the start position 1. Steps 1 and 2 go back, 1 to 0 and then 0 to 2,
        // wrapping to the last of three. Steps 3 and 4 go forward, 2 to 0 (wrapping) and then 0 to
        // 1.
        int[] expected = {1, 0, 2, 0, 1};
        for (int step = 0; step < expected.length; step++) {
            if (step == 1 || step == 2) {
                selector.selectPreviousAddress(app, id);
            } else if (step > 2) {
                selector.selectNextAddress(app, id);
            }
            ShadowLooper.idleMainLooper(); // the widgets redraw
            assertEquals(expected[step], WidgetStateStore.getWidgetAddressPosition(app, id));
        }
        // The stored id is latitude and longitude joined by a comma; 66.0 is the char 'B' passed
        // as the longitude.
        assertEquals("10.0,66.0", WidgetStateStore.getWidgetAddressId(app, id));

        // With the list shrunk below the stored position, next wraps to the first address.
        ApplicationModules.getInstance().removeAddress(app, "C");
        ApplicationModules.getInstance().removeAddress(app, "B");
        // Only A is left, so stored position 1 is past the end of the list, and next must give 0.
        selector.selectNextAddress(app, id);
        assertEquals(0, WidgetStateStore.getWidgetAddressPosition(app, id));
    }

    /** A cached forecast too old to hold the present hour is reloaded by the widget's service. */
    @Test
    public void staleForecastWithoutThePresentHourIsRefreshed() {
        explicitBroadcastsOnly();
        ApplicationModules.getInstance().addAddress(app, address("Old", 10, 65));
        // The only current and hourly time lies long in the past, and an update time of 1 marks
        // the cached entry as old as well.
        WeatherEntity old = WeatherUtils.parseWeatherEntity("{\"timezone\":\"UTC\",\"offset\":\"0\","
                + "\"currently\":{\"time\":1000000000},\"hourly\":{\"data\":[{\"time\":1000000000}]}}");
        old.setUpdatedTime(1);
        // Saved under the same "lat,lng" key that the address at latitude 10, longitude 65 maps
        // to.
        ApplicationModules.getInstance().saveWeatherData(app, "10.0,65.0", old);
        widgets.createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        Intent started;
        // Drains started services until one carries WIDGET_REFRESH; if none does, the loop ends on
        // null and the assertion fails.
        while ((started = shadowOf(app).getNextStartedService()) != null && !started.hasExtra("WIDGET_REFRESH")) { }
        assertNotNull(started);
    }

    /** An IP lookup answer that does not parse names no place, and starts no lookup again. */
    @Test
    public void unreadableIpLookupStartsNoNewLookup() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both services get the same unparseable answer; an empty started-service queue afterwards
        // shows that neither started another lookup.
        Robolectric.buildService(WidgetTransService.class).create().get().onResult(RequestType.CURRENT_LOCATION_IP, "<html>", null);
        Robolectric.buildService(WidgetService.class).create().get().onResult(RequestType.CURRENT_LOCATION_IP, "<html>", null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Runs one provider through its first load, next, previous, refresh and a tap on the body, and
     * expects a temperature of whole digits each time it draws.
     */
    private void check(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
        int id = widgets.createWidget(provider, layout);
        // Nothing cached: the widget starts its service, which fetches through the stand-in.
        runStartedServices();
        assertTrue(ProxyStandIn.idleUntil(() -> cached(48.8566, 2.3522), 15000));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the service redraws a second later
        assertEquals("Paris, France", text(id, R.id.tv_address_widget));
        // The temperature must be an optional minus sign followed by digits only.
        assertTrue(text(id, R.id.tv_temperature_widget).matches("-?\\d+"));

        click(id, R.id.iv_next_widget);
        runStartedServices();
        assertTrue(ProxyStandIn.idleUntil(() -> cached(35.6762, 139.6503), 15000));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Tokyo, Japan", text(id, R.id.tv_address_widget));
        // No services run after this click, so Paris must be drawn again from the forecast cached
        // earlier.
        click(id, R.id.iv_previous_widget);
        assertEquals("Paris, France", text(id, R.id.tv_address_widget));
        assertTrue(text(id, R.id.tv_temperature_widget).matches("-?\\d+"));

        // Refresh: the spinner shows while the service reloads, then the widget is redrawn.
        click(id, R.id.iv_refresh_widget);
        // Checked before the services run, while the reload has only been requested.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        runStartedServices();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());

        click(id, R.id.ll_widget);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Robolectric hands an explicit broadcast (the providers' APPWIDGET_UPDATE) also to every other
     * receiver whose filter has the action; Android gives it to the named provider only.
     */
    private void explicitBroadcastsOnly() {
        // Each provider receiver is registered again with a filter whose only action is its own
        // class name, so it no longer matches APPWIDGET_UPDATE by action.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (receiver instanceof AppWidgetProvider) {
                app.unregisterReceiver(receiver);
                app.registerReceiver(receiver, new IntentFilter(receiver.getClass().getName()), Context.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    private void click(int id, int viewId) {
        widgets.getViewFor(id).findViewById(viewId).performClick();
        // Idling the main looper lets the click's work and the resulting redraw finish before the
        // caller reads the views.
        ShadowLooper.idleMainLooper();
    }

    /** Delivers the services' start commands as Android would, one instance per service class. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // Loops until the queue is empty, so services started while earlier commands were handled
        // are run too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create());
            }
            // Every command is sent with flags 0 and start id 1.
            services.get(name).withIntent(intent).startCommand(0, 1);
        }
    }

    private boolean cached(double lat, double lng) {
        return ApplicationModules.getInstance().getWeatherData(app, lat, lng) != null;
    }

    private String text(int id, int viewId) {
        return String.valueOf(((TextView) widgets.getViewFor(id).findViewById(viewId)).getText());
    }

    private static Address address(String name, double lat, double lng) {
        // Builds an Address with only a name and coordinates, enough for the address list and the
        // forecast cache key.
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }
}

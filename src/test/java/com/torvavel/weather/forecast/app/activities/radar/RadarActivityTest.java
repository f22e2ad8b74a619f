/*
 * Drives one flow through MainActivity and RadarActivity under Robolectric, with ProxyStandIn
 * started so that network calls get answers. Preferences seed a remembered detected address,
 * Paris, and a saved one, Tokyo. The test then shows page 1, taps its radar button and follows the
 * recorded intent into a RadarActivity built from it. It checks the address label and the
 * WebView's last loaded URL after next and previous taps, a temperature toggle and a menu type
 * pick. Finally it hands the radar's result back to MainActivity. Every step reuses one
 * RadarActivity and one label, so each assertion depends on the address the step before left
 * shown.
 */
package com.torvavel.weather.forecast.app.activities.radar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvavel.weather.forecast.app.MainActivity;
import com.torvavel.weather.forecast.app.ProxyStandIn;
import com.torvavel.weather.forecast.app.database.ApplicationModules;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.models.location.Geometry;
import com.torvavel.weather.forecast.app.models.location.Location;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.tntstudio.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radar opened from the detected current location's page (a saved address on the next
 * page), next/previous, a type change from the menu, a °F switch in the drawer, and back with the
 * shown address.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {

    @Test
    public void showsMapOfChosenAddressStepsReloadsAndReturnsIt() throws Exception {
        // Started before any activity is built, so the loads fired during setup have something to
        // answer them.
        ProxyStandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        // The remember flag, the current-location flag and the object under KEY_OBJECT_ADDRESS
        // together make a detected address part of the page list; the ADDRESS_ID check below shows
        // it is Paris.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        PreferenceHelper.saveObjectSPR(address("Paris, France", 48.8566, 2.3522), "KEY_OBJECT_ADDRESS", context);
        ApplicationModules.getInstance().addAddress(context, address("Tokyo, Japan", 35.6762, 139.6503));

        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        ViewPager pager = main.findViewById(R.id.view_pager_main);
        // Smooth scrolling is off, so page 1 becomes current at once rather than after an
        // animation.
        pager.setCurrentItem(1, false);
        // The condition is never true, so this only waits out the 100 ms limit and lets the work
        // queued by the page switch run.
        ProxyStandIn.idleUntil(() -> false, 100);
        Fragment currentPage = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        currentPage.getView().findViewById(R.id.btn_radar_address).performClick();
        Intent intent;
        // MainActivity may have started other activities first. The loop drains the recorded
        // intents until it reaches the RadarActivity one; if none is left, intent is null and the
        // loop throws.
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (!RadarActivity.class.getName().equals(intent.getComponent().getClassName()));
        // The extra is a key built from the coordinates, not the display name.
        assertEquals(WeatherUtils.buildLocationKey(48.8566, 2.3522), intent.getStringExtra("ADDRESS_ID"));
        // Built from the captured intent, so the radar receives the same ADDRESS_ID.
        ActivityController<RadarActivity> controller = Robolectric.buildActivity(RadarActivity.class, intent).setup();
        RadarActivity activity = controller.get();
        TextView address = activity.findViewById(R.id.tv_address_radar);
        assertEquals("Paris, France", address.getText().toString());
        // The map URL carries the coordinates, the default temp overlay and the percent-encoded °C
        // unit.
        assertMap(activity, "lat=48.8566&lon=2.3522", "overlay=temp", "metricTemp=%C2%B0C");

        // Next wraps around: Paris, then Tokyo, then back to Paris; previous then returns to
        // Tokyo.
        activity.findViewById(R.id.iv_next_radar).performClick();
        assertEquals("Tokyo, Japan", address.getText().toString());
        assertMap(activity, "lat=35.6762&lon=139.6503", "overlay=temp");
        activity.findViewById(R.id.iv_next_radar).performClick();
        assertEquals("Paris, France", address.getText().toString());
        activity.findViewById(R.id.iv_previous_radar).performClick();
        assertEquals("Tokyo, Japan", address.getText().toString());
        assertMap(activity, "lat=35.6762&lon=139.6503");

        // Comparing the URL before and after proves the toggle caused a new load, not just a URL
        // that already held °F.
        String before = lastUrl(activity);
        activity.findViewById(R.id.tgTemperature).performClick();
        assertNotEquals(before, lastUrl(activity));
        assertMap(activity, "lat=35.6762", "overlay=temp", "metricTemp=%C2%B0F");

        activity.findViewById(R.id.btn_drop_menu_radar).performClick();
        RecyclerView menu = activity.findViewById(R.id.rv_drop_menu);
        // A RecyclerView creates no child rows until it is measured and laid out, so the menu is
        // sized by hand before its rows are searched.
        menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 480, 800);
        View wind = null;
        // Rows are matched by label text rather than by position; if no row matches, wind stays
        // null and the click throws.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (activity.getString(R.string.radar_type_wind).equals(((TextView) menu.getChildAt(i)
                    .findViewById(R.id.tv_type_map_radar)).getText().toString())) {
                wind = menu.getChildAt(i).findViewById(R.id.view_type_radar_item);
            }
        }
        wind.performClick();
        assertEquals("WIND", PreferenceHelper.getRadarType(context));
        assertEquals(activity.getString(R.string.radar_type_wind),
                ((TextView) activity.findViewById(R.id.tv_type_radar)).getText().toString());
        // Picking a type also closes the drop menu, leaving its container empty.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.fr_drop_menu_radar)).getChildCount());
        assertMap(activity, "lat=35.6762", "overlay=wind", "metricTemp=%C2%B0F");

        // Back finishes with RESULT_OK and returns the address now shown, Tokyo, rather than the
        // one the radar opened with.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Tokyo, Japan", shadowOf(activity).getResultIntent().getStringExtra("ADDRESS_NAME"));
        controller.pause().stop().destroy();
        // Delivers that result against the original request intent, so MainActivity switches its
        // own label to Tokyo.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertEquals("Tokyo, Japan", ((TextView) main.findViewById(R.id.tv_address_main)).getText().toString());
        mainController.pause().stop().destroy();

        // Opened with no address key, the radar shows the first address.
        controller = Robolectric.buildActivity(RadarActivity.class).setup();
        assertEquals("Paris, France", ((TextView) controller.get().findViewById(R.id.tv_address_radar)).getText().toString());
        controller.pause().stop().destroy();
    }

    /**
     * Gives the Address only a display name and coordinates, which is all these lookups read.
     */
    private static Address address(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    private static String lastUrl(RadarActivity activity) {
        WebView webView = activity.findViewById(R.id.web_view_radar);
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Each fragment must occur in the last loaded URL; the URL is used as the failure message, so
     * a miss shows the whole address that was loaded.
     */
    private static void assertMap(RadarActivity activity, String... parts) {
        String url = lastUrl(activity);
        for (String part : parts) {
            assertTrue(url, url.contains(part));
        }
    }
}

/*
 * Two Robolectric tests of settings. The first sets the default Locale to Germany and then to the
 * US to check the first-start settings defaults. It saves the US choices with a 12-hour clock and
 * returns the result to MainActivity. It then checks that the drawer's °F/°C toggle rewrites the
 * preference and the units on the weather page, the hourly list and the radar legend at once. The
 * Locale is restored in finally. The second registers a share target and checks that the rate,
 * more-apps, remove-ads and share entries each start the expected Intent.
 */
package com.torvavel.weather.forecast.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.torvavel.weather.forecast.app.MainActivity;
import com.torvavel.weather.forecast.app.ProxyStandIn;
import com.torvavel.weather.forecast.app.activities.radar.RadarActivity;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.fragments.WeatherFragment;
import com.torvavel.weather.forecast.app.models.Settings;
import com.tntstudio.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First-start settings, the drawer's unit toggle reaching open screens, store links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void firstStartSettingsThenDrawerFahrenheitRerendersOpenScreens() throws Exception {
        ProxyStandIn.start();
        // The JVM-wide default Locale is changed below and restored in finally, so other tests do
        // not run under the US locale.
        Locale saved = Locale.getDefault();
        ActivityController<MainActivity> mainController;
        ActivityController<RadarActivity> radarController;
        try {
            Locale.setDefault(Locale.GERMANY);
            mainController = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = mainController.get();
            // With no saved settings, the first thing the main screen starts is the settings
            // screen, as the next assert checks.
            Intent settingsIntent = shadowOf(main).getNextStartedActivity();
            assertEquals(SettingActivity.class.getName(), settingsIntent.getComponent().getClassName());

            // Germany: °C and km.
            SettingActivity de = Robolectric.buildActivity(SettingActivity.class, settingsIntent).setup().get();
            assertFalse(checked(de, R.id.sw_temperature_setting));
            assertTrue(checked(de, R.id.sw_distance_setting));

            // US: °F and miles, the clock switched to 12 h; done saves and returns to the main screen.
            Locale.setDefault(Locale.US);
            // Same Intent, new instance; only the Locale differs, and with it the defaults of the
            // two unit switches.
            SettingActivity us = Robolectric.buildActivity(SettingActivity.class, settingsIntent).setup().get();
            assertTrue(checked(us, R.id.sw_temperature_setting));
            assertFalse(checked(us, R.id.sw_distance_setting));
            // Flips the clock switch to 12-hour.
            us.findViewById(R.id.sw_time_format_setting).performClick();
            // Not the task root, as when MainActivity has started it underneath, so done returns
            // to that existing screen.
            shadowOf(us).setIsTaskRoot(false);
            us.findViewById(R.id.btn_done_setting).performClick();
            assertTrue(us.isFinishing());
            // Settings is read back through a Gson TypeToken; a null read fails the combined
            // assert below.
            Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS",
                    new TypeToken<Settings>() { }.getType(), main);
            assertTrue(settings != null && settings.isTemperatureF && !settings.isDistanceKm && settings.isTimeFormat12);
            assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", main));
            // Hands the settings result back with no data, and the looper then runs so the main
            // screen handles it at once.
            shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();

            // The choices stay once the drawer is rebuilt, and the drawer shows them.
            assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", main));
            // Each choice is also kept under its own string key, as "true" or "false".
            assertEquals("false", PreferenceHelper.getStringKey("KEY_KM_DISTANCE", main));
            assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", main));
            assertTrue(checked(main, R.id.tgTemperature));

            // The first page loads in °F; open the hourly details and the radar.
            assertTrue(ProxyStandIn.idleUntil(() -> pageUnits(main).contains("F"), 15000));
            WeatherFragment page = pages(main).get(0);
            TextView temperature = (TextView) page.getView().findViewById(R.id.tvTemperature);
            // The temperature view holds a bare whole number, so it parses as a long; a value of
            // 77 is kept for the °C check below.
            long fahrenheit = Long.parseLong(temperature.getText().toString());
            page.getView().findViewById(R.id.llMoreHour).performClick();
            // The result is ignored; if the hourly fragment never appears, the next line fails.
            ProxyStandIn.idleUntil(() -> main.hourListFragment != null && main.hourListFragment.getView() != null, 5000);
            ListView hours = (ListView) main.hourListFragment.getView().findViewById(R.id.lvHour);
            assertEquals("F", hourUnit(hours));
            // Built with no Intent, while the main screen is still alive, so the toggle below has
            // to reach a second open screen.
            radarController = Robolectric.buildActivity(RadarActivity.class).setup();
            TextView legend = (TextView) radarController.get().findViewById(R.id.tv_type_temperate_radar);
            assertEquals("° F", legend.getText().toString());

            // °C in the drawer: saved, and every open screen redraws at once.
            main.findViewById(R.id.tgTemperature).performClick();
            // Read right after the click with no looper run, so the toggle must store the
            // preference synchronously.
            assertEquals("false", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", main));
            // pageUnits joins the units of every loaded page, so this requires every page to show
            // C and none F.
            assertTrue(pageUnits(main).contains("C") && !pageUnits(main).contains("F"));
            // The same view, redrawn: 77 °F gives (77 − 32) / 1.8 = 25 °C; the 1.5 tolerance
            // covers rounding in both shown whole numbers.
            assertEquals((fahrenheit - 32) / 1.8, Long.parseLong(temperature.getText().toString()), 1.5);
            assertEquals("C", hourUnit(hours));
            // Looked up again by id from the same radar instance, which is not resumed in between,
            // so its legend must update while it sits in the background.
            legend = (TextView) radarController.get().findViewById(R.id.tv_type_temperate_radar);
            assertEquals("° C", legend.getText().toString());
        } finally {
            Locale.setDefault(saved);
        }
        radarController.pause().stop().destroy();
        mainController.pause().stop().destroy();
    }

    @Test
    public void drawerShareRateMoreAppsRemoveAdsStartTheirIntents() {
        // A share target registered for ACTION_SEND with text/plain, so the share entry finds one
        // installed package to address.
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = "com.facebook.katana";
        share.activityInfo.name = "com.facebook.katana.ShareActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), share);
        // Default Settings are saved first, so the start does not depend on the first-start
        // settings flow.
        PreferenceHelper.saveObjectSPR(new Settings(), "KEY_SETTINGS", RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Empties the started-activity queue, so each getNextStartedActivity below returns only
        // the Intent of the click just made.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // Drops whatever the start opened.
        }

        main.findViewById(R.id.llRate).performClick();
        // Rate, more apps and remove ads each start an ACTION_VIEW Intent with a market URI.
        assertView(shadowOf(main).getNextStartedActivity(), "market://details?id=com.dailyforecast.weather");
        main.findViewById(R.id.llMoreApp).performClick();
        assertView(shadowOf(main).getNextStartedActivity(), "market://developer?id=Sample+Apps+Studio");
        main.findViewById(R.id.llRemoveAds).performClick();
        assertView(shadowOf(main).getNextStartedActivity(), "market://details?id=com.dailyforecastpro.weather");
        main.findViewById(R.id.llShare).performClick();
        // Share starts a chooser; the SEND Intent it wraps is in EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, target.getAction());
        // The inner Intent is pinned to the package registered above.
        assertEquals("com.facebook.katana", target.getPackage());
        // The shared text carries the app's store id.
        assertTrue(target.getStringExtra(Intent.EXTRA_TEXT).contains("com.dailyforecast.weather"));
        controller.pause().stop().destroy();
    }

    private static void assertView(Intent intent, String uri) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Uri equality compares the string forms, so the whole URI must match, query included.
        assertEquals(Uri.parse(uri), intent.getData());
    }

    private static boolean checked(Activity activity, int id) {
        // The view for the id must be a CompoundButton, such as a switch or toggle, or the cast
        // fails.
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private static String hourUnit(ListView list) {
        // Builds row 0 from the adapter and reads its unit label; the list needs at least one row.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvTypeTemperature))
                .getText().toString();
    }

    /** The pager's pages whose weather is shown. */
    private static List<WeatherFragment> pages(MainActivity main) {
        // Keeps only weather fragments that have a view and a non-empty temperature, which skips
        // pages not yet loaded.
        List<WeatherFragment> pages = new ArrayList<>();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WeatherFragment && fragment.getView() != null
                    && ((TextView) fragment.getView().findViewById(R.id.tvTemperature)).length() > 0) {
                pages.add((WeatherFragment) fragment);
            }
        }
        return pages;
    }

    private static String pageUnits(MainActivity main) {
        // Joins the unit labels of all loaded pages, so two pages in °F give "FF".
        StringBuilder units = new StringBuilder();
        for (WeatherFragment page : pages(main)) {
            units.append(((TextView) page.getView().findViewById(R.id.tvTypeTemperature)).getText());
        }
        return units.toString();
    }
}

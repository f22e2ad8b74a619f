/*
 * Follows the lock screen feature in one test. MainActivity's drawer toggle starts
 * ServiceLockScreen, which adds a ViewPager overlay to the window manager. The test drives that
 * overlay through unlocking, a screen-on restart and its settings dialog, then turns the feature
 * off and back on from preferences. Robolectric only records started services, so each service is
 * built by hand from the intent the app recorded. The default time zone is changed twice to fix
 * time-dependent output, and restored before the alarms are read.
 */
package com.torvavel.weather.forecast.app.service;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torvavel.weather.forecast.app.MainActivity;
import com.torvavel.weather.forecast.app.ProxyStandIn;
import com.torvavel.weather.forecast.app.database.ApplicationModules;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.models.Settings;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.models.location.Geometry;
import com.torvavel.weather.forecast.app.models.location.Location;
import com.torvavel.weather.forecast.app.models.weather.WeatherEntity;
import com.torvavel.weather.forecast.app.util.DateFormatHelper;
import com.tntstudio.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    @Test
    public void drawerToggleStartsLockScreenShownOnScreenOnAndRemovedBySlide() throws Exception {
        ProxyStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        Address paris = new Address("Paris, France", false);
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        ApplicationModules.getInstance().addAddress(app, paris);
        // Default settings, the current-location flag and a saved Paris address give the page a
        // place to load before MainActivity starts.
        PreferenceHelper.saveObjectSPR(new Settings(), "KEY_SETTINGS", app);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        // Allows the service to draw its overlay window.
        ShadowSettings.setCanDrawOverlays(true);

        // The page loads and caches the weather the lock screen shows.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Waits until the page has cached the Paris forecast that the overlay reads later.
        assertTrue(ProxyStandIn.idleUntil(() ->
                ApplicationModules.getInstance().getWeatherData(app, 48.8566, 2.3522) != null, 15000));

        activity.findViewById(R.id.tg_lock_screen).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceLockScreen.class.getName(), started.getComponent().getClassName());
        // The toggle saves the feature as on before the service runs.
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));

        ServiceController<ServiceLockScreen> service =
                Robolectric.buildService(ServiceLockScreen.class, started).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        View overlay = overlay(windows);
        assertNotNull(overlay);

        // A full slide of the unlock bar removes the overlay.
        slide(overlay.findViewById(R.id.iv_unlock));
        assertNull(overlay(windows));

        // Screen on: ReceiverLockScreen (registered by the service) restarts the service.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Runs the broadcast delivery, so the receiver's stop and restart of the service are
        // recorded.
        ShadowLooper.idleMainLooper();
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(ServiceLockScreen.class.getName(), restarted.getComponent().getClassName());
        // The first instance is destroyed before a fresh one is built from the restart intent.
        service.destroy();
        TimeZone savedZone = TimeZone.getDefault();
        // GMT-05:00 is not Paris's offset, so a sunrise formatted in device time would fail the
        // check below.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        service = Robolectric.buildService(ServiceLockScreen.class, restarted).create().startCommand(0, 1);
        overlay = overlay(windows);
        assertEquals("Paris, France", text(overlay, R.id.tv_address_lock));
        assertTrue(text(overlay, R.id.tv_time_hour_lock).matches("\\d\\d:\\d\\d"));
        assertTrue(text(overlay, R.id.tv_temperature_lock).matches("-?\\d+"));
        assertTrue(text(overlay, R.id.tv_summary_lock).length() > 0);
        // Sunrise in the place's time (the forecast's offset), not the device's.
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(app, 48.8566, 2.3522);
        // The offset in hours becomes milliseconds: for example 1 hour gives 1 × 3600000 = 3600000
        // ms, applied to sunrise seconds × 1000.
        assertEquals(DateFormatHelper.formatTimeWithPattern(weather.getDaily().getData().get(0).getSunriseTime() * 1000L,
                (int) (Float.parseFloat(weather.getOffset()) * 3600000), "HH:mm"), text(overlay, R.id.tvSunriseLock));

        // The lock screen's daily toggle at 20:00 local time: each first alarm is tomorrow, none in the past.
        long now = System.currentTimeMillis();
        // Builds a zone in which the local time now is 20:00. The offset is 20 h minus the current
        // UTC time of day, taken modulo one day. At 15:00 UTC this gives (72000000 − 54000000) %
        // 86400000 = 18000000 ms, a +5 h zone. At 22:00 UTC the remainder is −7200000, a −2 h
        // zone; Java's % keeps that sign, and the result is still 20:00 local.
        TimeZone.setDefault(new SimpleTimeZone((int) ((20 * 3600000L - now % 86400000L) % 86400000L), "T"));
        overlay.findViewById(R.id.iv_setting_lock).performClick();
        // The toggle is tapped while the local clock reads 20:00, so an alarm for that hour has to
        // be placed tomorrow; the zone is restored right after the tap.
        ShadowDialog.getLatestDialog().findViewById(R.id.tg_notifi_screen_menu).performClick();
        TimeZone.setDefault(savedZone);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(3, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // A trigger at or before now would be an alarm set for an hour that has already passed
            // today.
            assertTrue(alarm.triggerAtTime > now);
        }
        // The dialog's Done sends the unlock broadcast; the drawer's toggle still takes the next tap.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDoneLock).performClick();
        ShadowLooper.idleMainLooper();

        // Turning the toggle off and confirming stops the service.
        activity.findViewById(R.id.tg_lock_screen).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog stops the service and clears the preference.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        service.destroy();
        // Once the service is destroyed, its overlay no longer appears among the window views.
        assertNull(overlay(windows));

        // Turned on elsewhere: on resume the drawer shows it, without acting as if tapped.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        // Empties the started-service queue, so the final check sees only what resume starts.
        while (shadowOf(app).getNextStartedService() != null) { }
        controller.pause().resume();
        // The checked state comes from the saved preference, and the empty queue shows that the
        // toggle's listener did not fire.
        assertTrue(((CompoundButton) activity.findViewById(R.id.tg_lock_screen)).isChecked());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Returns the first ViewPager among the window manager's views, or null when no overlay is
     * attached.
     */
    private static View overlay(ShadowWindowManagerImpl windows) {
        for (View view : windows.getViews()) {
            if (view instanceof ViewPager) {
                return view;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** Lays the overlay out and drags the unlock bar's thumb from its start to its end. */
    private static void slide(View bar) {
        // The views have no size until measured and laid out, and the slide coordinates below
        // depend on the bar's width.
        View root = bar.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(854, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 854);
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // The drag starts at the left padding, where the thumb rests, at half the bar's height.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        // Moves in quarter-width steps up to the full width; for a 400 px bar, x takes the values
        // 0, 100, 200, 300 and 400.
        for (int x = 0; x <= bar.getWidth(); x += bar.getWidth() / 4) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Releasing at the far end completes the slide.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
    }
}

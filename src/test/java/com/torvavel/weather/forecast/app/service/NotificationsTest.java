/*
 * Drives MainActivity's drawer toggles under Robolectric and checks what they schedule and post.
 * The test waits until the current-location preference is set and reads the stored Address. It
 * clicks the daily alarm toggle and inspects the three scheduled alarms. It runs AlarmService for
 * the 6 o'clock intent with the default zone shifted so local time reads 06:00:30, and expects
 * notification 1100. It then switches to Fahrenheit, turns on the ongoing toggle, runs the started
 * NotificationService and expects 1122. Last, it turns both toggles off and checks that with
 * posting ignored the toggle only shows a toast.
 */
package com.torvavel.weather.forecast.app.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.torvavel.weather.forecast.app.MainActivity;
import com.torvavel.weather.forecast.app.ProxyStandIn;
import com.torvavel.weather.forecast.app.database.ApplicationModules;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.models.weather.WeatherEntity;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.tntstudio.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's daily alarm and ongoing notification toggles. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both shadows wrap the application's own system services, so alarms and notifications created
     * by the activity and the services show up here.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void alarmAndOngoingTogglesScheduleServicesThatPostTheWeather() throws Exception {
        ProxyStandIn.start();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The Address read next is only there once the activity has saved the current location, so
        // the test waits for that flag first.
        assertTrue(ProxyStandIn.idleUntil(() -> PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", app), 15000));
        Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                new TypeToken<Address>() { }.getType(), app);

        // Daily: three alarms at 6, 12 and 18 h, each telling AlarmService its hour.
        main.findViewById(R.id.tg_alarm).performClick();
        // Hours are sorted before the check, so the order in which the alarms were scheduled does
        // not matter; -1 would mark an intent without the extra.
        List<Integer> hours = new ArrayList<>();
        Intent sixOClock = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            hours.add(intent.getIntExtra("HOUR_OF_DAY", -1));
            // Keeps the 6 o'clock intent so it can be delivered by hand below.
            if (intent.getIntExtra("HOUR_OF_DAY", -1) == 6) {
                sixOClock = intent;
            }
        }
        java.util.Collections.sort(hours);
        assertEquals(java.util.Arrays.asList(6, 12, 18), hours);

        // Delivered at 06:00:30 local time (the service reads the wall clock in the default zone).
        TimeZone savedZone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // The offset is (6 h + 30 s − now mod one day) mod one day, so UTC time plus the offset
        // reads 06:00:30. For example, at 10:00:00 UTC, 21,630,000 − 36,000,000 gives −14,370,000
        // ms (Java's % keeps the sign). 10:00:00 minus 3:59:30 is 06:00:30, and the magnitude
        // stays below a day, so the int cast is exact.
        TimeZone.setDefault(new SimpleTimeZone((int) ((6 * 3600000L + 30000L - now % 86400000L) % 86400000L), "T"));
        try {
            // onHandleIntent is called directly so the work runs on this thread while the shifted
            // zone is in effect; the finally block restores the zone even if it throws.
            Robolectric.buildIntentService(AlarmService.class, sixOClock).create().get().onHandleIntent(sixOClock);
        } finally {
            TimeZone.setDefault(savedZone);
        }
        // Compared by prefix because temperature() stops at the opening parenthesis of whatever
        // the notification adds after it.
        assertTrue(ProxyStandIn.idleUntil(() -> notifications.getNotification(1100) != null
                && text(notifications.getNotification(1100), Notification.EXTRA_TEXT).startsWith(temperature(address, false)), 15000));
        assertEquals(address.getFormatted_address(), text(notifications.getNotification(1100), Notification.EXTRA_TITLE));

        // Ongoing, in °F: every 30 minutes, started now, posts 1122 with its custom layout.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        // The Fahrenheit preference is saved before this click, so the expected text below uses
        // °F.
        main.findViewById(R.id.tg_notifi_ongoing).performClick();
        ShadowAlarmManager.ScheduledAlarm ongoing = null;
        // The last alarm whose saved intent targets NotificationService is kept; if none does,
        // ongoing stays null and the interval check throws.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(NotificationService.class.getName())) {
                ongoing = alarm;
            }
        }
        assertEquals(30 * 60000L, ongoing.interval);
        // Besides the 30-minute alarm, the toggle starts the service at once, and that start
        // intent is what gets handled next.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationService.class, started).create().get().onHandleIntent(started);
        assertTrue(ProxyStandIn.idleUntil(() -> notifications.getNotification(1122) != null
                && layoutText(notifications.getNotification(1122), R.id.tv_temperature_second).startsWith(temperature(address, true)), 15000));
        Notification ongoingNotification = notifications.getNotification(1122);
        assertEquals(R.layout.custom_layout_notification, ongoingNotification.contentView.getLayoutId());
        assertEquals(address.getFormatted_address(), layoutText(ongoingNotification, R.id.tv_address_second));

        // Both off: no alarms left, the ongoing notification is gone.
        main.findViewById(R.id.tg_alarm).performClick();
        // A second click on each toggle turns it off, and both must cancel their alarms for the
        // list to be empty.
        main.findViewById(R.id.tg_notifi_ongoing).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(notifications.getNotification(1122));

        // Without the notification permission the toggle only tells the user.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_POST_NOTIFICATION, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        // The alarm toggle is off from the step above, so this click tries to turn it on again and
        // must stop at the toast.
        main.findViewById(R.id.tg_alarm).performClick();
        assertEquals(app.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        controller.pause().stop().destroy();
    }

    /** The stored forecast's current temperature as the notification should show it. */
    private String temperature(Address address, boolean fahrenheit) {
        // Looks up the forecast cached for the address's coordinates. The stored temperature is
        // used as Fahrenheit, so 68.4 gives "68°F (" or, converted to 20.2, "20°C (".
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(app,
                address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
        // A notification text can never start with this string, so a missing forecast makes the
        // waiting assertion fail rather than throw here.
        if (weather == null) {
            return "no forecast stored";
        }
        double f = weather.getCurrently().getTemperature();
        return fahrenheit ? Math.round(f) + "\u00b0F (" : Math.round(WeatherUtils.convertFahrenheitToCelsius(f)) + "\u00b0C (";
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private String layoutText(Notification notification, int id) {
        // Applies the RemoteViews to a new FrameLayout parent so a TextView in the inflated layout
        // can be read.
        return ((TextView) notification.contentView.apply(app, new FrameLayout(app)).findViewById(id)).getText().toString();
    }
}

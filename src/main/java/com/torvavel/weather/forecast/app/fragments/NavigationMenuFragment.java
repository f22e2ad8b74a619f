/*
 * Drives the drawer menu: its rows either send a chosen screen to an OnNavigationMenuListener or
 * open store pages, and its switches control temperature, distance and time units, the lock
 * screen, daily alarms and an ongoing notification. onCreate makes the NotificationChecker that
 * setupViews, called from onCreateView, relies on. setupViews sets each switch from stored values
 * before it attaches the change listeners, so that first fill triggers none of them. The listeners
 * save preferences, apply the WeatherConstants settings, and start or cancel the
 * NotificationService alarm, AlarmService daily alarms and ServiceLockScreen. The unlock broadcast
 * receiver and onResume keep the switches in step with changes made elsewhere, and the
 * overlay-permission answer arrives through onActivityResult.
 */
package com.torvavel.weather.forecast.app.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.models.Settings;
import com.torvavel.weather.forecast.app.service.AlarmService;
import com.torvavel.weather.forecast.app.service.NotificationService;
import com.torvavel.weather.forecast.app.service.ServiceLockScreen;
import com.torvavel.weather.forecast.app.util.AppStoreHelper;
import com.torvavel.weather.forecast.app.util.CountryNames;
import com.torvavel.weather.forecast.app.util.NotificationChecker;
import com.torvavel.weather.forecast.app.util.PermissionHelper;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.torvavel.weather.forecast.app.weather.WeatherConstants;
import com.torvavel.weather.forecast.app.widgets.WidgetProvider;
import com.torvavel.weather.forecast.app.widgets.WidgetProviderTrans;
import com.google.gson.reflect.TypeToken;
import com.tntstudio.weather.R;
import com.utility.UtilsLib;

import java.util.Calendar;

/**
 * Acts as its own click listener, so one switch in onClick serves every menu row.
 */
public class NavigationMenuFragment extends BaseWeatherFragment implements View.OnClickListener {
    /**
     * The drawer this menu lives in; set by MainActivity.
     */
    public static DrawerLayout drawerLayout;
    private View rootView;
    private OnNavigationMenuListener listener;
    /**
     * Kept as fields because the receiver, onResume, the turn-off dialog and other switches'
     * listeners all read or set them after setupViews.
     */
    private ToggleButton lockScreenToggle;
    private ToggleButton alarmToggle;
    private ToggleButton ongoingToggle;
    /**
     * Asked before the alarm and ongoing switches act; when notifications are not allowed, those
     * listeners only show a toast.
     */
    private NotificationChecker notificationHelper;
    /**
     * Set just before a programmatic lock-screen setChecked and cleared right after it, so the
     * lock-screen listener skips that change (a setChecked to the state already shown fires no
     * event) and no later one. The other toggles never read it.
     */
    private boolean suppressToggleEvents = false;

    /**
     * A setChecked made by code, which the lock-screen listener does not take as a user action.
     */
    private void setLockScreenToggleQuietly(boolean checked) {
        suppressToggleEvents = true;
        lockScreenToggle.setChecked(checked);
        suppressToggleEvents = false;
    }

    public void setOnNavigationMenuListener(OnNavigationMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Registered in onCreateView for ServiceLockScreen.ACTION_UNLOCK and unregistered in
     * onDestroy. On each broadcast it copies the stored lock-screen and daily-notification values
     * onto the switches.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setLockScreenToggleQuietly(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
            // This call is not quiet: if the stored value differs from the shown one, the alarm
            // listener runs and schedules or cancels the daily alarms again.
            alarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        }
    };

    /**
     * The argument bundle is empty, and nothing in this fragment reads it.
     */
    public static NavigationMenuFragment newInstance() {
        Bundle args = new Bundle();
        NavigationMenuFragment fragment = new NavigationMenuFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onCreate runs before onCreateView, where setupViews and the
        // listeners use it.
        notificationHelper = new NotificationChecker(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        setupViews();

        // A registration failure is swallowed; the switches are then brought up to date only in
        // onResume.
        try {
            getActivity().registerReceiver(unlockReceiver, new IntentFilter(ServiceLockScreen.ACTION_UNLOCK));
        } catch (Exception ex) {
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the switches on every resume so they match changes made elsewhere, for example
        // by the lock-screen service; the lock-screen change is not handled as a user action.
        alarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        // Unlike the lock-screen call below, these two setChecked calls run their listeners when
        // the stored value differs from what is shown, which reschedules or cancels alarms and
        // writes the preference again.
        ongoingToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        setLockScreenToggleQuietly(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));

    }

    public void setupViews() {
        TextView tvVersion = (TextView) rootView.findViewById(R.id.tv_version);

        // If the package lookup throws, the version text keeps its value from the layout.
        try {
            PackageInfo pInfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);

            tvVersion.setText(getResources().getString(R.string.app_version) + " "
                    + pInfo.versionName);


        } catch (Exception ex) {
        }

        LinearLayout llNavigation = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
        LinearLayout llShare = (LinearLayout) rootView.findViewById(R.id.llShare);
        LinearLayout llRate = (LinearLayout) rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = (LinearLayout) rootView.findViewById(R.id.llLocation);
        LinearLayout llRemoveAds = (LinearLayout) rootView.findViewById(R.id.llRemoveAds);
        LinearLayout llWeatherRadar = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);
        ToggleButton tgTemperature = (ToggleButton) rootView.findViewById(R.id.tgTemperature);
        ToggleButton tgDistance = (ToggleButton) rootView.findViewById(R.id.tgDistance);
        ToggleButton tgTimeFormat = (ToggleButton) rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        alarmToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);

        llLocation.setOnClickListener(this);
        // llNavigation is given this listener but has no case in onClick, so a tap on it does
        // nothing.
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llRemoveAds.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);
        // The radar row is hidden right after it gets its listener, so its onClick case can run
        // only if the row is made visible again.
        llWeatherRadar.setVisibility(View.GONE);

        // The stored Settings object supplies the switch states only when rememberSettings is
        // false; if nothing is stored, a default Settings is used instead.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS",
                new TypeToken<Settings>() {
                }.getType(), getActivity());
        if (settings == null) {
            settings = new Settings();
        }
        final boolean rememberSettings;

        // Boolean.parseBoolean returns true only for the text "true" in any letter case, so a
        // missing or null key means false. The value is final and captured by every listener
        // below, so it is fixed for this view's life.
        rememberSettings = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));

        // When notifications are not allowed, the alarm switch cannot be toggled by tapping. The
        // ongoing switch state set here is then overwritten by whichever branch below runs.
        if (notificationHelper.isNotificationAllowed()) {
            alarmToggle.setClickable(true);
            ongoingToggle.setChecked(true);
        } else {
            alarmToggle.setClickable(false);
            ongoingToggle.setChecked(false);
        }

        // All these setChecked calls run before any listener is attached, so they change only what
        // the switches show.
        if (rememberSettings) {
            tgTimeFormat.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            tgTemperature.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            tgDistance.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity())));
            alarmToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", getActivity()));
            ongoingToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));

        } else {
            tgTimeFormat.setChecked(settings.isTimeFormat12);
            tgTemperature.setChecked(settings.isTemperatureF);
            tgDistance.setChecked(settings.isDistanceKm);
            alarmToggle.setChecked(settings.isDailyNotification);
            ongoingToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }

        // Acts only when rememberSettings is true; otherwise the switch moves but nothing is saved
        // or applied. It stores "true" or "false" as a string, cancels and reschedules the
        // ongoing-notification alarm and service when that switch is on, and then applies
        // WeatherConstants.TemperatureSetting.
        tgTemperature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                if (rememberSettings) {
                    if (isCheck) {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                    }

                    if (ongoingToggle.isChecked()) {
                        cancelNotifications();
                        scheduleNotifications();
                    }

                    WeatherConstants.TemperatureSetting.apply();
                }
            }
        });
        // Same save-then-apply pattern for distance; it does not touch notifications or widgets.
        tgDistance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                if (rememberSettings) {
                    if (isCheck) {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "false", getActivity());
                    }

                    WeatherConstants.DistanceSetting.apply();
                }
            }
        });
        // Besides saving and applying the time format, it asks both widget providers to reload.
        // When the ongoing switch is on, it calls scheduleNotifications without cancelling first
        // and relies on FLAG_CANCEL_CURRENT there to replace the earlier PendingIntent.
        tgTimeFormat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                if (rememberSettings) {
                    if (isCheck) {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                    }

                    WeatherConstants.TimeFormatSetting.apply();

                    updateWidgets();

                    if (ongoingToggle.isChecked()) {
                        scheduleNotifications();
                    }
                }
            }
        });
        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Programmatic state changes set this flag so the change is not treated as a user action
                if (suppressToggleEvents) {
                    suppressToggleEvents = false;
                    return;
                }

                // Unchecking opens the confirmation dialog instead of stopping the service at
                // once. Checking needs overlay permission: with it, the preference is saved and
                // the service started; without it, the permission request goes out and
                // onActivityResult completes the step.
                if (!isChecked) {
                    showLockScreenOffDialog();
                } else {
                    if (WeatherUtils.hasOverlayPermission(getActivity())) {
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                        enableLockScreen();
                    } else {
                        // The switch stays checked while the permission screen is open;
                        // onActivityResult unchecks it quietly if the permission is still missing.
                        WeatherUtils.requestOverlayPermission(getActivity());
                    }
                }
            }
        });

        alarmToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // When notifications are not allowed, only a toast appears; the switch keeps its
                // new position and the stored value stays as it was.
                if (notificationHelper.isNotificationAllowed()) {
                    if (checked) {
                        scheduleDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
                    } else {
                        cancelDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        ongoingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Same gate as the alarm switch, but KEY_NOTIFICATION_ONGOING is saved as a
                // boolean, whereas the alarm and unit switches store the strings "true" and
                // "false".
                if (notificationHelper.isNotificationAllowed()) {
                    if (checked) {
                        scheduleNotifications();
                        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                    } else {
                        cancelNotifications();
                        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG)
                            .show();
                }

            }
        });
    }

    /**
     * For each of the two widget providers, looks up every placed widget id and tells those
     * widgets that the collection in adapter_view_flipper changed, so their remote-views factories
     * reload their data.
     */
    private void updateWidgets() {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getActivity());

        ComponentName widgetCompName = new ComponentName(getActivity(), WidgetProvider.class);
        int[] appWidgetIds = widgetManager.getAppWidgetIds(widgetCompName);
        widgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.adapter_view_flipper);

        widgetCompName = new ComponentName(getActivity(), WidgetProviderTrans.class);
        appWidgetIds = widgetManager.getAppWidgetIds(widgetCompName);
        widgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.adapter_view_flipper);
    }

    /**
     * Callers save KEY_LOCK_SCREEN as true before calling this. It shows a toast, starts
     * ServiceLockScreen and, if the phone-state permission is missing, asks for it.
     */
    private void enableLockScreen() {
        Toast.makeText(getActivity(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        getActivity().startService(new Intent(getActivity(), ServiceLockScreen.class));

        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getActivity())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getActivity());
        }
    }

    private void showLockScreenOffDialog() {
        // The dialog cannot be dismissed without choosing. Turn off stops ServiceLockScreen and
        // saves false. Keep re-checks the switch quietly, so enableLockScreen does not run again
        // and the service and preference stay as they were.
        new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .content(R.string.txt_off_lock_screen)
                .positiveText(R.string.txt_turn_off)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction which) {
                        getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                    }
                })
                .negativeText(R.string.txt_keep)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction which) {
                        setLockScreenToggleQuietly(true);
                    }
                })
                .build()
                .show();
    }

    /**
     * Repeats NotificationService every 30 * 60000 = 1,800,000 ms, which is 30 minutes, with the
     * first trigger at the current time; RTC_WAKEUP wakes the device for it. FLAG_CANCEL_CURRENT
     * discards any earlier PendingIntent with request code 0 and this intent before making a new
     * one.
     */
    private void scheduleNotifications() {
        Intent intent = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), 30 * 60000, pendingIntent);

        // Also starts the service directly, in addition to the first alarm trigger.
        getActivity().startService(new Intent(getActivity(), NotificationService.class));
    }

    /**
     * Uses the same request code 0 and intent as scheduleNotifications, so AlarmManager.cancel
     * finds the repeating alarm by intent match. It then cancels notification id 1122.
     */
    private void cancelNotifications() {
        Intent intent = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getActivity());
        notificationManagerCompat.cancel(1122);
    }

    private void scheduleDailyAlarms() {
        // Cancel existing alarms first
        cancelDailyAlarms();

        AlarmService.scheduleDailyAlarms(getActivity());
    }

    private void cancelDailyAlarms() {
        AlarmService.cancelDailyAlarms(getActivity());
    }

    /**
     * Does nothing until setOnNavigationMenuListener() has supplied a listener. null is forwarded as is.
     */
    private void navigateTo(CountryNames.Screen screen) {
        if (listener != null) {
            listener.onNavigationItemSelected(screen);
        }
    }

    /**
     * Only the overlay-permission request code is handled. On denial the switch is unchecked
     * quietly, so the lock-screen listener does not open the turn-off dialog. On grant the
     * preference is saved and the lock screen enabled, as the listener does when permission is
     * already present.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == WeatherUtils.REQUEST_CODE_OVERLAY_PERMISSION) {
            if (!WeatherUtils.hasOverlayPermission(getActivity())) {
                UtilsLib.showToast(getActivity(), getActivity().getString(R.string.lbl_alert_overlay_permission_denied));

                setLockScreenToggleQuietly(false);
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                enableLockScreen();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering throws if the earlier registration failed; that exception is ignored.
        try {
            getActivity().unregisterReceiver(unlockReceiver);
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // The remove-ads, rate, more-apps and share rows call navigateTo(null) before opening
        // their external page.
        switch (view.getId()) {
            case R.id.llLocation:
                navigateTo(CountryNames.Screen.MANAGER_LOCATION);
                break;
            case R.id.llHome:
                navigateTo(CountryNames.Screen.HOME);
                break;
            case R.id.llWeatherRadar:
                navigateTo(CountryNames.Screen.WEATHER_FORECAST);
                break;
            case R.id.llRemoveAds:
                navigateTo(null);
                AppStoreHelper.openAlternateAppStore(getActivity());
                break;
            case R.id.llRate:
                navigateTo(null);
                AppStoreHelper.openAppStore(getActivity());
                break;
            case R.id.llMoreApp:
                navigateTo(null);
                AppStoreHelper.openDeveloperPage(getActivity());
                break;
            case R.id.llShare:
                navigateTo(null);
                AppStoreHelper.shareApp(getActivity());
                break;
        }
    }

    /**
     * Implemented by the host. It receives the screen for the location, home and radar rows, and
     * null for the store and share rows.
     */
    public interface OnNavigationMenuListener {
        void onNavigationItemSelected(CountryNames.Screen screen);
    }
}

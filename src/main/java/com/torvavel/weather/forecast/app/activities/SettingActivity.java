/*
 * Shows six switches, fills them from stored preferences in onCreate, and on the done button
 * writes them back and refreshes widgets before closing. Temperature, distance and time format are
 * stored twice: inside the Settings object under KEY_SETTINGS, and as "true"/"false" strings under
 * their own keys. Wind, pressure and full address are stored as plain booleans. The settings field
 * is loaded in onCreate and reused by saveSettings, so onCreate must run first.
 */
package com.torvavel.weather.forecast.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;

import com.google.gson.reflect.TypeToken;
import com.torvavel.weather.forecast.app.MainActivity;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.models.Settings;
import com.torvavel.weather.forecast.app.util.CountryCodes;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.torvavel.weather.forecast.app.weather.WeatherConstants;
import com.tntstudio.weather.R;

import java.util.Arrays;
import java.util.Locale;

/**
 * Unit and display settings. Writes the Settings model (KEY_SETTINGS), KEY_REMEMBER, the unit keys
 * the drawer toggles use, and the wind, pressure and full-address flags WeatherUtils reads. With
 * nothing saved yet, temperature and distance start from the device's region (CountryCodes).
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Preference key for the Settings object as JSON; when it is absent, onCreate treats the
     * launch as a first start.
     */
    public static final String KEY_SETTINGS = "KEY_SETTINGS";
    public static final String KEY_REMEMBER = "KEY_REMEMBER";
    public static final String KEY_FAHRENHEIT_TEMPERATURE = "KEY_FAHRENHEIT_TEMPERATURE";
    public static final String KEY_KM_DISTANCE = "KEY_KM_DISTANCE";
    /**
     * The three unit keys above hold String.valueOf of a boolean and are read back with
     * Boolean.parseBoolean, so a missing key reads as "" and gives false.
     */
    public static final String KEY_FORMAT_TIME_12H = "KEY_FORMAT_TIME_12H";

    private CompoundButton temperatureSwitch;
    private CompoundButton distanceSwitch;
    private CompoundButton timeFormatSwitch;
    private CompoundButton windSpeedSwitch;
    private CompoundButton pressureSwitch;
    private CompoundButton fullAddressSwitch;
    /**
     * Loaded or created in onCreate, then updated in place and written whole by saveSettings.
     */
    private Settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        temperatureSwitch = (CompoundButton) findViewById(R.id.sw_temperature_setting);
        distanceSwitch = (CompoundButton) findViewById(R.id.sw_distance_setting);
        timeFormatSwitch = (CompoundButton) findViewById(R.id.sw_time_format_setting);
        windSpeedSwitch = (CompoundButton) findViewById(R.id.sw_wind_speed_setting);
        pressureSwitch = (CompoundButton) findViewById(R.id.sw_pressure_setting);
        fullAddressSwitch = (CompoundButton) findViewById(R.id.sw_full_address_setting);
        findViewById(R.id.btn_done_setting).setOnClickListener(this);

        // Null when KEY_SETTINGS was never written or its JSON does not fit Settings; either case
        // takes the default branch.
        settings = (Settings) PreferenceHelper.getObjectSPR(KEY_SETTINGS,
                new TypeToken<Settings>() {
                }.getType(), this);
        if (settings == null) {
            // First start: region defaults.
            settings = new Settings();
            // Upper-casing with Locale.US gives the same result whatever the device language, e.g.
            // "us" becomes "US" before the list lookups.
            String region = Locale.getDefault().getCountry().toUpperCase(Locale.US);
            settings.isTemperatureF = Arrays.asList(CountryCodes.fahrenheitRegionCodes).contains(region);
            // Kilometres are the default everywhere except regions in the mile list, the reverse
            // sense of the temperature check above.
            settings.isDistanceKm = !Arrays.asList(CountryCodes.mileRegionCodes).contains(region);
            temperatureSwitch.setChecked(settings.isTemperatureF);
            distanceSwitch.setChecked(settings.isDistanceKm);
            timeFormatSwitch.setChecked(settings.isTimeFormat12);
        } else {
            // The drawer toggles keep the unit keys current after the model was saved.
            temperatureSwitch.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey(KEY_FAHRENHEIT_TEMPERATURE, this)));
            distanceSwitch.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey(KEY_KM_DISTANCE, this)));
            timeFormatSwitch.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey(KEY_FORMAT_TIME_12H, this)));
        }
        // These three switches do not depend on the first-start branch, and each reads false when
        // never saved.
        windSpeedSwitch.setChecked(PreferenceHelper.getBooleanSPR(WeatherUtils.KEY_WIND_SPEED_MS, this));
        pressureSwitch.setChecked(PreferenceHelper.getBooleanSPR(WeatherUtils.KEY_PRESSURE_MMHG, this));
        fullAddressSwitch.setChecked(PreferenceHelper.getBooleanSPR(WeatherUtils.KEY_FULL_ADDRESS, this));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_done_setting) {
            saveSettings();
            if (isTaskRoot()) {
                // Opened from a widget: go on to the main screen.
                startActivity(new Intent(this, MainActivity.class));
            }
            // Runs in both cases, so the settings screen does not stay on the back stack after
            // done.
            finish();
        }
    }

    /**
     * The switches are copied into settings first, so the saved object and the separate unit keys
     * written below hold the same values.
     */
    private void saveSettings() {
        settings.isTemperatureF = temperatureSwitch.isChecked();
        settings.isDistanceKm = distanceSwitch.isChecked();
        settings.isTimeFormat12 = timeFormatSwitch.isChecked();
        PreferenceHelper.saveObjectSPR(settings, KEY_SETTINGS, this);
        PreferenceHelper.saveStringSPR(KEY_REMEMBER, "true", this);

        PreferenceHelper.saveStringSPR(KEY_FAHRENHEIT_TEMPERATURE, String.valueOf(settings.isTemperatureF), this);
        PreferenceHelper.saveStringSPR(KEY_KM_DISTANCE, String.valueOf(settings.isDistanceKm), this);
        PreferenceHelper.saveStringSPR(KEY_FORMAT_TIME_12H, String.valueOf(settings.isTimeFormat12), this);
        PreferenceHelper.saveBooleanSPR(WeatherUtils.KEY_WIND_SPEED_MS, windSpeedSwitch.isChecked(), this);
        PreferenceHelper.saveBooleanSPR(WeatherUtils.KEY_PRESSURE_MMHG, pressureSwitch.isChecked(), this);
        PreferenceHelper.saveBooleanSPR(WeatherUtils.KEY_FULL_ADDRESS, fullAddressSwitch.isChecked(), this);

        // These run after every preference above is written and before the widgets are refreshed.
        WeatherConstants.TemperatureSetting.apply();
        WeatherConstants.DistanceSetting.apply();
        WeatherConstants.TimeFormatSetting.apply();

        WeatherUtils.refreshWidgets(this);
    }
}

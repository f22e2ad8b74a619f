/*
 * Supplies a shared base for the weather fragments by implementing the network, error, refresh and
 * unit-setting listener interfaces with empty bodies, so subclasses override only the callbacks
 * they need. Creation registers the fragment with the temperature, distance and time-format
 * settings, and destruction unregisters it. The context comes from the activity tracker rather
 * than the host. Unit preferences are read as stored strings parsed to booleans.
 */
package com.torvavel.weather.forecast.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torvavel.weather.forecast.app.MainActivity;
import com.torvavel.weather.forecast.app.activities.AppActivityHolder;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.network.RequestType;
import com.torvavel.weather.forecast.app.network.WeatherListener;
import com.torvavel.weather.forecast.app.weather.WeatherPresenter;
import com.torvavel.weather.forecast.app.weather.WeatherConstants.TemperatureSetting;
import com.torvavel.weather.forecast.app.weather.WeatherConstants.DistanceSetting;
import com.torvavel.weather.forecast.app.weather.WeatherConstants.TimeFormatSetting;
import com.torvavel.weather.forecast.app.weather.state.forecast.ForecastStateListener;
import com.torvavel.weather.forecast.app.weather.state.current.CurrentStateListener;
import com.torvavel.weather.forecast.app.weather.state.hourly.HourlyStateListener;

public class BaseWeatherFragment extends Fragment implements Response.ErrorListener, WeatherListener,
        ForecastStateListener, CurrentStateListener, HourlyStateListener, SwipeRefreshLayout.OnRefreshListener {
    private WeatherPresenter weatherPresenter;

    /**
     * Subclasses call into this directly. It is filled from the MainActivity singleton when the
     * fragment object is constructed, before any attach.
     */
    public MainActivity activity;

    public BaseWeatherFragment() {
        this.activity = MainActivity.getInstance();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.weatherPresenter = new WeatherPresenter(this);
        // Each addListener here has a matching removeListener in onDestroy, so registration lasts
        // from onCreate to onDestroy.
        TemperatureSetting.addListener(this);
        DistanceSetting.addListener(this);
        TimeFormatSetting.addListener(this);
    }

    @Override
    public void onDestroy() {
        TemperatureSetting.removeListener(this);
        DistanceSetting.removeListener(this);
        TimeFormatSetting.removeListener(this);
        super.onDestroy();
    }

    /**
     * These callbacks do nothing on purpose; subclasses override the ones they handle and may
     * still call these supers.
     */
    @Override
    public void onTimeFormatChanged() {
    }

    @Override
    public void onTemperatureUnitChanged() {
    }

    @Override
    public void onDistanceUnitChanged() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onResult(RequestType requestType, String response, String extra) {
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorMessage) {
    }

    @Override
    public Context getContext() {
        // Returns the activity tracked by AppActivityHolder instead of the fragment's host, so it
        // can differ from getActivity().
        return AppActivityHolder.getCurrentActivity();
    }

    public boolean isTimeFormat12h() {
        // Preferences are stored as strings, and Boolean.parseBoolean gives true only for "true"
        // in any letter case. A missing key or any other text reads as false, and the same holds
        // for the two readers below.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isFahrenheitTemperature() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    public boolean isKilometerDistance() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getContext()));
    }

    public void showToast(String message) {
        // Joining with an empty string makes a null message show as the text "null".
        Toast.makeText(MainActivity.getInstance(), "" + message, Toast.LENGTH_LONG).show();
    }
}

/*
 * Shows the hour-by-hour forecast for one place and moment. newInstance packs the address, time
 * zone, coordinates and time into arguments, and onCreate unpacks them and makes the data loader.
 * onCreateView inflates the list, sets up the toolbar and banner, then calls loadWeather. Stored
 * data for that time is shown at once; otherwise, when online, a request goes out and its answer
 * returns through onResult, which shows it and saves it.
 */
package com.torvavel.weather.forecast.app.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvavel.weather.forecast.app.adapters.WeatherDetailsAdapter;
import com.torvavel.weather.forecast.app.network.RequestType;
import com.torvavel.weather.forecast.app.network.WeatherDataLoader;
import com.torvavel.weather.forecast.app.util.AdHelper;
import com.torvavel.weather.forecast.app.util.DateFormatHelper;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.torvavel.weather.forecast.app.database.ApplicationModules;
import com.torvavel.weather.forecast.app.models.weather.DataHour;
import com.torvavel.weather.forecast.app.models.weather.WeatherEntity;
import com.torvavel.weather.forecast.app.weather.WeatherConstants;
import com.tntstudio.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class HourlyFragment extends BaseWeatherFragment {
    /**
     * Backing list handed to each new adapter; setHourlyData replaces its contents in place.
     */
    private ArrayList<Object> hourlyItems = new ArrayList<>();
    private WeatherDetailsAdapter adapter;
    /**
     * The place's UTC offset in milliseconds, parsed in showWeather; it stays 0 until a valid
     * offset arrives.
     */
    private int timeOffset = 0;
    /**
     * Makes sure the dated title is written only once, from the first data shown.
     */
    private boolean titleSet = false;

    // view
    private View rootView;
    private View progressBar;
    private TextView timeText;
    private TextView addressText;
    private ListView hourlyList;
    private Toolbar toolbar;
    private LinearLayout bannerLayout;

    // requester data
    private WeatherDataLoader weatherRequester;
    /**
     * The zero defaults remain only when no arguments were supplied, and then no view is built and
     * no request is made.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * The forecast moment in seconds; it keys the stored data and is multiplied by 1000 for
     * display.
     */
    private long time = 0;
    private String addressName;
    private String timeZone;

    public static HourlyFragment newInstance(String addressName, String timeZone, double latitude, double longitude, long time) {
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        args.putString("address_name", addressName);
        args.putString("timeZone", timeZone);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putLong("time", time);
        HourlyFragment fragment = new HourlyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fields are read only when address_name is present. Otherwise addressName and
        // weatherRequester stay null, and onCreateView falls back to the default view.
        Bundle argument = getArguments();
        if (argument != null && argument.containsKey("address_name")) {
            this.addressName = argument.getString("address_name");
            this.timeZone = argument.getString("timeZone");
            this.latitude = argument.getDouble("latitude");
            this.longitude = argument.getDouble("longitude");
            this.time = argument.getLong("time");
            weatherRequester = new WeatherDataLoader(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without an address nothing is inflated and loadWeather never runs, so the null
        // weatherRequester is never used.
        if (this.addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            initViews();
            loadWeather();
            return rootView;
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        hourlyList = (ListView) rootView.findViewById(R.id.lvHour);
        bannerLayout =(LinearLayout)rootView.findViewById(R.id.ll_banner_bottom);
        setupBanner();

        progressBar.setVisibility(View.VISIBLE);
        addressText.setText(addressName);
        // The title starts without a date; showWeather appends the formatted time once data
        // arrives.
        timeText.setText(getContext().getString(R.string.title_hourly_weather));
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Load weather dashboard from database source or network
     */
    public void loadWeather() {
        // Load dashboard data from storage || network

        WeatherEntity loadedData = ApplicationModules.getInstance().getHourlyWeatherData(getContext(), time);
        // Stored data wins over the network, so an hour already saved is not fetched again here.
        if (loadedData != null) {
            progressBar.setVisibility(View.GONE);
            showWeather(loadedData);
        } else {
            // When offline with nothing stored, the user gets a toast, the spinner is hidden and
            // the list stays empty.
            if (!UtilsLib.isNetworkConnect(getContext())) {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
            } else {
                // The request is asynchronous; its answer comes back through onResult or onError
                // on this fragment.
                weatherRequester.getHourlyWeatherData(latitude, longitude, time);
            }
        }
    }

    public void setupBanner() {
        AdHelper.attachBannerAd(bannerLayout, WeatherConstants.bannerAdView);

    }

    private void setHourlyData(List<DataHour> hourlyData) {
        // A null list leaves the previous items in place instead of clearing them.
        if (hourlyData != null) {
            hourlyItems.clear();
            hourlyItems.addAll(hourlyData);
        }
    }


    public void showWeather(WeatherEntity dashboardData) {
        if (dashboardData != null) {
            try {
                // The offset is hours given as text, possibly fractional: "5.5" gives 5.5 × 60 ×
                // 60 × 1000 = 19800000 ms. An unparsable value keeps the previous offset, which is
                // 0 at first.
                timeOffset = (int) (Float.parseFloat(dashboardData.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
            }
            if (!titleSet) {
                // time is in seconds, so it is multiplied by 1000 before formatting with the
                // place's offset.
                timeText.setText(getContext().getString(R.string.title_hourly_weather) + " "
                        + DateFormatHelper.formatTimeLocalized(time * 1000, timeOffset, getContext()));
                titleSet = true;
            }
            setHourlyData(dashboardData.getHourly().getData());
            timeZone = dashboardData.getTimezone();
            // A new adapter is built on every call so it uses the current timezone, offset and the
            // unit and time-format preferences read now.
            adapter = new WeatherDetailsAdapter(getActivity(), hourlyItems, null, dashboardData.getTimezone(), timeOffset, WeatherConstants.hourlyType, isFahrenheitTemperature(), isKilometerDistance(), isTimeFormat12h());
            hourlyList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // With no hours, the list is hidden and the activity switches to the search
            // background.
            if (hourlyItems.size() == 0) {
                hourlyList.setVisibility(View.GONE);
                activity.changeBackground(R.drawable.bg_search_location);

            } else {
                hourlyList.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void onResult(RequestType requestType, String response, String extra) {
        super.onResult(requestType, response, extra);
        // The spinner is hidden for any request type, even ones this fragment ignores.
        progressBar.setVisibility(View.GONE);
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            // The loader's in-progress flag is cleared before parsing, so it is cleared even when
            // the response cannot be parsed.
            weatherRequester.setRequesting(false);
            WeatherEntity weatherResult = WeatherUtils.parseWeatherEntity(response);
            if (weatherResult != null) {
                try {
                    // Only results with a current block are shown and saved; others are dropped
                    // without notice.
                    if (weatherResult.getCurrently() != null) {
                        showWeather(weatherResult);
                        // Saved under extra, which the loader supplies as the cache key.
                        ApplicationModules.getInstance().saveHourlyWeatherData(getContext(), extra, weatherResult);
                    }
                } catch (Exception e) {
                    // Errors from display or saving are logged, not rethrown, so a bad response
                    // does not escape this callback.
                    DebugLog.loge(e);
                }
            }

        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorMessage) {
        super.onError(requestType, errorCode, errorMessage);
        // An error only hides the spinner; the user is told nothing and the list keeps what it
        // had.
        progressBar.setVisibility(View.GONE);
    }


}

/*
 * Fetches forecast data for a place through the proxy and reports to a WeatherListener, with a
 * separate path for hourly data at a given time. Current-data requests first pass an age check on
 * lastUpdated (15 or 30 minutes), then a guard that refuses a repeat for the place still being
 * fetched; an hourly request is refused while any hourly request is pending. Each sent request
 * arms a ten-second timeout on a lazily made Handler that cancels by tag and reports failure. A
 * reply counts only if it contains timezone and hourly; every failure is reported with error code
 * -101.
 */
package com.torvavel.weather.forecast.app.network;

import android.os.Handler;
import android.util.Log;

import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.utility.DebugLog;

public class WeatherDataLoader {
    /**
     * Set by the second constructor and reported with each current-data outcome. It also forms the
     * request tag, e.g. GET_WEATHER_DATAWEATHER_REQUEST, so loaders of the same type share a tag.
     */
    private RequestType requestType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;

    private WeatherListener listener;

    /**
     * Each Handler is created on first use, so it binds to the Looper of the thread that first
     * sends that kind of request, and its timeouts run there.
     */
    private Handler handler;
    private Handler hourlyHandler;

    /**
     * requesting guards the current-data path and hourlyRequesting the hourly one; each is cleared
     * by its response or by its timeout.
     */
    private boolean requesting = false;
    private boolean hourlyRequesting = false;
    /**
     * locationKey is returned as the extra or message of every current-data outcome;
     * requestedLocation holds the key of the place last sent.
     */
    private String locationKey = "";
    private String requestedLocation = "";

    public WeatherDataLoader(WeatherListener listener){
        this.listener = listener;
    }

    public WeatherDataLoader(RequestType requestType, WeatherListener listener){
        this.listener = listener;
        this.requestType = requestType;
    }

    public void setLocationKey(String locationKey) {
        this.locationKey = locationKey;
    }

    /**
     * Lets a caller set the pending flag directly, which changes whether requestWeatherData
     * refuses a repeat for requestedLocation.
     */
    public void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    public void getWeatherData(double latitude, double longitude, long lastUpdated){
        DebugLog.loge("getWeatherData");
        // A lastUpdated of 0 or less skips the check. Otherwise the limit is 15*60*1000 = 900000
        // ms: an update 10 minutes ago (600000 ms) is too recent, so onError gets an empty message
        // and nothing is sent.
        if(lastUpdated > 0) {
            if (System.currentTimeMillis() - lastUpdated < 15 * 60 * 1000) {//15 minute
                Log.d(getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: " + "\nCurrent Time: " + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + WeatherUtils.formatTime(lastUpdated, "HH:mm:ss"));

                if (listener != null)
                    listener.onError(requestType, -101, "");
                return;
            }
        }

        requestWeatherData(latitude, longitude);
    }

    public void getWeatherDataCached(double latitude, double longitude, long lastUpdated){
        // Same check with 30*60*1000 = 1800000 ms: an update 20 minutes ago is refused, while one
        // 31 minutes ago is fetched.
        if(lastUpdated > 0) {
            if (System.currentTimeMillis() - lastUpdated < 30 * 60 * 1000) {//30 minute
                Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: " + "\nCurrent Time: " + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + WeatherUtils.formatTime(lastUpdated, "HH:mm:ss"));

                if (listener != null)
                    listener.onError(requestType, -101, "");
                return;
            }
        }

        requestWeatherData(latitude, longitude);
    }

    private void requestWeatherData(double latitude, double longitude){
        // A request for the place still being fetched is refused; one for another place is sent,
        // and VolleyRequests cancels the older one under the same tag. Errors carry locationKey
        // back like results, since the widget services keep their place's key there.
        String location = WeatherUtils.buildLocationKey(latitude, longitude);
        if(requesting && requestedLocation.equals(location)){
            if (listener != null)
                listener.onError(requestType, -101, locationKey);
            return;
        }

        // Both are set before sending, so a second call for the same place made before the reply
        // arrives is refused.
        requesting = true;
        requestedLocation = location;

        VolleyRequests volleyRequests = new VolleyRequests();
        volleyRequests.getWithCallback(UrlBuilder.buildForecastUrl(latitude, longitude), "GET_WEATHER_DATA"+requestType.toString(), true, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, Object result) {
                // The timeout is not removed here; clearing requesting makes it return when it
                // fires.
                requesting = false;
                if(success){
                    String weatherData = String.valueOf(result);
                    // A reply counts only if its text contains both timezone and hourly;
                    // otherwise, as on failure, onError receives locationKey.
                    if(weatherData != null && !weatherData.isEmpty() && weatherData.contains("timezone") && weatherData.contains("hourly")){
                        if (listener != null)
                            listener.onResult(requestType, weatherData, locationKey);
                        return;
                    }
                }

                if (listener != null)
                    listener.onError(requestType, -101, locationKey);
            }
        });

        if(handler == null)
            handler = new Handler();

        // Removing the earlier timer first keeps one pending timeout per loader, timed from the
        // latest request.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 10000);
    }

    public void getHourlyWeatherData(double latitude, double longitude, final long time) {
        // Unlike the current-data path, any pending hourly request refuses a new one, whatever its
        // place or time.
        if (hourlyRequesting) {
            if(listener != null)
                listener.onError(hourlyRequestType, -101 ,"");
            return;
        }

        hourlyRequesting = true;

        VolleyRequests volleyRequests = new VolleyRequests();
        volleyRequests.getWithCallback(UrlBuilder.buildHistoricalForecastUrl(latitude, longitude, time), "GET_WEATHER_DATA"+hourlyRequestType.toString(), true, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, Object result) {

                hourlyRequesting = false;

                if (success) {
                    String weatherData = String.valueOf(result);
                    if (weatherData != null && !weatherData.isEmpty() && weatherData.contains("timezone") && weatherData.contains("hourly")) {
                        if(listener != null)
                            listener.onResult(hourlyRequestType, weatherData, String.valueOf(time));
                        return;
                    }
                }

                if(listener != null)
                    listener.onError(hourlyRequestType, -101 ,"");
            }
        });

        if(hourlyHandler == null)
            hourlyHandler = new Handler();
        // As in requestWeatherData, one pending hourly timeout per loader, restarted with each
        // request.
        hourlyHandler.removeCallbacks(hourlyTimeoutTask);
        hourlyHandler.postDelayed(hourlyTimeoutTask, 10000);
    }

    // Cancels a still pending weather request and reports it as failed
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // A response has already cleared requesting, so a late timer does nothing.
            if (!requesting)
                return;

            DebugLog.loge("Cancel get weather data");

            // Cancels every request with this loader's tag, including any sent by another loader
            // of the same type.
            BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA"+requestType.toString());
            requesting = false;

            if (listener != null) {
                listener.onError(requestType, -101, locationKey);
            }
        }
    };

    Runnable hourlyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Returns if the hourly response has already arrived; otherwise it cancels the hourly
            // tag and reports an empty message.
            if (!hourlyRequesting)
                return;

            DebugLog.loge("Cancel get weather data hourly");

            BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA"+hourlyRequestType.toString());
            hourlyRequesting = false;

            if (listener != null)
                listener.onError(hourlyRequestType, -101, "");
        }
    };
}

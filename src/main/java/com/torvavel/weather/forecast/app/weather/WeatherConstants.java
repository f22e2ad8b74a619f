package com.torvavel.weather.forecast.app.weather;

import com.google.android.gms.ads.AdView;
import com.torvavel.weather.forecast.app.weather.state.current.CurrentStateListener;
import com.torvavel.weather.forecast.app.weather.state.forecast.ForecastStateListener;
import com.torvavel.weather.forecast.app.weather.state.hourly.HourlyStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide values: the detail list types, the shared banner and ad settings, and the three unit
 * settings whose apply() tells the registered screens to redraw.
 */
public class WeatherConstants {

    /** WeatherDetailsAdapter data types. */
    public static final String dailyType = "daily";
    public static final String hourlyType = "hourly";

    /** The banner created by RadarActivity and shown again by the other screens. */
    public static AdView bannerAdView;

    public static final String nativeHomeAdUnit = "ad-unit-native-home";
    public static final String secondaryAdUnit = "ad-unit-secondary";
    public static boolean showAdsTwo = true;
    public static boolean showNativeHomeAd = true;

    /** Number of detail list views created (DayListFragment, HourlyListFragment). */
    public static int viewCount = 0;

    /**
     * °F/°C setting: apply() tells every registered listener to redraw its temperatures.
     */
    public static class TemperatureSetting {
        private static final List<CurrentStateListener> listeners = new ArrayList<>();

        public static void addListener(CurrentStateListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public static void removeListener(CurrentStateListener listener) {
            listeners.remove(listener);
        }

        public static void apply() {
            for (CurrentStateListener listener : new ArrayList<>(listeners)) {
                listener.onLoadStarted();
            }
        }
    }

    /**
     * km/mi setting: apply() tells every registered listener to redraw wind and precipitation.
     */
    public static class DistanceSetting {
        private static final List<ForecastStateListener> listeners = new ArrayList<>();

        public static void addListener(ForecastStateListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public static void removeListener(ForecastStateListener listener) {
            listeners.remove(listener);
        }

        public static void apply() {
            for (ForecastStateListener listener : new ArrayList<>(listeners)) {
                listener.onLoadFinished();
            }
        }
    }

    /**
     * 12/24 h setting: apply() tells every registered listener to redraw its times.
     */
    public static class TimeFormatSetting {
        private static final List<HourlyStateListener> listeners = new ArrayList<>();

        public static void addListener(HourlyStateListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public static void removeListener(HourlyStateListener listener) {
            listeners.remove(listener);
        }

        public static void apply() {
            for (HourlyStateListener listener : new ArrayList<>(listeners)) {
                listener.onUpdate();
            }
        }
    }
}

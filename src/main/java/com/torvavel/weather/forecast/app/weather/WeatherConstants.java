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
     * The listeners registered on one setting, each once; apply() walks a copy, so a listener may
     * unregister while it is told.
     */
    private static final class Listeners<T> {
        private final List<T> list = new ArrayList<>();

        void add(T listener) {
            // Null and already-registered listeners are ignored, so registering twice still gives
            // one call per apply().
            if (listener != null && !list.contains(listener)) {
                list.add(listener);
            }
        }

        void remove(T listener) {
            // Removing a listener that is not registered does nothing; equals() decides the match,
            // as in contains().
            list.remove(listener);
        }

        List<T> snapshot() {
            // Copying means a listener that unregisters or registers another during apply() cannot
            // break the loop with a ConcurrentModificationException.
            return new ArrayList<>(list);
        }
    }

    /**
     * °F/°C setting: apply() tells every registered listener to redraw its temperatures.
     */
    public static class TemperatureSetting {
        /**
         * Static: a registered listener stays reachable until removed, so a screen must remove
         * itself to be released.
         */
        private static final Listeners<CurrentStateListener> listeners = new Listeners<>();

        public static void addListener(CurrentStateListener listener) {
            listeners.add(listener);
        }

        public static void removeListener(CurrentStateListener listener) {
            listeners.remove(listener);
        }

        /**
         * Listeners are called on the caller's thread in registration order.
         */
        public static void apply() {
            for (CurrentStateListener listener : listeners.snapshot()) {
                listener.onTemperatureUnitChanged();
            }
        }
    }

    /**
     * km/mi setting: apply() tells every registered listener to redraw wind and precipitation.
     */
    public static class DistanceSetting {
        /**
         * The same rules as TemperatureSetting apply: one entry per listener, held until removed.
         */
        private static final Listeners<ForecastStateListener> listeners = new Listeners<>();

        public static void addListener(ForecastStateListener listener) {
            listeners.add(listener);
        }

        public static void removeListener(ForecastStateListener listener) {
            listeners.remove(listener);
        }

        public static void apply() {
            for (ForecastStateListener listener : listeners.snapshot()) {
                listener.onDistanceUnitChanged();
            }
        }
    }

    /**
     * 12/24 h setting: apply() tells every registered listener to redraw its times.
     */
    public static class TimeFormatSetting {
        /**
         * The same rules as TemperatureSetting apply: one entry per listener, held until removed.
         */
        private static final Listeners<HourlyStateListener> listeners = new Listeners<>();

        public static void addListener(HourlyStateListener listener) {
            listeners.add(listener);
        }

        public static void removeListener(HourlyStateListener listener) {
            listeners.remove(listener);
        }

        public static void apply() {
            for (HourlyStateListener listener : listeners.snapshot()) {
                listener.onTimeFormatChanged();
            }
        }
    }
}

package com.torvavel.weather.forecast.app.util.radar;

import android.content.Context;

import com.tntstudio.weather.R;
import com.torvavel.weather.forecast.app.models.AppSettings;
import com.torvavel.weather.forecast.app.models.radar.RadarType;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.torvavel.weather.forecast.app.util.radar.RadarTypeFormatter.RadarLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The radar layers offered in the menu and the map URL for a layer, a place and the units.
 */
public class RadarTypeRepository {

    /**
     * When true, buildRadarUrl returns an HTML page framing the map (RadarActivity then loads it
     * as data and hides the temperature legend); when false it returns the map URL itself.
     */
    public static boolean useHtmlRadar = false;

    private static final String MAP_URL = "https://embed.windy.com/embed2.html";

    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> types = new ArrayList<>();
        // Each type stores the enum's name(), which fromType matches back; the first entry is also
        // the fallback for unknown types.
        types.add(new RadarType(context.getString(R.string.radar_type_temperature), RadarLayer.TEMPERATURE.name(),
                R.drawable.ic_radar_temperature, R.drawable.ic_radar_temperature_active));
        types.add(new RadarType(context.getString(R.string.radar_type_wind), RadarLayer.WIND.name(),
                R.drawable.ic_radar_wind, R.drawable.ic_radar_wind_active));
        types.add(new RadarType(context.getString(R.string.radar_type_rain), RadarLayer.RAIN.name(),
                R.drawable.ic_radar_rain, R.drawable.ic_radar_rain_active));
        types.add(new RadarType(context.getString(R.string.radar_type_clouds), RadarLayer.CLOUDS.name(),
                R.drawable.ic_radar_clouds, R.drawable.ic_radar_clouds_active));
        types.add(new RadarType(context.getString(R.string.radar_type_pressure), RadarLayer.PRESSURE.name(),
                R.drawable.ic_radar_pressure, R.drawable.ic_radar_pressure_active));
        types.add(new RadarType(context.getString(R.string.radar_type_waves), RadarLayer.WAVES.name(),
                R.drawable.ic_radar_waves, R.drawable.ic_radar_waves_active));
        return types;
    }

    /**
     * The map for the stored radar type (empty means the first layer) centred on the place, with
     * the temperature unit ("C"/"F") and wind unit ("Kmh"/"Mph") of the settings.
     */
    public static String buildRadarUrl(String radarType, double latitude, double longitude, AppSettings settings) {
        RadarLayer layer = RadarLayer.fromType(radarType);
        // Null settings give Celsius and km/h; the stored unit strings match regardless of case.
        boolean fahrenheit = settings != null && "F".equalsIgnoreCase(settings.temperature);
        boolean mph = settings != null && "Mph".equalsIgnoreCase(settings.windSpeed);
        // Locale.US keeps a dot as the decimal separator whatever the device locale; 52.52 becomes
        // "52.5200".
        String lat = String.format(Locale.US, "%.4f", latitude);
        String lon = String.format(Locale.US, "%.4f", longitude);
        // The detail point uses the same coordinates as the map centre, so the marker sits on the
        // place.
        String url = MAP_URL
                + "?lat=" + lat + "&lon=" + lon
                + "&detailLat=" + lat + "&detailLon=" + lon
                + "&zoom=5&level=surface"
                + "&overlay=" + layer.overlay
                + "&product=ecmwf&menu=&message=true&marker=true&calendar=now&type=map&location=coordinates"
                + "&metricTemp=" + WeatherUtils.urlEncode(fahrenheit ? "°F" : "°C")
                + "&metricWind=" + WeatherUtils.urlEncode(mph ? "mph" : "km/h");
        // The HTML page escapes this URL's '&' characters itself.
        if (useHtmlRadar) {
            return RadarTypeFormatter.buildRadarHtml(url);
        }
        return url;
    }
}

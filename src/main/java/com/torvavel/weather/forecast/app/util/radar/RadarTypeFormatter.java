package com.torvavel.weather.forecast.app.util.radar;

import android.content.Context;

import com.tntstudio.weather.R;

/**
 * Names of the radar layers and the HTML page that frames the map at the free map size.
 */
public class RadarTypeFormatter {

    /**
     * Free map area in dp, set by RadarActivity; used to size the map in HTML mode.
     */
    public static int mapWidthDp = 0;
    public static int mapHeightDp = 0;

    /**
     * The radar layers; a RadarType.type is the layer's name() and {@link #overlay} is the map
     * service's layer id.
     */
    public enum RadarLayer {
        TEMPERATURE("temp", R.string.radar_type_temperature),
        WIND("wind", R.string.radar_type_wind),
        RAIN("rain", R.string.radar_type_rain),
        CLOUDS("clouds", R.string.radar_type_clouds),
        PRESSURE("pressure", R.string.radar_type_pressure),
        WAVES("waves", R.string.radar_type_waves);

        public final String overlay;
        public final int titleRes;

        RadarLayer(String overlay, int titleRes) {
            this.overlay = overlay;
            this.titleRes = titleRes;
        }

        /**
         * The layer of a stored type; an empty or unknown type gives the first layer.
         */
        public static RadarLayer fromType(String type) {
            if (type != null) {
                for (RadarLayer layer : values()) {
                    // Matched against name() regardless of case, so "wind" and "WIND" both give
                    // WIND; overlay ids such as "temp" never match.
                    if (layer.name().equalsIgnoreCase(type)) {
                        return layer;
                    }
                }
            }
            // Null, empty and unknown types all land here; TEMPERATURE is also first in the menu,
            // so both agree on the default.
            return TEMPERATURE;
        }
    }

    public static String getRadarTypeTitle(Context context, String type) {
        return context.getString(RadarLayer.fromType(type).titleRes);
    }

    /**
     * A page that shows the map URL in a frame of mapWidthDp x mapHeightDp.
     */
    public static String buildRadarHtml(String mapUrl) {
        // A size of zero or less means unset, so the frame fills the page; for example, 360 gives
        // "360px".
        String width = mapWidthDp > 0 ? mapWidthDp + "px" : "100%";
        String height = mapHeightDp > 0 ? mapHeightDp + "px" : "100%";
        // Every '&' in the URL is escaped because it sits inside an HTML attribute; the page turns
        // it back before loading the frame.
        return "<!DOCTYPE html><html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>html,body{margin:0;padding:0;}</style></head><body>"
                + "<iframe width=\"" + width + "\" height=\"" + height + "\" src=\""
                + mapUrl.replace("&", "&amp;") + "\" frameborder=\"0\"></iframe>"
                + "</body></html>";
    }
}

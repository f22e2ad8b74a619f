/*
 * Builds request URLs. The lookup URL goes straight to its service with the key appended. Every
 * other builder writes a query of version, a numeric type, app_id and the full upstream request,
 * encodes it with WeatherUtils.encodeParams and sends it to the proxy as its param value. Both
 * base URLs are read from system properties, with built-in defaults, on each call.
 */
package com.torvavel.weather.forecast.app.network;

import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.utility.DebugLog;

public class UrlBuilder {

    // The system properties point the app at another server (e.g. the stand-in in stubs/server).
    private static String proxyUrl() {
        return System.getProperty("weather.proxy.url", "https://api.weather-proxy.example/api.php");
    }

    private static String ipFindUrl() {
        return System.getProperty("weather.ipfind.url", "https://ipfind.co/me");
    }

    public static String buildIpFindUrl(String apiKey) {
        // The key is appended unencoded; with key abc the URL ends in ?auth=abc.
        return ipFindUrl() + "?auth=" + apiKey;
    }

    /**
     * The proxy request for the lookup key, sent with type 1.
     */
    public static String buildApiKeyUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("version=1&");
        builder.append("type=1");
        builder.append("&app_id=").append("YOUR_APP_ID");
        builder.append("&request=https://ipfind.co/me?auth=SERVICE_KEY");
        String paramsEncode = WeatherUtils.encodeParams(builder.toString());
        // The log shows the query before encoding.
        DebugLog.loge("URL: " + builder.toString());
        // trim drops any leading or trailing whitespace, for example from a property value or the
        // encoded text.
        return (proxyUrl() + "?param=" + paramsEncode).trim();
    }

    public static String buildReverseGeocodeUrl(double latitude, double longitude) {
        StringBuilder builder = new StringBuilder();
        builder.append("version=1&");
        builder.append("type=4");
        builder.append("&app_id=").append("YOUR_APP_ID");
        builder.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        // Coordinates use Double's string form, so 21.5 and 105.25 give latlng=21.5,105.25, and a
        // value as small as 0.0001 prints as 1.0E-4.
        builder.append("latlng=").append(latitude).append(",").append(longitude);
        builder.append("&key=SERVICE_KEY");
        String paramsEncode = WeatherUtils.encodeParams(builder.toString());
        DebugLog.loge("URL: " + builder.toString());
        return (proxyUrl() + "?param=" + paramsEncode).trim();
    }

    public static String buildGeocodeUrl(String search) {
        StringBuilder builder = new StringBuilder();
        builder.append("version=1&");
        // Same type 4 as buildReverseGeocodeUrl; only the request part differs, with an address
        // instead of latlng.
        builder.append("type=4");
        builder.append("&app_id=").append("YOUR_APP_ID");
        builder.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        // The search text passes through WeatherUtils.urlEncode before it joins the query, and the
        // whole query is then encoded again by encodeParams.
        builder.append("address=").append(WeatherUtils.urlEncode(search));
        builder.append("&key=SERVICE_KEY");

        String paramsEncode = WeatherUtils.encodeParams(builder.toString());
        DebugLog.loge("URL: " + builder.toString());
        return (proxyUrl() + "?param=" + paramsEncode).trim();
    }

    public static String buildForecastUrl(double latitude, double longitude) {
        StringBuilder builder = new StringBuilder();
        builder.append("version=1&");
        builder.append("type=2");
        builder.append("&app_id=").append("YOUR_APP_ID");
        builder.append("&request=https://api.forecast.io/forecast/SERVICE_KEY/");
        // The request path ends in latitude,longitude, e.g. 48.85,2.35.
        builder.append(latitude).append(",").append(longitude);
        String paramsEncode = WeatherUtils.encodeParams(builder.toString());
        DebugLog.loge("URL: " + builder.toString());
        return (proxyUrl() + "?param=" + paramsEncode).trim();
    }

    public static String buildHistoricalForecastUrl(double latitude, double longitude, long time) {
        StringBuilder builder = new StringBuilder();
        builder.append("version=1&");
        builder.append("type=5");
        builder.append("&app_id=").append("YOUR_APP_ID");
        builder.append("&request=https://api.forecast.io/forecast/SERVICE_KEY/");
        builder.append(latitude).append(",").append(longitude);
        // The time follows the coordinates as a third comma-separated part, e.g. 48.85,2.35,42,
        // and the query uses type 5.
        builder.append(",").append(time);

        String paramsEncode = WeatherUtils.encodeParams(builder.toString());
        DebugLog.loge("URL: " + builder.toString());
        return (proxyUrl() + "?param=" + paramsEncode).trim();
    }
}

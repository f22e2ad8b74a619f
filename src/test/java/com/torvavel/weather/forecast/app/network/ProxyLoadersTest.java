/*
 * Exercises LocationDetector, WeatherDataLoader and VolleyRequests against the local proxy that
 * ProxyStandIn starts before each test. One anonymous WeatherListener records results, error codes
 * and error messages in three maps keyed by RequestType. Each test polls those maps through
 * ProxyStandIn.idleUntil. Specific failures are provoked by pointing requests, sometimes through
 * the weather.proxy.url system property, at a port with nothing listening or at a socket that
 * never answers.
 */
package com.torvavel.weather.forecast.app.network;

import android.content.Context;

import com.torvavel.weather.forecast.app.ProxyStandIn;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.models.weather.WeatherEntity;
import com.torvavel.weather.forecast.app.util.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's own loaders against the proxy stand-in, and VolleyRequests' error codes.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyLoadersTest {

    /**
     * Holds one entry per request type, so a later answer of the same type overwrites an earlier
     * one.
     */
    private final Map<RequestType, String> results = new HashMap<>();
    private final Map<RequestType, Integer> errors = new HashMap<>();
    /**
     * Keeps the message that came with each error; for a refused duplicate this is the location
     * key.
     */
    private final Map<RequestType, String> errorPlaces = new HashMap<>();
    /**
     * Shared by every loader in a test, so the maps fill in from all of them.
     */
    private final WeatherListener listener = new WeatherListener() {
        @Override
        public void onError(RequestType requestType, int errorCode, String errorMessage) {
            errors.put(requestType, errorCode);
            errorPlaces.put(requestType, errorMessage);
        }

        @Override
        public void onResult(RequestType requestType, String result, String extra) {
            results.put(requestType, result);
        }
    };

    @Before
    public void setUp() throws Exception {
        ProxyStandIn.start();
    }

    @Test
    public void loadersGetAnswersForTwoPlacesAndAWrongKeyIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        new LocationDetector(listener).detectLocation(context);
        // Either outcome ends the wait early. If only an error arrives, results.get on the next
        // line returns null and the contains call throws.
        assertTrue(ProxyStandIn.idleUntil(() -> results.containsKey(RequestType.CURRENT_LOCATION_IP)
                || errors.containsKey(RequestType.CURRENT_LOCATION_IP), 15000));
        assertTrue(results.get(RequestType.CURRENT_LOCATION_IP).contains("\"country_code\""));
        // A successful detection also leaves the location-lookup key saved in preferences.
        assertFalse(PreferenceHelper.getApiKeyFindLocation(context).isEmpty());

        // The two-slot array lets the lambda hand back the success flag and the result; slot 0
        // stays null until the callback runs.
        final Object[] refused = new Object[2];
        new VolleyRequests().getWithContext(context, UrlBuilder.buildIpFindUrl("made-up-key"), "WRONG_KEY", true,
                (success, result) -> {
                    refused[0] = success;
                    refused[1] = result;
                });
        assertTrue(ProxyStandIn.idleUntil(() -> refused[0] != null, 15000));
        assertEquals(false, refused[0]);
        // Volley reports the server's refusal of the made-up key as an AuthFailureError, and the
        // result text carries that name.
        assertTrue(String.valueOf(refused[1]).contains("AuthFailureError"));

        WeatherEntity paris = loadWeather(48.8566, 2.3522);
        WeatherEntity tokyo = loadWeather(35.6762, 139.6503);
        // Tokyo sits at UTC+9, so its offset must parse to within 0.5 of 9.
        assertEquals(9.0, Double.parseDouble(tokyo.getOffset()), 0.5);
        assertNotEquals(paris.getOffset(), tokyo.getOffset());
        assertNotEquals(paris.getTimezone(), tokyo.getTimezone());
        assertFalse(paris.getHourly().getData().isEmpty());
        // Different day-0 sunrise times show that each answer is for its own place.
        assertNotEquals(paris.getDaily().getData().get(0).getSunriseTime(),
                tokyo.getDaily().getData().get(0).getSunriseTime());
    }

    /** The proxy's default address is https; a key fetch that failed is asked for again on the next detection. */
    @Test
    public void detectionAsksForTheKeyAgainAfterAFailedFetch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The working URL is saved for restoring later; clearing it makes UrlBuilder use its
        // default address.
        String proxy = System.getProperty("weather.proxy.url");
        System.clearProperty("weather.proxy.url");
        assertTrue(UrlBuilder.buildReverseGeocodeUrl(48.8566, 2.3522).startsWith("https://"));
        // The socket closes when the block ends, which frees the port with nothing listening on
        // it, so requests there fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("weather.proxy.url", "http://127.0.0.1:" + closed.getLocalPort() + "/api.php");
        }
        LocationDetector detector = new LocationDetector(listener);
        detector.detectLocation(context);
        assertTrue(ProxyStandIn.idleUntil(() -> errors.containsKey(RequestType.CURRENT_LOCATION_IP), 15000));
        // With the working proxy back, the second call on the same detector must fetch again
        // rather than keep the earlier failure.
        System.setProperty("weather.proxy.url", proxy);
        detector.detectLocation(context);
        assertTrue(ProxyStandIn.idleUntil(() -> results.containsKey(RequestType.CURRENT_LOCATION_IP), 15000));
    }

    /** A weather request runs beside an hourly one; the same place again while it is pending is refused. */
    @Test
    public void weatherRequestRunsBesideAnHourlyOneAndADuplicateIsRefused() throws Exception {
        WeatherDataLoader loader = new WeatherDataLoader(listener);
        // The key matches the coordinates below; a refusal reports it as its message.
        loader.setLocationKey("35.6762,139.6503");
        // The hourly request has its own type and does not block the daily request that follows.
        loader.getHourlyWeatherData(35.6762, 139.6503, System.currentTimeMillis() / 1000);
        loader.getWeatherData(35.6762, 139.6503, 0);
        // This call is made while the first request for the same place is still pending, so it is
        // refused at once with -101; the assertion therefore needs no wait.
        loader.getWeatherData(35.6762, 139.6503, 0);
        assertEquals(Integer.valueOf(-101), errors.get(RequestType.WEATHER_REQUEST));
        assertEquals("35.6762,139.6503", errorPlaces.get(RequestType.WEATHER_REQUEST));
        assertTrue(ProxyStandIn.idleUntil(() -> results.containsKey(RequestType.WEATHER_REQUEST)
                && results.containsKey(RequestType.WEATHER_REQUEST_HOURLY), 15000));
        WeatherEntity tokyo = WeatherUtils.parseWeatherEntity(results.get(RequestType.WEATHER_REQUEST));
        assertEquals(9.0, Double.parseDouble(tokyo.getOffset()), 0.5);
    }

    /**
     * Removing the previous answer first means the wait below can only end on this request's
     * result.
     */
    private WeatherEntity loadWeather(double lat, double lng) throws Exception {
        results.remove(RequestType.WEATHER_REQUEST);
        new WeatherDataLoader(listener).getWeatherData(lat, lng, 0);
        assertTrue(ProxyStandIn.idleUntil(() -> results.containsKey(RequestType.WEATHER_REQUEST), 15000));
        WeatherEntity entity = WeatherUtils.parseWeatherEntity(results.get(RequestType.WEATHER_REQUEST));
        assertNotNull(entity);
        return entity;
    }

    /** getWithListener's codes: no connection 201, refused key 401, server's 400 is 100, no answer 408. */
    @Test
    public void listenerGetsTheErrorCodeOfEachFailure() throws Exception {
        // The working proxy URL, used as the base for the request that draws a server 400.
        String proxy = System.getProperty("weather.proxy.url");
        int closedPort;
        // Closing the socket frees the port, so a connect there is refused: code 201.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // This socket stays open but never replies, so the request sent to it runs until it times
        // out: code 408.
        try (ServerSocket silent = new ServerSocket(0)) {
            request("http://127.0.0.1:" + closedPort + "/api.php", RequestType.ADDRESS_DETAILS);
            request(UrlBuilder.buildIpFindUrl("made-up-key"), RequestType.CURRENT_LOCATION_IP);
            // The params, encoded as built here, draw a 400 from the proxy, which the listener
            // receives as 100.
            request(proxy + "?param=" + WeatherUtils.encodeParams("version=1&type=9&request=x"),
                    RequestType.WEATHER_REQUEST);
            request("http://127.0.0.1:" + silent.getLocalPort() + "/api.php", RequestType.WEATHER_REQUEST_HOURLY);
            // All four failures are awaited inside the try, so the silent socket stays open until
            // its request has timed out.
            assertTrue(ProxyStandIn.idleUntil(() -> errors.size() == 4, 20000));
        }
        assertEquals(Integer.valueOf(201), errors.get(RequestType.ADDRESS_DETAILS));
        assertEquals(Integer.valueOf(401), errors.get(RequestType.CURRENT_LOCATION_IP));
        assertEquals(Integer.valueOf(100), errors.get(RequestType.WEATHER_REQUEST));
        assertEquals(Integer.valueOf(408), errors.get(RequestType.WEATHER_REQUEST_HOURLY));
        // None of the failing requests also produced a result.
        assertTrue(results.isEmpty());
    }

    private void request(String url, RequestType type) {
        new VolleyRequests().getWithListener(url, type.toString(), true, listener, type);
    }
}

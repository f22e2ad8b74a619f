package com.torvavel.weather.forecast.app;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubs.WeatherProxyStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: starts the proxy stand-in from stubs/ once on 127.0.0.1, points the app's base URLs
 * at it, and runs the main looper while Volley answers arrive.
 */
public final class ProxyStandIn {

    private ProxyStandIn() {
    }

    public static synchronized void start() throws Exception {
        // The property doubles as the "already started" flag, so one stub serves every test in the
        // same JVM and later calls return at once.
        if (System.getProperty("weather.proxy.url", "").startsWith("http://127.0.0.1")) {
            return;
        }
        // Port 0 lets the system pick a free port, which is then read back from the bound address.
        int port = WeatherProxyStub.start(0).getAddress().getPort();
        System.setProperty("weather.proxy.url", "http://127.0.0.1:" + port + "/api.php");
        System.setProperty("weather.ipfind.url", "http://127.0.0.1:" + port + "/me");
    }

    /** Runs the main looper until the condition holds or the time limit passes; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        // One last idle after the deadline, so an answer that arrived during the final sleep still
        // counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}

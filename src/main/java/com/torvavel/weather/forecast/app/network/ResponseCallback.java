/*
 * Callback taken by VolleyRequests methods, reporting a success flag and a result object.
 */
package com.torvavel.weather.forecast.app.network;

public interface ResponseCallback {
    void onResponse(boolean success, Object result);
}

/*
 * Receives outcomes tagged by RequestType: an error code with a message, or a result with an extra
 * string.
 */
package com.torvavel.weather.forecast.app.network;

public interface WeatherListener{
    void onError(RequestType requestType, int errorCode, String errorMessage);
    void onResult(RequestType requestType, String result, String extra);
}

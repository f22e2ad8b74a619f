/*
 * Issues HTTP GET requests through the app-wide Volley queue held by BaseApplication and hands the
 * body back as text. Each of the four methods builds a StringRequest whose parseNetworkResponse
 * decodes the bytes as UTF-8, turns caching off, optionally cancels queued requests that share the
 * tag, then enqueues. They differ in how results reach the caller: two report through a
 * ResponseCallback and two through a WeatherListener with a RequestType. Only getWithContext skips
 * WeatherUtils.processResponse and the five-second, no-retry policy. Enqueue failures are
 * swallowed, so a caller gets no callback if the queue throws.
 */
package com.torvavel.weather.forecast.app.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

/**
 * Holds no state of its own; all shared state lives in the BaseApplication request queue, so one
 * instance can serve many requests.
 */
public class VolleyRequests {

    /**
     * Reports to a ResponseCallback. Success hands over the processed body, with null turned into
     * an empty string. Failure hands over the VolleyError object itself, with the same true flag
     * as the success path.
     */
    public void getWithCallback(String url, String requestTag, boolean cancelPrevious, final ResponseCallback callback) {
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // processResponse runs on the raw UTF-8 body before logging, so the log and the
                // callback both see the processed text.
                response = WeatherUtils.processResponse(response);
                DebugLog.logd("response: " + response);
                if (callback != null) {
                    callback.onResponse(true, response == null ? "" : response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" +error);
                if (callback != null) {
                    callback.onResponse(true, error);
                }
            }
        }) {
            // Decodes the body as UTF-8 whatever charset the headers name, and keeps the
            // response's cache headers. If decoding throws, null is returned in place of a
            // Response.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                Response<String> stringResponse = null;
                try {
                    parsed = new String(response.data, "UTF-8");
                    stringResponse = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ignored) {
                }
                return stringResponse;
            }

        };
        // A 5000 ms timeout, zero retries and a zero backoff multiplier mean one attempt only,
        // ending in a TimeoutError after five seconds without a reply.
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0f));
        // The request is neither served from nor stored in Volley's cache, so every call goes to
        // the network.
        strReq.setShouldCache(false);
        try {
            // Drops earlier requests with the same tag that are still pending. Volley delivers
            // neither success nor error for a cancelled request, so only the newest caller is
            // answered.
            if (cancelPrevious)
                BaseApplication.getInstance().getRequestQueue().cancelAll(requestTag);
            BaseApplication.getInstance().addToRequestQueue(strReq, requestTag);
        } catch (Exception ignored) {
        }

        // Logs when the request was queued, not when it finished; the error listener logs its own
        // time for comparison.
        DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
    }

    /**
     * Reports to a WeatherListener tagged with requestType. Success passes the processed body with
     * an empty extra string, and failures become numeric codes.
     */
    public void getWithListener(String url, String requestTag, final boolean cancelPrevious, final WeatherListener listener, final RequestType requestType) {

        StringRequest strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        response = WeatherUtils.processResponse(response);
                        DebugLog.logd("response: " + response);
                        if (listener != null)
                            listener.onResult(requestType, response, "");
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());

                if (listener != null) {
                    // The order of this chain matters: in Volley, NoConnectionError is a subclass
                    // of NetworkError, so it must be tested first to get 201 and not 102. For
                    // example, losing connectivity yields 201. A VolleyError of none of these six
                    // types produces no listener call.
                    if (error instanceof TimeoutError) {

                        listener.onError(requestType, 408, "Network Error");

                    } else if (error instanceof NoConnectionError) {

                        listener.onError(requestType, 201, "Network Error");

                    } else if (error instanceof AuthFailureError) {

                        listener.onError(requestType, 401, "Network Error");

                    } else if (error instanceof ServerError) {

                        listener.onError(requestType, 100, "Network Error");

                    } else if (error instanceof NetworkError) {

                        listener.onError(requestType, 102, "Network Error");

                    } else if (error instanceof ParseError) {

                        listener.onError(requestType, 103, "Network Error");
                    }
                }
            }

        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                Response<String> stringResponse = null;
                try {
                    parsed = new String(response.data, "UTF-8");
                    stringResponse = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ignored) {
                }
                return stringResponse;
            }

        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0f));
        strReq.setShouldCache(false);
        try {
            if (cancelPrevious)
                BaseApplication.getInstance().getRequestQueue().cancelAll(requestTag);
            BaseApplication.getInstance().addToRequestQueue(strReq, requestTag);
        } catch (Exception ignored) {
        }

    }

    /**
     * Works like getWithListener, but the caller's requestData is passed back untouched as the
     * extra argument of onResult, so a result can be matched to its request.
     */
    public void getWithListenerExtra(String url, String requestTag, final boolean cancelPrevious,
                                     final WeatherListener listener, final RequestType requestType, final String requestData) {
        StringRequest strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // The listener gets its own processResponse call on the raw body, separate
                        // from the one made for this log line.
                        DebugLog.logd("response: " + WeatherUtils.processResponse(response));
                        if (listener != null)
                            listener.onResult(requestType, WeatherUtils.processResponse(response), requestData);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" +error);

                if (listener != null) {
                    // Same error-to-code mapping and order as in getWithListener: 408, 201, 401,
                    // 100, 102, 103, with other error types unreported.
                    if (error instanceof TimeoutError) {

                        listener.onError(requestType, 408, "Network Error");

                    } else if (error instanceof NoConnectionError) {

                        listener.onError(requestType, 201, "Network Error");

                    } else if (error instanceof AuthFailureError) {

                        listener.onError(requestType, 401, "Network Error");

                    } else if (error instanceof ServerError) {

                        listener.onError(requestType, 100, "Network Error");

                    } else if (error instanceof NetworkError) {

                        listener.onError(requestType, 102, "Network Error");

                    } else if (error instanceof ParseError) {

                        listener.onError(requestType, 103, "Network Error");
                    }
                }
            }

        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                Response<String> stringResponse = null;
                try {
                    parsed = new String(response.data, "UTF-8");
                    stringResponse = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ignored) {
                }
                return stringResponse;
            }



        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0f));
        strReq.setShouldCache(false);
        try {
            if (cancelPrevious)
                BaseApplication.getInstance().getRequestQueue().cancelAll(requestTag);
            BaseApplication.getInstance().addToRequestQueue(strReq, requestTag);
            // Unlike in getWithCallback, this timestamp is logged only when enqueueing did not
            // throw.
            DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
        } catch (Exception ignored) {
        }

    }

    /**
     * Returns the body exactly as decoded, without processResponse. Success sends true, and
     * failure sends false with the error's string form. No retry policy is set here, so Volley's
     * default timeout and retry count apply.
     */
    public void getWithContext(Context ctx, String url, String requestTag, boolean cancelPrevious, final ResponseCallback callback) {
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (callback != null) {
                    callback.onResponse(true, response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    // Concatenating with an empty string turns the error into its toString text.
                    callback.onResponse(false, "" + error);
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                Response<String> stringResponse = null;
                try {
                    parsed = new String(response.data, "UTF-8");
                    stringResponse = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ignored) {
                }
                return stringResponse;
            }

        };
        strReq.setShouldCache(false);
        try {
            if (cancelPrevious)
                BaseApplication.getInstance().getRequestQueue().cancelAll(requestTag);
            BaseApplication.getInstance().addToRequestQueue(strReq, requestTag);
        } catch (Exception ignored) {
        }
    }
}

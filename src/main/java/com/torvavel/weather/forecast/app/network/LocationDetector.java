/*
 * Asks a lookup service, through UrlBuilder.buildIpFindUrl, for the current location, using an API
 * key kept in PreferenceHelper, and reports to a WeatherListener. When no key is stored and none
 * is being fetched, requestApiKey fetches one through the proxy, saves it and calls detectLocation
 * again. Each request arms a ten-second Handler timeout that cancels it by tag and reports
 * failure, and each response removes both timeouts. The done flags stop a timeout from reporting
 * once its response has arrived, and detecting stays true from the first request until the final
 * outcome.
 */
package com.torvavel.weather.forecast.app.network;

import android.content.Context;
import android.os.Handler;

import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationDetector {

    /**
     * True while a key fetch is pending; it keeps detectLocation from starting a second fetch.
     */
    private boolean keyRequested = false;
    /**
     * Every result and error from this class is reported with CURRENT_LOCATION_IP.
     */
    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;

    private WeatherListener listener;
    private Handler handler;
    /**
     * The two done flags start true, so a timeout task that runs with no request pending does
     * nothing.
     */
    private volatile boolean detecting = false;
    private volatile boolean keyFetchDone = true;
    private volatile boolean networkDone = true;

    public LocationDetector(WeatherListener listener){
        this.listener = listener;
        // Handler() binds to the Looper of the constructing thread, so the detector must be built
        // on a thread with a Looper, and the timeouts run there.
        handler = new Handler();
    }

    public boolean isDetecting() {
        return detecting;
    }

    public void detectLocation(final Context context){
        if(context == null)
            return;

        // A non-empty stored key goes straight to the lookup; an empty key starts a key fetch
        // unless one is already pending, in which case the else branch runs.
        String apiKey = PreferenceHelper.getApiKeyFindLocation(context);
        if (apiKey.isEmpty() && !keyRequested) {
            requestApiKey(context);
        } else {

            DebugLog.logd("getAddressFromNetwork");
            // networkDone is cleared before sending, so the timeout armed below treats the lookup
            // as pending.
            networkDone = false;
            detecting = true;
            VolleyRequests volleyRequests = new VolleyRequests();
            volleyRequests.getWithContext(context, UrlBuilder.buildIpFindUrl(apiKey), "GET_ADDRESS_FROM_NETWORK", true, new ResponseCallback() {
                @Override
                public void onResponse(boolean success, Object result) {
                    detecting = false;
                    networkDone = true;

                    // Removing both timers here keeps a late timeout from reporting a second
                    // failure for this request.
                    handler.removeCallbacks(networkTimeoutTask);
                    handler.removeCallbacks(keyTimeoutTask);

                    if(success){
                        DebugLog.logd("response: " + result);
                        // A reply counts only if its text contains country_code; the raw text goes
                        // to onResult with an empty extra.
                        if(result != null && !String.valueOf(result).isEmpty() && String.valueOf(result).contains("country_code")){
                            listener.onResult(requestType, String.valueOf(result), "");
                            return;
                        }
                    }

                    if(listener != null)
                        listener.onError(requestType, -101, "Detect current location failed.");
                }
            });

            // Removing both timers before posting leaves at most one pending timeout, timed from
            // this lookup.
            try {
                handler.removeCallbacks(networkTimeoutTask);
                handler.removeCallbacks(keyTimeoutTask);
                handler.postDelayed(networkTimeoutTask, timeoutMs);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shared by both timeouts: 10000 ms, ten seconds.
     */
    private static int timeoutMs = 10000;
    private void requestApiKey(final Context context) {
        // Flags are set before sending, so the timeout and any repeat call to detectLocation see
        // the fetch as pending.
        keyRequested = true;
        keyFetchDone = false;

        detecting = true;

        VolleyRequests volleyRequests = new VolleyRequests();
        volleyRequests.getWithCallback(UrlBuilder.buildApiKeyUrl(), "REQUEST_TAG_GET_KEY", true, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, Object result) {

                keyFetchDone = true;
                keyRequested = false;

                handler.removeCallbacks(networkTimeoutTask);
                handler.removeCallbacks(keyTimeoutTask);

                if (success) {
                    String apiKey = String.valueOf(result);
                    DebugLog.logd("apiKey received");
                    // A key is accepted only if it is non-empty and free of the texts
                    // com.android.volley and Exception; it is written only when it differs from
                    // the stored key.
                    if(!apiKey.isEmpty() && !apiKey.contains("com.android.volley") && !apiKey.contains("Exception")){
                        if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                            PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
                        }
                        // Re-entering detectLocation now finds the saved key and starts the
                        // lookup, with detecting still true.
                        detectLocation(context);
                    }else{
                        if(listener != null) {
                            detecting = false;
                            listener.onError(requestType, -101, "Detect current location failed.");
                        }
                    }
                } else {
                    detecting = false;
                    if(listener != null)
                        listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        });

        try {
            handler.removeCallbacks(networkTimeoutTask);
            handler.removeCallbacks(keyTimeoutTask);
            handler.postDelayed(keyTimeoutTask, timeoutMs);
        }catch (Exception e){}

    }

    /**
     * Fires ten seconds after a lookup is sent. If the response has already set networkDone, it
     * returns; otherwise it marks the lookup done, cancels requests tagged
     * GET_ADDRESS_FROM_NETWORK in BaseApplication's queue and reports failure.
     */
    Runnable networkTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (networkDone)
                return;
            networkDone = true;
            detecting = false;

            DebugLog.loge("Cancel get location from network");

            BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");

            if (listener != null) {
                listener.onError(requestType, -101, "Detect current location failed.");
            }
        }
    };

    /**
     * Same pattern for the key fetch; it also clears keyRequested, so a later detectLocation call
     * can start a new fetch.
     */
    Runnable keyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (keyFetchDone)
                return;
            keyFetchDone = true;
            keyRequested = false;
            detecting = false;

            DebugLog.loge("Cancel get API key");

            BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");

            if (listener != null) {
                listener.onError(requestType, -101, "Detect current location failed.");
            }
        }
    };

}

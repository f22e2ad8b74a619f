/*
 * Application class that keeps a static instance, a static debug flag and one Volley RequestQueue.
 * onCreate stores the instance and installs MultiDex; getRequestQueue builds the queue from the
 * application context on first use, and addToRequestQueue tags and enqueues requests there so they
 * can later be cancelled by tag.
 */
package com.torvavel.weather.forecast.app.network;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class BaseApplication extends android.support.multidex.MultiDexApplication {

    public static final String TAG = BaseApplication.class.getSimpleName();

    private static boolean debugEnabled = false;
    private RequestQueue requestQueue;

    public static boolean isDebugEnabled()
    {
        return debugEnabled;
    }

    public static void enableDebug()
    {
        debugEnabled = true;
    }

    public static void disableDebug()
    {
        debugEnabled = false;
    }


    private static BaseApplication instance;

    public static synchronized BaseApplication getInstance()
    {
        if(instance == null){
            instance = new BaseApplication();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built once on first call and reused after that; it needs the application context, so
            // it must be called only after the application is attached.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG, the simple class name "BaseApplication".
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        android.support.multidex.MultiDex.install(this);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Asks the runtime for a garbage collection when the system reports low memory.
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}

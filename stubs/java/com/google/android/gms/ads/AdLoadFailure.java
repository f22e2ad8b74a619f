// Stand-in for the unavailable Google Mobile Ads service (com.google.android.gms.ads); it never serves an ad.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * The stand-in's only load outcome: the listener current when the main looper runs the posted
 * task hears onAdFailedToLoad(ERROR_CODE_NO_FILL), so a listener set right after loadAd is told too.
 */
final class AdLoadFailure {

    interface ListenerSource {
        AdListener currentListener();
    }

    private static Handler mainHandler;

    private AdLoadFailure() {
    }

    static void post(final ListenerSource source) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = source.currentListener();
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}

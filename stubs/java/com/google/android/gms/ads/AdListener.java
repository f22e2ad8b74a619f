// Stand-in for the unavailable Google Mobile Ads service (com.google.android.gms.ads); it never serves an ad.
package com.google.android.gms.ads;

/**
 * Receives ad load results. The stand-in only ever calls onAdFailedToLoad.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

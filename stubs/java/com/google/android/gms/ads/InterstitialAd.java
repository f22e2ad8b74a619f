// Stand-in for the unavailable Google Mobile Ads service (com.google.android.gms.ads); it never serves an ad.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad that never loads: loadAd reports failure to the listener on the main looper.
 */
public final class InterstitialAd implements AdLoadFailure.ListenerSource {

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public AdListener currentListener() {
        return adListener;
    }

    /**
     * Never reported: no listener can be set here.
     */
    public void loadAd(AdRequest adRequest) {
        AdLoadFailure.post(this);
    }
}

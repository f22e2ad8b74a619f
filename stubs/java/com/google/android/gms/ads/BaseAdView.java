// Stand-in for the unavailable Google Mobile Ads service (com.google.android.gms.ads); it never serves an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * An empty container where an ad would be shown. loadAd never fills it: it reports failure to the
 * listener on the main looper.
 */
public abstract class BaseAdView extends FrameLayout implements AdLoadFailure.ListenerSource {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    BaseAdView(Context context) {
        super(context);
    }

    /**
     * Settable twice here; the SDK throws IllegalStateException then.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public AdListener currentListener() {
        return adListener;
    }

    public void loadAd(AdRequest adRequest) {
        AdLoadFailure.post(this);
    }
}

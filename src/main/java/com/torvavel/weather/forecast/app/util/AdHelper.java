/*
 * Creates ad views and places them into container views, and every load uses the single shared
 * request in adRequest. The create methods start loading at once and return the view hidden
 * (GONE). A caller later passes that view to attachBannerAd or attachNativeAd, which move it into
 * a container and make the container visible. loadAd does both steps in one call and lets the load
 * callbacks show or hide the container. createInterstitialAd returns an interstitial that is
 * already loading, and the caller shows it later.
 */
package com.torvavel.weather.forecast.app.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.tntstudio.weather.R;

public class AdHelper {
    /**
     * Built once and reused by every load call in this class, so all ads are requested with the
     * same default settings.
     */
    public static final AdRequest adRequest = new AdRequest.Builder().build();

    public static void attachNativeAd(ViewGroup viewparent, NativeExpressAdView nativeAdLayout) {
        try {
            if (nativeAdLayout != null) {
                // A view can have only one parent, so the old parent is emptied first; this
                // removes all of that parent's children, not just the ad.
                if (nativeAdLayout.getParent() != null) {
                    ((ViewGroup) nativeAdLayout.getParent()).removeAllViews();
                }
                // Any exception here, including one from a null viewparent, is swallowed and the
                // ad stays unattached.
                viewparent.setVisibility(View.VISIBLE);
                viewparent.removeAllViews();
                viewparent.addView(nativeAdLayout);
            }
        } catch (Exception ex) {
        }
    }

    public static AdView createMediumRectangleAdWithDefaultUnit(Context context, AdListener listener) {
        // The view is built on the application context instead of the given one, and the unit id
        // comes from a string resource.
        return createMediumRectangleAd(context.getApplicationContext(),
                context.getString(R.string.medium_banner_exit_app), listener);
    }

    public static AdView createMediumRectangleAd(Context context, String adUnitId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adUnitId);
        adView.loadAd(adRequest);
        // With a null listener the view gets no listener at all.
        if (listener != null)
            adView.setAdListener(listener);
        // Returned hidden; the attach methods make the container visible but leave this view's own
        // visibility as set here.
        adView.setVisibility(View.GONE);
        return adView;
    }

    public static void attachBannerAd(ViewGroup viewparent, AdView bannerView) {
        if (bannerView != null) {
            try {
                if (bannerView.getParent() != null) {
                    ((ViewGroup) bannerView.getParent()).removeAllViews();
                }
                viewparent.setVisibility(View.VISIBLE);
                viewparent.removeAllViews();
                viewparent.addView(bannerView);
            } catch (Exception ex) {
            }
        }
    }

    public static AdView createBannerAd(Context context, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(context.getResources().getString(R.string.banner_ads));
        adView.setAdListener(listener);
        adView.loadAd(adRequest);
        adView.setVisibility(View.GONE);
        return adView;
    }

    /**
     * Loads an ad of the given unit into the container. The container shows only once the ad has
     * loaded and is hidden when it fails, so an empty ad area takes no space.
     */
    public static void loadAd(final ViewGroup container, String adUnitId) {
        if (container == null) {
            return;
        }
        container.setVisibility(View.GONE);
        AdView adView = new AdView(container.getContext());
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                container.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                container.setVisibility(View.VISIBLE);
            }
        });
        // Any earlier ad in the container is dropped first; the listener is set before loadAd, so
        // no load callback can arrive before it exists.
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(adRequest);
    }

    public static InterstitialAd createInterstitialAd(Context context) {
        InterstitialAd mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(context.getResources().getString(R.string.interstitial_gift));
        // Loading starts at creation, so the returned object may already be loaded by the time the
        // caller shows it.
        mInterstitialAd.loadAd(adRequest);
        return mInterstitialAd;
    }
}

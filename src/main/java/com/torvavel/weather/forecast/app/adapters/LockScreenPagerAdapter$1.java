package com.torvavel.weather.forecast.app.adapters;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.torvavel.weather.forecast.app.weather.WeatherConstants;

/**
 * This listener shows the shared banner ad only after it loads and hides it on failure, so an
 * empty ad area takes no space.
 */
class LockScreenPagerAdapter$1 extends AdListener {

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        // bannerAdView must already be set when this callback runs.
        WeatherConstants.bannerAdView.setVisibility(View.GONE);
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        WeatherConstants.bannerAdView.setVisibility(View.VISIBLE);
    }
}

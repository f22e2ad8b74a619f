// Stand-in for the unavailable Google Mobile Ads service (com.google.android.gms.ads); it never serves an ad.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A banner ad view that stays empty; see BaseAdView.
 */
public final class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }
}

// Stand-in for the unavailable Google Mobile Ads service (com.google.android.gms.ads); it never serves an ad.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A native express ad view that stays empty; see BaseAdView.
 */
public final class NativeExpressAdView extends BaseAdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}

// Stand-in for the unavailable Google Mobile Ads service (com.google.android.gms.ads); it never serves an ad.
package com.google.android.gms.ads;

public class AdRequest {

    /** The error code the stand-in reports for every load: no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

// Stand-in for Google Mobile Ads' AdRequest (play-services-ads). A plain stand-in, not the SDK:
// the request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

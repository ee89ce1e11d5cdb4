// Stand-in for Google Mobile Ads' OnInitializationCompleteListener (play-services-ads). A plain
// stand-in, not the SDK.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}

// Stand-in for Google Mobile Ads' InitializationStatus (play-services-ads). A plain stand-in,
// not the SDK.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}

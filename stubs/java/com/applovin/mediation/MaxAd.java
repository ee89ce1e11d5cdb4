// Stand-in for AppLovin MAX's MaxAd (com.applovin.mediation). A plain stand-in, not the SDK.
package com.applovin.mediation;

public interface MaxAd {
    String getNetworkName();
}

// Stand-in for AppLovin MAX's MaxReward (com.applovin.mediation). A plain stand-in, not the SDK.
package com.applovin.mediation;

public interface MaxReward {
}

// Stand-in for AppLovin MAX's MaxRewardedAdListener (com.applovin.mediation). A plain stand-in,
// not the SDK.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);

    void onRewardedVideoStarted(MaxAd ad);

    void onRewardedVideoCompleted(MaxAd ad);
}

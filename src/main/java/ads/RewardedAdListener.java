/*
 * Receives AppLovin MAX rewarded-ad callbacks for the ad created by RewardedAdLoadTask and writes
 * the results back into the owning AdManager through task.outer. On load it records the mediated
 * network and clears the loading flag. The reward flag is cleared when the video starts and set on
 * onUserRewarded. When the ad is hidden, it requests another load and then either grants the
 * reward or shows the "watch full ad" message.
 */
package ads;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

/**
 * Callback for Applovin RewardedAd
 */
class RewardedAdListener implements MaxRewardedAdListener {
    private final RewardedAdLoadTask task;

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        task.outer.rewardedRetryCount = 0;
        if (AdManager.logEnabled)
            Log.d("AdModule", "RewardedAd AppLovin: Loaded");
        task.outer.applovinRewardedNetwork = maxAd.getNetworkName();
        task.outer.applovinRewardedLoading = false;
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {

    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        // The reload comes before the message and still waits out the rewarded request interval.
        task.outer.loadApplovinRewarded(task.activity);
        if (!task.outer.applovinRewardEarned)
            task.outer.showRewardMessage(2);
        else
            task.outer.showRewardMessage(3);
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
    }

    /**
     * Failures only clear state; the next failed show in showRewardedAd requests a new load.
     */
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        task.outer.applovinRewardedLoading = false;
        task.outer.applovinRewardedNetwork = "";
        if (AdManager.logEnabled)
            Log.d("AdModule", "RewardedAd AppLovin: Failed " + maxError.getMessage());
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        if (AdManager.logEnabled)
            Log.d("AdModule", "RewardedAd AppLovin: DisplayFailed");
        task.outer.loadApplovinRewarded(task.activity);
    }

    @Override
    public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
        task.outer.applovinRewardEarned = true;
    }

    @Override
    public void onRewardedVideoStarted(MaxAd maxAd) {
        task.outer.applovinRewardEarned = false;
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd maxAd) {
    }

    RewardedAdListener(RewardedAdLoadTask task) {
        this.task = task;
    }
}

// Stand-in for Google Mobile Ads' RewardedAd (play-services-ads). A plain stand-in, not the SDK: a
// load with a non-empty ad unit id succeeds, an empty one fails (result on the main looper);
// show() reports "shown" at once and posts the reward and then "dismissed" to the main looper.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private FullScreenContentCallback callback;

    private RewardedAd() {
    }

    /**
     * Context and request go unused; no ad is fetched from a server.
     */
    public static void load(Context context, String adUnitId, AdRequest request, final RewardedAdLoadCallback loadCallback) {
        final boolean ok = adUnitId != null && adUnitId.length() > 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok)
                    loadCallback.onAdLoaded(new RewardedAd());
                else
                    loadCallback.onAdFailedToLoad(new LoadAdError(1, "The ad unit id is empty."));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback c) {
        callback = c;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        final FullScreenContentCallback c = callback;
        c.onAdShowedFullScreenContent();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Every show is rewarded, with an item lacking amount and type; the SDK rewards
                // only when the user earns it.
                rewardListener.onUserEarnedReward(new RewardItem() {
                });
                c.onAdDismissedFullScreenContent();
            }
        });
    }
}

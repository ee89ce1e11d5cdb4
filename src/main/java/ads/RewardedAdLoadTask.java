/*
 * Delayed task that loadApplovinRewarded posts to the main looper. When it runs, it obtains the
 * MAX rewarded ad for its id, attaches a RewardedAdListener bound to this task, and starts a load.
 * It then stores the request time that getRequestDelay reads, even when the id is empty.
 */
package ads;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.ads.MaxRewardedAd;
import com.belderio.core.ICSOpenVPNApplication;

/**
 * RewardedAd loader for Applovin
 */
class RewardedAdLoadTask
        implements Runnable {
    final String adId;
    final AdManager outer;
    final Activity activity;

    RewardedAdLoadTask(AdManager outer, String adId, Activity activity) {
        this.outer = outer;
        this.adId = adId;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!this.adId.equals("")) {
            AdManager.applovinRewardedAd = MaxRewardedAd.getInstance(this.adId, this.activity);
            this.outer.applovinRewardedNetwork = "";
            // The listener keeps this task, so its reloads reuse the same AdManager and Activity.
            AdManager.applovinRewardedAd.setListener(new RewardedAdListener(this));
            AdManager.applovinRewardedAd.loadAd();
            if (AdManager.logEnabled) {
                Log.d("AdModule", "RewardedAd AppLovin: Sent Request");
            }
        }
        ICSOpenVPNApplication.prefsEditor.putString("applovinRewardedAdRequestTime", this.outer.currentTimestamp());
        ICSOpenVPNApplication.prefsEditor.commit();
    }
}

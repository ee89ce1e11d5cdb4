// Stand-in for AppLovin MAX's MaxInterstitialAd (com.applovin.mediation.ads). A plain stand-in,
// not the SDK: a load with a non-empty ad unit id succeeds, an empty one fails (result on the main
// looper); showAd() reports "displayed" at once and posts "hidden" to the main looper. No
// mediated network serves the ad, so its network name is empty.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;
    private boolean ready;
    private final MaxAd ad = new MaxAd() {
        @Override
        public String getNetworkName() {
            return "";
        }
    };

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener l) {
        listener = l;
    }

    public void loadAd() {
        final boolean ok = adUnitId != null && adUnitId.length() > 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = ok;
                if (ok) {
                    listener.onAdLoaded(ad);
                } else {
                    listener.onAdLoadFailed(adUnitId, new MaxError() {
                        @Override
                        public String getMessage() {
                            return "The ad unit id is empty.";
                        }
                    });
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Reports displayed even when no load succeeded, and onAdDisplayFailed is never called here.
     */
    public void showAd() {
        ready = false;
        listener.onAdDisplayed(ad);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdHidden(ad);
            }
        });
    }
}

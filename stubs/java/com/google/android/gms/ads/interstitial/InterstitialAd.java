// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads). A plain stand-in, not the
// SDK: a load with a non-empty ad unit id succeeds, an empty one fails (result on the main
// looper); show() reports "shown" at once and posts "dismissed" to the main looper.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private FullScreenContentCallback callback;

    private InterstitialAd() {
    }

    /**
     * The context and request are ignored and nothing is fetched; the SDK asks its ad server and
     * can fail for reasons besides an empty id.
     */
    public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback loadCallback) {
        final boolean ok = adUnitId != null && adUnitId.length() > 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok)
                    loadCallback.onAdLoaded(new InterstitialAd());
                else
                    loadCallback.onAdFailedToLoad(new LoadAdError(1, "The ad unit id is empty."));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback c) {
        callback = c;
    }

    public void show(Activity activity) {
        final FullScreenContentCallback c = callback;
        c.onAdShowedFullScreenContent();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                c.onAdDismissedFullScreenContent();
            }
        });
    }
}

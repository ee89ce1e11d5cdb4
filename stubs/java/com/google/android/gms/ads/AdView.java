// Stand-in for Google Mobile Ads' banner AdView (play-services-ads). A plain stand-in, not the
// SDK: an empty view; a load with a non-empty ad unit id succeeds, an empty one fails. The result
// reaches the listener on the main looper, unless the view was destroyed first.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId = "";
    private AdListener listener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdListener(AdListener l) {
        listener = l;
    }

    /**
     * No ad size is required here, while the SDK throws IllegalStateException when the ad size or
     * ad unit id is not set before loadAd.
     */
    public void loadAd(AdRequest request) {
        final boolean ok = adUnitId != null && adUnitId.length() > 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;
                if (ok)
                    listener.onAdLoaded();
                else
                    listener.onAdFailedToLoad(new LoadAdError(1, "The ad unit id is empty."));
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}

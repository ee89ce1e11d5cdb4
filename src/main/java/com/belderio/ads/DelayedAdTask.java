/*
 * Runnable posted by scheduleAdShow that hands the chain call to the UI thread; for the primary
 * order it also reposts itself, so that order repeats.
 */
package com.belderio.ads;

class DelayedAdTask implements Runnable {
    final AdModule adModule;
    final String adNetwork;
    final int adOrderType;
    final int adOrderWaterfallType;

    DelayedAdTask(AdModule adModule, String adNetwork, int adOrderType, int adOrderWaterfallType) {
        this.adModule = adModule;
        this.adNetwork = adNetwork;
        this.adOrderType = adOrderType;
        this.adOrderWaterfallType = adOrderWaterfallType;
    }

    @Override
    public void run() {
        AdModule.sActivity.runOnUiThread(new UiThreadAdTask(this));
        if (AdConstants.PRIMARY_ORDER == this.adOrderType) {
            // retryDelayMillis is read on each run.
            AdModule.sHandler.postDelayed(this, AdModule.retryDelayMillis);
        }
    }
}

package com.belderio.ads;

class DelayedAdTask implements Runnable {
    final AdModule adModule;
    final String adKey;
    final int adSource;
    final int orderFlag;

    DelayedAdTask(AdModule adModule, String adKey, int adSource, int orderFlag) {
        this.adModule = adModule;
        this.adKey = adKey;
        this.adSource = adSource;
        this.orderFlag = orderFlag;
    }

    @Override
    public void run() {
        // The chain always runs on the UI thread. A primary task then reposts itself every
        // retryDelayMillis for good.
        AdModule.sActivity.runOnUiThread(new UiThreadAdTask((this)));
        if (AdConstants.PRIMARY_ORDER == this.adSource) {
            AdModule.sHandler.postDelayed(this, AdModule.retryDelayMillis);
        }
    }
}

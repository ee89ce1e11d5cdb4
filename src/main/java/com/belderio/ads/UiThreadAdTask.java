/*
 * Runs on the UI thread and calls showAdChain with the network, order and waterfall type held by
 * its DelayedAdTask.
 */
package com.belderio.ads;

class UiThreadAdTask implements Runnable {
    final DelayedAdTask delayedTask;

    UiThreadAdTask(DelayedAdTask delayedTask) {
        this.delayedTask = delayedTask;
    }

    @Override
    public void run() {
        this.delayedTask.adModule.showAdChain(this.delayedTask.adNetwork, this.delayedTask.adOrderType, this.delayedTask.adOrderWaterfallType);
    }
}

/*
 * Runs on the UI thread after an analytics upload threw, and exits the app only if exit was
 * requested.
 */
package com.belderio.activities;

class ExitAfterUploadFailureRunnable implements Runnable {
    final AnalyticsUploader uploader;

    @Override
    public void run() {
        if (uploader.exitAfterUpload) {
            uploader.activity.exitApp();
        }
    }

    ExitAfterUploadFailureRunnable(AnalyticsUploader uploader) {
        this.uploader = uploader;
    }
}

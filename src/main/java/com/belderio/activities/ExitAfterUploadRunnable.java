/*
 * Runs on the UI thread after the upload finishes or is skipped, and exits the app only if exit
 * was requested.
 */
package com.belderio.activities;

class ExitAfterUploadRunnable implements Runnable {
    final AnalyticsUploader uploader;

    @Override
    public void run() {
        if (uploader.exitAfterUpload) {
            uploader.activity.exitApp();
        }
    }

    ExitAfterUploadRunnable(AnalyticsUploader uploader) {
        this.uploader = uploader;
    }
}

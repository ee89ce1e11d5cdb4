/*
 * Runs after a failed upload and closes the app through the uploader's activity only if
 * exitAfterUpload is set.
 */
package com.belderio.activities;

class UploadFailureTask implements Runnable {

    final AnalyticsUploader uploader;

    UploadFailureTask(AnalyticsUploader uploader){
        this.uploader = uploader;

    }

    @Override
    public void run(){
        if (uploader.exitAfterUpload)
            uploader.activity.exitApp();
    }
}

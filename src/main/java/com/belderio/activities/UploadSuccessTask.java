/*
 * Runs after a successful upload and closes the app through the uploader's activity only if
 * exitAfterUpload is set.
 */
package com.belderio.activities;

class UploadSuccessTask implements Runnable {

    final AnalyticsUploader uploader;

    UploadSuccessTask(AnalyticsUploader uploader){
        this.uploader = uploader;

    }

    @Override
    public void run(){
        if (uploader.exitAfterUpload)
            uploader.activity.exitApp();
    }
}

package com.belderio.activities;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class UploadHostnameVerifier implements HostnameVerifier {
    final AnalyticsUploader uploader;

    @Override
    public boolean verify(String s, SSLSession sslSession) {
        HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
        return hv.verify(s, sslSession);
    }

    UploadHostnameVerifier(AnalyticsUploader inst) {
        uploader = inst;
    }
}

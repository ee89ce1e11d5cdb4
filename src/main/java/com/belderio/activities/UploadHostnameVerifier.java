/*
 * Hostname check installed on the analytics upload connection. It returns exactly what the
 * platform default verifier decides for the host name and TLS session.
 */
package com.belderio.activities;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class UploadHostnameVerifier implements HostnameVerifier {
    final AnalyticsUploader uploader;

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        // Delegates on every call, so hosts are accepted or rejected exactly as on a connection
        // without a custom verifier.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
    }

    UploadHostnameVerifier(AnalyticsUploader uploader) {
        this.uploader = uploader;
    }
}

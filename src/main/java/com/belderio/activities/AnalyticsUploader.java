/*
 * Builds one analytics report and POSTs it, meant to run on a background thread
 * (MainActivity.uploadAnalytics hands it to AsyncTask). It reads device and app fields from the
 * shared MainActivity.prefs and wraps the JSON entries from logFile.txt in a "log" array. The
 * report is Base64-encoded and sent as a single form field. After the request, or straight away
 * when sendAnalytics is off, it posts ExitAfterUploadRunnable to the UI thread. If anything
 * throws, it posts ExitAfterUploadFailureRunnable instead. Both runnables read exitAfterUpload, so
 * the caller decides up front whether the app closes when the work ends.
 */
package com.belderio.activities;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import org.apache.commons.codec.binary.Base64;

import java.io.DataOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * Holds the activity whose files directory, log reader and exit method are used, plus the flag the
 * two follow-up runnables read.
 */
class AnalyticsUploader implements Runnable {
    final MainActivity activity;
    final boolean exitAfterUpload;

    @Override
    public void run() {
        try {
            // With analytics off, nothing is sent and analyticsTime is left untouched, but the
            // exit runnable below still runs.
            if (MainActivity.sendAnalytics) {
                String analyticsUrl = "";
                // An empty or missing "analyticsAPI" leaves the URL empty, so new URL("") throws
                // and control goes to the failure runnable.
                if (MainActivity.prefs.getString("analyticsAPI", "").length() > 0) {
                    analyticsUrl = MainActivity.prefs.getString("analyticsAPI", "");
                }
                // Device, OS level and app version are seeded only while "app_name" is still
                // empty. After that the stored values are reused as they are, even if the OS is
                // later upgraded.
                if (MainActivity.prefs.getString("app_name", "").equals("")) {
                    MainActivity.prefsEditor.putString("device", Build.MODEL);
                    MainActivity.prefsEditor.putString("app_name", "com.belderio");
                    MainActivity.prefsEditor.putString("os", String.valueOf(android.os.Build.VERSION.SDK_INT));
                    MainActivity.prefsEditor.putString("app_version", "3.0.69");
                    MainActivity.prefsEditor.commit();
                }
                // With no log file, logFile stays null and the concatenation below writes the
                // literal null, giving the valid array [null].
                String logFile = null;
                File log = new File(activity.getApplicationContext().getFilesDir(), "logFile.txt");
                if (log.exists()) {
                    logFile = activity.readLogFile(activity.getApplicationContext(), "logFile.txt");
                }

                String appInstalledTime = "";
                String appUpdatedTime = "";
                try {
                    // Install and update times are formatted in GMT+6, the same pattern and zone
                    // as MainActivity.currentTimestamp. If the package lookup fails, both stay
                    // empty strings.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+6"));
                    PackageInfo packageInfo = MainActivity.currentActivity.getPackageManager().getPackageInfo(MainActivity.currentActivity.getPackageName(), 0);
                    appInstalledTime = simpleDateFormat.format(new Date(packageInfo.firstInstallTime));
                    appUpdatedTime = simpleDateFormat.format(new Date(packageInfo.lastUpdateTime));
                } catch (Exception ignored) {
                }
                String value = "";
                value += "{\n";
                value += " \"u_id\":" + "\"" + MainActivity.prefs.getString("android_id", "") + "\",\n";
                value += "  \"device\":" + "\"" + MainActivity.prefs.getString("device", "") + "\",\n";
                value += "  \"platform\":" + "\"" + MainActivity.platform + "\",\n";
                value += "  \"os\":" + "\"" + MainActivity.prefs.getString("os", "") + "\",\n";
                value += "  \"appname\":" + "\"" + MainActivity.prefs.getString("app_name", "") + "\",\n";
                value += "  \"app_version\":" + "\"" + MainActivity.prefs.getString("app_version", "") + "\",\n";
                value += "  \"firstInstallTime\":" + "\"" + appInstalledTime + "\",\n";
                value += "  \"lastUpdateTime\":" + "\"" + appUpdatedTime + "\",\n";
                value += "  \"fcm_number\":" + "\"" + MainActivity.prefs.getString("fcmNumber", "") + "\",\n";
                value += "  \"log\": [\n" + logFile + "  ]\n";
                value += "}";
                // Body example: a report whose UTF bytes encode to "eyJ1..." is sent as
                // "a=eyJ1...". String.getBytes uses the platform default charset.
                String data = "a=" + new String(Base64.encodeBase64(value.getBytes()));
                HostnameVerifier hostnameVerifier = new UploadHostnameVerifier(this);
                URL url = new URL(analyticsUrl);
                URLConnection urlConn = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                HttpsURLConnection conn = (HttpsURLConnection) urlConn;
                conn.setRequestMethod("POST");
                // Content-Length is the byte count of the ASCII body, which matches what
                // writeBytes writes, since Base64 output and "a=" are single-byte characters.
                int postDataLength = data.getBytes().length;
                conn.setRequestProperty("Content-Length", "" + postDataLength);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // The verifier is set before getOutputStream, which is the call that opens the
                // connection and runs the TLS handshake.
                conn.setHostnameVerifier(hostnameVerifier);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(data);
                wr.flush();
                wr.close();
                Log.i("STATUS", String.valueOf(conn.getResponseCode()));
                Log.i("MSG", conn.getResponseMessage());
                // Only a 2xx answer means the server has the log; else it stays for the next upload.
                boolean uploaded = conn.getResponseCode() / 100 == 2;
                conn.disconnect();
                if (uploaded) {
                    activity.deleteFile(new File(activity.getApplicationContext().getFilesDir(), "logFile.txt"));
                }
                // analyticsTime is stored after any completed request, whether 2xx or not.
                // MainActivity.writeConnectionLog measures the next upload interval from it, so a
                // non-2xx answer still restarts the wait.
                MainActivity.prefsEditor.putString("analyticsTime", activity.currentDate());
                MainActivity.prefsEditor.commit();
            }
            // Reached both after an upload and when analytics is off. The runnable only exits the
            // app if exitAfterUpload was set.
            activity.runOnUiThread(new ExitAfterUploadRunnable(this));
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as a bad URL, no network, or a cast failure when the URL is not
            // https, skips the analyticsTime update and the log deletion.
            activity.runOnUiThread(new ExitAfterUploadFailureRunnable(this));
        }
    }

    AnalyticsUploader(MainActivity mainActivity, boolean exit) {
        activity = mainActivity;
        exitAfterUpload = exit;
    }
}

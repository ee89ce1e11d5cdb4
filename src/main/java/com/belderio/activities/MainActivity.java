/*
 * Main VPN screen and the hub of shared static state: onCreate loads the "MyPrefsVPN" preferences
 * into the static prefs and prefsEditor that every class here uses, wires up free-time buttons,
 * ads and views, registers a connectivity receiver, and then either opens an SSH port forward
 * (protocol "P3") or adds the server-list tab. updateState receives VPN state changes, maps them
 * onto statusText and currentStatus, and calls onConnectionChanged once per transition into or out
 * of "Connected". On disconnect, onConnectionChanged records timings and traffic, and
 * writeConnectionLog appends a JSON entry to logFile.txt. When enough time has passed since
 * analyticsTime, writeConnectionLog starts an AnalyticsUploader, which sends and then clears that
 * file. onCreate must run before anything reads prefs.
 */
package com.belderio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.belderio.Ads.SplashActivity;
import com.belderio.R;
import com.belderio.core.ICSOpenVPNApplication;
import com.belderio.core.NativeUtils;
import com.belderio.core.ProtocolSettings;
import com.belderio.core.ConnectionStatus;
import com.belderio.core.VpnStateManager;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import ads.AdManager;
import ads.AdPreloader;
import ads.FreeTimeManager;

import app.picker.ProfileListFragment;


import tabs.SlidingTabStrip;
import tabs.TabPagerAdapter;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements VpnStateManager.StateListener {
    /**
     * Shared editor over prefs. Every writer commits synchronously right after putting values.
     * onCreate and every updateState call replace it with a fresh editor.
     */
    public static SharedPreferences.Editor prefsEditor;
    public static FreeTimeManager freeTimeManager;

    public static AdPreloader adPreloader;
    /**
     * Bound only when "freetimeEnable" is "true". The offer listeners that use them are attached
     * in that same branch.
     */
    static Button oneHourButton, twoHourButton;

    public static TextView statusTempText;
    public static String[] defaultServerIps = {"203.0.113.10"};
    public static String[] fallbackServerIps = {"203.0.113.10"};
    /**
     * Mirrors statusTempText's text. onBackPressed, showServerList, onResume and updateState
     * compare it against the literal "Not connected" (lower-case c), while onConnectionChanged is
     * called with "Not Connected".
     */
    public static String currentStatus = "Not connected", notConnectedStatus = "Not Connected";
    public static Boolean disconnecting = false;
    public static Boolean reconnectFlag = false;

    /**
     * Acts only when loadingAdPending is set and a "primaryLoadingAd" unit is configured. The show
     * time is committed before the type-3 interstitial is scheduled.
     */
    public void showLoadingAd() {
        if (loadingAdPending) {
            if (prefs.getString("primaryLoadingAd", "").length() > 0) {
                prefsEditor.putString("loading_ad_show_time", currentDate());
                prefsEditor.commit();

                ICSOpenVPNApplication.adManager.scheduleInterstitial(MainActivity.currentActivity,
                        prefs.getString("primaryLoadingAd", ""), 3, 0);
            }
        }
    }

    public static Boolean loadingAdPending = false;
    /**
     * Static, so it survives activity recreation. It is true from the reported connect until the
     * matching disconnect, and stops onConnectionChanged from running twice for one session.
     */
    static boolean connectNotified = false;
    public static Activity currentActivity = null;
    public static String networkType = "", networkIp = "", deviceNetwork = "", lastStatusText = "";
    /**
     * sshHost and sshPort come from fields 2 and 4 of the space-separated "serverIPSSH" line. An
     * empty sshHost means it has not been resolved yet.
     */
    public static String keyCode = "123456789", serverCountry = "", sshHost = "", sshPort = "", sshPortAlt = "", defaultSshPort = "22", fallbackPort = "47945";
    /**
     * localPort is written by probePort: the port number as text when the bind succeeded, "" when
     * it failed. The search loops stop on the first non-empty value.
     */
    public static String localPort = "", appCode = "gl", lastLocation = "";
    /**
     * Only one live SSH session is kept. forwardPort disconnects the previous one before opening
     * another.
     */
    static Session sshSession = null;
    /**
     * Per-instance guard, reset on every status other than Connected. It keeps repeated Connected
     * updates within one instance from re-running the connect handling.
     */
    boolean connectedNotified = false;
    public static boolean sendEnabled = true, loggingEnabled = true, retryEnabled = true, autoConnectEnabled = true, serviceRunning = true, analyticsEnabled = false;
    public static boolean vpnConnectedFlag = false, bootFlag = false;
    public static String appFlavor = "gl";
    private ImageButton serverButton = null;
    public String protocolChoice = "3";
    String locationApiUrl = "";
    int timeoutMs = 5000;
    /**
     * True while the server-list tab still has to be added. It is cleared as the tab is added, and
     * set again in onDestroy, and in onCreate and onStart when connected, so a new instance
     * rebuilds the tab.
     */
    public boolean showServerList = true;
    private static final String logTag = MainActivity.class.getSimpleName();
    public static int bannerIntervalMillis = 480 * 1000;
    public static boolean isExiting = false;
    public static long bannerDelayMillis = 0;
    public static long lastDisconnectMillis = 0;
    public static long pollInterval = 720000;
    public static long sessionStartMillis = 0;
    public static long sessionEndMillis = 0;
    public static String  udpPort = "4500";
    public static String platform = "android", installType = "", networkLabel = "";
    public static String connectTime = "", disconnectTime = "";
    public static String disconnectDate, connectDate, durationSeconds = "", uploadKb = "", downloadKb = "";
    public static String vpnIp = "", protocolId = "";
    /**
     * Loaded in onCreate from "sendAnalytics" (default "true"). When false, AnalyticsUploader
     * sends nothing.
     */
    public static boolean sendAnalytics = false;
    public static String connectDate2 = "", pendingMessage = "", lastMessage = "";
    public static boolean connectionLost = false, networkConnected = false, firstRun = true, sshStarted = false, proxyRunning = false, reconnecting = false;
    static boolean loggingStarted = false;
    public static boolean freeTimeActive = false;
    static boolean adShown = false;
    public static String sessionCount = "0";
    /**
     * The default is replaced in onCreate by the number parsed from "analytics_Time".
     * writeConnectionLog compares it with the raw result of elapsedTime.
     */
    public static int maxLogMinutes = 48 * 60;
    public static int retryDelayMs = 60 * 1000;
    public static boolean userExit = false;
    public static String protocolPref = "";
    /**
     * Static, so only the first writeConnectionLog in a process marks appType "New", and every
     * later entry is "Old".
     */
    static int runCount = 0;
    public static boolean exclusionTest = false;
    public static SharedPreferences prefs;
    public static ImageButton serverSelectButton = null;
    public static TextView serverTypeText = null;
    public static boolean stateReady = false;
    public static MainActivity instance = null;
    public static List<String> serverList = new ArrayList<String>();
    public static List<String> serverNames = new ArrayList<String>();
    public static List<String> serverAddresses = new ArrayList<String>();
    public static String lastIp = "", disconnectCause = "";
    /**
     * Replaced in onCreate from "freetimeInitialDuration" when free time is enabled, and handed to
     * a newly created FreeTimeManager.
     */
    public static long freeTimeDuration = 3600000;
    public static TextView freeTimeText;
    public static TextView statusText;
    public static TextView expireText;
    public static RelativeLayout freeTimeView;
    public static LinearLayout bannerContainer;
    static boolean startupDone = false;
    static Handler mainHandler;
    public static boolean isVisible = false;

    private ProgressBar loadingBar;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private TextView settingsNameText = null;
    int retryCount = 0;
    boolean paused = false;
    /**
     * One-shot per process: only the first updateState call can run the crash-recovery logging for
     * a stale "connected" status.
     */
    static boolean connectionHandled = false;


    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * Gives date2 minus date1 in milliseconds. Because timeUnit is both the source and the target
     * unit, convert returns its input unchanged, whatever unit is passed. For example, 10:00:00 to
     * 10:05:30 gives 330000, which callers divide by 1000 to get "330". The result is negative
     * when date2 is earlier.
     */
    public static long elapsedTime(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, timeUnit);
    }

    /**
     * Lines are joined with no separator, so a multi-line JSON reply becomes one line, which the
     * JSON parser accepts. An IOException part-way through returns whatever was read so far. The
     * stream is not closed here; callers disconnect the connection.
     */
    public static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Turns the session values that onConnectionChanged or updateState have just filled in
     * (connect and disconnect times, duration, traffic, cause) into one JSON entry appended to
     * logFile.txt. It then zeroes the per-entry ad counters and may start an analytics upload. It
     * must run after those fields are set, or it logs stale values from the previous session.
     */
    private void writeConnectionLog() {
        String proto = prefs.getString("currentProto", "");
        String error = prefs.getString("apiExceptionR", "");
        String gitexceptionR = prefs.getString("gitExceptionR", "");
        String appType = "";
        // "NewInstalled" is written once per install, so installType is "New" only on the first
        // log entry ever and "Old" until the app data is cleared. A local editor shadows the
        // static one here.
        if (prefs.getString("NewInstalled", "").length() == 0) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("NewInstalled", "New");
            prefsEditor.commit();
            installType = "New";
        } else {
            installType = "Old";
        }

        if (runCount == 0) {
            runCount++;
            appType = "New";
        } else {
            appType = "Old";
        }

        // Any network type other than "MobileData", including an empty one, is labelled WiFi.
        networkLabel = networkType.equals("MobileData") ? "MobileData" : "WiFi";
        if (proto.equals("P3")) {
            protocolId = "3";
            String[] splitStr = prefs.getString("serverIPSSH", "").replaceAll("\\n", "").split("\\s+");
            if (splitStr.length > 2) {
                vpnIp = splitStr[2];
            }

        } else if (proto.equals("P5")) {
            protocolId = "5";
            String[] splitStr = prefs.getString("serverIPUDP", "").replaceAll("\\n", "").split("\\s+");
            if (splitStr.length > 2) {
                vpnIp = splitStr[2];
            }

        } else if (proto.equals("P7")) {
            protocolId = "7";
            String[] splitStr = prefs.getString("serverIPUDP", "").replaceAll("\\n", "").split("\\s+");
            if (splitStr.length > 2) {
                vpnIp = splitStr[2];
            }

        } else if (proto.equals("P8")) {
            protocolId = "8";
            String[] splitStr = prefs.getString("serverIPUDP", "").replaceAll("\\n", "").split("\\s+");
            if (splitStr.length > 2) {
                vpnIp = splitStr[2];
            }

        }

        // If the looked-up public IP differs from vpnIp, it is taken as the user's own network and
        // cached. If it equals vpnIp, the lookup saw the tunnel address, so the cached pre-VPN
        // location is restored instead (defaulting to "Unknown").
        if (!SplashActivity.apiQuery.equals(vpnIp)) {
            prefsEditor.putString("network_ip", SplashActivity.apiQuery);
            prefsEditor.putString("isp_name", SplashActivity.apiIsp);
            prefsEditor.putString("city", SplashActivity.apiCity);
            prefsEditor.putString("country", SplashActivity.apiCountryCode);
            prefsEditor.commit();
        } else {
            SplashActivity.apiQuery = prefs.getString("network_ip", "Unknown");
            SplashActivity.apiIsp = prefs.getString("isp_name", "Unknown");
            SplashActivity.apiCity = prefs.getString("city", "Unknown");
            SplashActivity.apiCountryCode = prefs.getString("country", "Unknown");
        }


        // The file is created first so that file.length() below reflects real content. An
        // IOException here is ignored, and the writer below then creates the file or throws.
        File file = new File(getApplicationContext().getFilesDir(), "logFile.txt");
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
        }

        try {
            // Append mode keeps earlier entries. Opening a FileWriter for append does not
            // truncate, so the length read next is still the size of the previous content.
            BufferedWriter logOut = new BufferedWriter(new FileWriter(file, true));
            long length = file.length();
            long elapsedMinutes = 0L;
            String json = "";
            // Entries are separated by ",\n" and have no enclosing brackets. AnalyticsUploader
            // adds them inside "log": [ ... ]. An empty file gets no leading comma, so the array
            // stays valid.
            if (length > 0) {
                logOut.write(",\n");
            }
            // The four location strings come from the external lookup and pass through
            // JSONObject.quote, which escapes them and adds the surrounding quotes. The other
            // fields are placed between literal quotes as they are.
            json = "    {\n" +
                    "      \"country\": " + JSONObject.quote(SplashActivity.apiCountryCode) + ",\n" +
                    "      \"city\": " + JSONObject.quote(SplashActivity.apiCity) + ",\n" +
                    "      \"isp_name\": " + JSONObject.quote(SplashActivity.apiIsp) + ",\n" +
                    "      \"network_ip\": " + JSONObject.quote(SplashActivity.apiQuery) + ",\n" +
                    "      \"connect_time\": \"" + connectTime + "\",\n" +
                    "      \"disconnect_time\": \"" + disconnectTime + "\",\n" +
                    "      \"duration\": \"" + durationSeconds + "\",\n" +
                    "      \"disconnectCause\": \"" + disconnectCause + "\",\n" +
                    "      \"up_data\": \"" + uploadKb + "\",\n" +
                    "      \"down_data\": \"" + downloadKb + "\",\n" +
                    "      \"vpn_ip\": \"" + vpnIp + "\",\n" +
                    "      \"errorAPI\": \"" + error + "\",\n" +
                    "      \"errorGit\": \"" + gitexceptionR + "\",\n" +
                    "      \"proto\": \"" + protocolId + "\",\n" +
                    "      \"app_info\": \"" + installType + "\",\n" +
                    "      \"appType\": \"" + appType + "\",\n" +
                    "      \"device_network\": \"" + deviceNetwork + "\",\n" +
                    "      \"type\": \"0\",\n" +
                    "      \"playStore\": \"" + NativeUtils.getAppStatus() + "\",\n" +
                    "      \"loadingAdCount\": \"" + prefs.getInt("countLoadingInterstitial", 0) + "\",\n" +
                    "      \"interstitialAdCount\": \"" + prefs.getInt("countInterstitialAd", 0) + "\",\n" +
                    "      \"connectedAdCount\": \"" + prefs.getInt("countConnectedInterstitial", 0) + "\",\n" +
                    "      \"disconnectedAdCount\": \"" + prefs.getInt("countDisconnectedInterstitial", 0) + "\",\n" +
                    "      \"rewardedAdCount\": \"" + prefs.getInt("countRewardAdCount", 0) + "\",\n" +
                    "      \"freeTimeInterstitialAdCount\": \"" + prefs.getInt("countFreeTimeInterstitialAd", 0) + "\",\n" +
                    "      \"freeTimeInterstitialAdRequestCount\": \"" + prefs.getInt("countFreeTimeInterstitialAdRequest", 0) + "\",\n" +
                    "      \"freeTimeRewardedAdRequestCount\": \"" + prefs.getInt("countFreeTimeRewardedAdRequest", 0) + "\",\n" +
                    "      \"connectedAdRequestCount\": \"" + prefs.getInt("countConnectedAdRequest", 0) + "\",\n" +
                    "      \"disconnectedAdRequestCount\": \"" + prefs.getInt("countDisconnectedAdRequest", 0) + "\",\n" +
                    "      \"interstitialAdRequestCount\": \"" + prefs.getInt("countInterstitialAdRequest", 0) + "\",\n" +
                    "      \"loadingAdRequestCount\": \"" + prefs.getInt("countLoadingAdRequest", 0) + "\",\n" +

                    "      \"loadingAdProviderList\": \"" + prefs.getString("listLoadingAdProvider", "") + "\",\n" +
                    "      \"interstitialAdProviderList\": \"" + prefs.getString("listInterstitialAdProvider", "") + "\",\n" +
                    "      \"connectedAdProviderList\": \"" + prefs.getString("listConnectedAdProvider", "") + "\",\n" +
                    "      \"disconnectedAdProviderList\": \"" + prefs.getString("listDisconnectedAdProvider", "") + "\",\n" +
                    "      \"rewardedAdProviderList\": \"" + prefs.getString("listRewardedAdProvider", "") + "\",\n" +
                    "      \"freeTimeInterstitialAdProviderList\": \"" + prefs.getString("listFreeTimeInterstitialAdProvider", "") + "\"\n" +
                    "    }";

            logOut.write(json);
            logOut.close();
            // Counters and provider lists are zeroed only after the entry has been written, so
            // each entry carries the counts since the previous one. If the write throws, this is
            // skipped and the counts roll into the next entry.
            prefsEditor.putInt("countLoadingInterstitial", 0);
            prefsEditor.putInt("countInterstitialAd", 0);
            prefsEditor.putInt("countConnectedInterstitial", 0);
            prefsEditor.putInt("countDisconnectedInterstitial", 0);
            prefsEditor.putInt("countRewardAdCount", 0);
            prefsEditor.putInt("countFreeTimeInterstitialAdRequest", 0);
            prefsEditor.putInt("countFreeTimeInterstitialAd", 0);
            prefsEditor.putInt("countFreeTimeRewardedAdRequest", 0);
            prefsEditor.putInt("countConnectedAdRequest", 0);
            prefsEditor.putInt("countDisconnectedAdRequest", 0);
            prefsEditor.putInt("countInterstitialAdRequest", 0);
            prefsEditor.putInt("countLoadingAdRequest", 0);

            prefsEditor.putString("listLoadingAdProvider", "");
            prefsEditor.putString("listInterstitialAdProvider", "");
            prefsEditor.putString("listConnectedAdProvider", "");
            prefsEditor.putString("listDisconnectedAdProvider", "");
            prefsEditor.putString("listRewardedAdProvider", "");
            prefsEditor.putString("listFreeTimeInterstitialAdProvider", "");
            prefsEditor.commit();
            if (analyticsEnabled) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
                try {
                    // Both sides are parsed with the same MM/dd/yyyy pattern that currentDate
                    // produces. A missing "analyticsTime" falls back to a fixed early default,
                    // giving a large gap. A parse failure leaves elapsedMinutes at 0, so no upload
                    // happens.
                    Date first = simpleDateFormat.parse(currentDate());
                    Date second = simpleDateFormat.parse(prefs.getString("analyticsTime", "01/01/2001 00:00:00"));
                    elapsedMinutes = elapsedTime(second, first, TimeUnit.MINUTES);
                } catch (Exception e) {
                }
                File log = new File(getApplicationContext().getFilesDir(), "logFile.txt");
                // The upload is started with exit=false, so the app keeps running. The log file is
                // deleted only after a 2xx reply.
                if ((elapsedMinutes > maxLogMinutes) && log.exists()) {
                    uploadAnalytics(false);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Binds a ServerSocket and closes it at once; a successful bind means the port was free at
     * that moment. For example, if 10000 is busy and 10001 binds, callers looping from 10000 end
     * with localPort "10001".
     */
    public static void probePort(int port) {
        try {
            ServerSocket ss = new ServerSocket(port);
            ss.close();
            localPort = "" + port;
        } catch (IOException ex) {
            localPort = "";
        }
    }

    /**
     * Lines are concatenated with no newline, so the ",\n" separators become plain commas. The
     * result is still a valid comma-separated list of JSON objects. If the file is missing or
     * unreadable, the error is logged and "" is returned.
     */
    final String readLogFile(Context context, String fileName) {
        String ret = "";
        try {
            InputStream inputStream = context.openFileInput("logFile.txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * Sends a fire-and-forget GET on the AsyncTask pool. It is called from onConnectionChanged
     * when "exclusion_test_enable" is true. The protocol is captured on the calling thread before
     * the task runs.
     */
    public void sendFeedback() {
        final String protocol = prefs.getString("currentProto", "");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (protocol.equals("P3")) {
                        // A cached line with fewer than three fields throws
                        // ArrayIndexOutOfBoundsException, which the catch below logs, and no
                        // request is made.
                        String[] vpnIpStr = prefs.getString("serverIPSSH", "").replaceAll("\\n", "").split("\\s+");
                        vpnIp = vpnIpStr[2];
                    } else if (protocol.equals("P5")) {
                        String[] vpnIpStr = prefs.getString("serverIPUDP", "").replaceAll("\\n", "").split("\\s+");
                        vpnIp = vpnIpStr[2];
                    } else if (protocol.equals("P7")) {
                        String[] vpnIpStr = prefs.getString("serverIPUDP", "").replaceAll("\\n", "").split("\\s+");
                        vpnIp = vpnIpStr[2];
                    } else if (protocol.equals("P8")) {
                        String[] vpnIpStr = prefs.getString("serverIPUDP", "").replaceAll("\\n", "").split("\\s+");
                        vpnIp = vpnIpStr[2];
                    }

                    URL url = new URL(prefs.getString("feedbackAPI", "") + "appName:" + prefs.getString("app_name", "") + "_deviceId:" + prefs.getString("android_id", "") + "_vpnIP:" + vpnIp + "_protoName:" + protocol + "_appVersion:" + prefs.getString("app_version", ""));
                    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                            return hv.verify(s, sslSession);
                        }
                    };
                    // The Firebase Performance wrapper only instruments the connection. The cast
                    // means a non-https URL throws ClassCastException, which lands in the catch.
                    HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.connect();
                    // Getting the input stream waits for the response status. The body is not
                    // read, and the reader is closed at once.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    reader.close();
                    urlConnection.disconnect();
                } catch (Exception ex) {
                    Log.e(logTag, "Exception: " + ex);
                }
            }
        });
    }

    /**
     * Called last in onCreate, after viewPager and pagerAdapter exist, because its callbacks use
     * them. It also starts the banner and sets reconnecting.
     */
    void startSshTunnel() {
        reconnecting = true;
        ICSOpenVPNApplication.adManager.startBanner(currentActivity);

        // For P3 with an unresolved host, it parses "serverIPSSH" on single spaces, finds a free
        // local port, and then forwards remote 443 in the background before adding the list tab.
        // If sshHost is already set, P3 does nothing further here. Other protocols add the tab
        // straight away.
        if (prefs.getString("currentProto", "").equals("P3")) {
            if (sshHost.length() == 0) {
                String[] addresslist = prefs.getString("serverIPSSH", "").split(" ");
                if (addresslist.length > 4) {
                    sshHost = addresslist[2];
                    sshPort = addresslist[4];
                }
                // find a free local port for the forwarded tunnel
                int idx = 10000;
                // The search has no upper bound: it tries 10000, 10001 and so on until one binds.
                while (true) {
                    probePort(idx);
                    if (localPort.length() > 0) {
                        break;
                    } else {
                        idx++;
                    }
                }
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The tab is added after forwardPort returns, whether it returned a port
                        // or 0.
                        forwardPort(443, Integer.parseInt(localPort));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (showServerList) {
                                    showServerList = false;
                                    pagerAdapter.addTab(R.string.vpn_list_title, ProfileListFragment.class);
                                    viewPager.setAdapter(pagerAdapter);
                                    viewPager.populate();
                                    SlidingTabStrip tabs = (SlidingTabStrip) findViewById(R.id.sliding_tabs);
                                    tabs.setViewPager(viewPager);
                                }
                            }
                        });
                    }
                });
            }
        } else {
            showServerList();
        }
    }

    /**
     * Disables the button for "freetimeAdInterval" milliseconds, then restores the "+label" text
     * and makes it clickable again. Each tick shows whole seconds plus one; for example, 2500 ms
     * left shows "3s". An empty or non-numeric preference throws NumberFormatException.
     */
    void startButtonCountdown(final Button btn, final String label) {
        btn.setClickable(false);
        new CountDownTimer(Long.parseLong(prefs.getString("freetimeAdInterval", "")), 1000) {
            @Override
            public void onFinish() {
                btn.setText("+" + label);
                btn.setClickable(true);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                btn.setText(millisUntilFinished / 1000 + 1 + "s");
            }
        }.start();
    }

    /**
     * adType 6 picks the first entry of "freetimeDuration" and "freetimeButtonText", and 5 picks
     * the second. Any other type adds 0 and shows a toast with empty text. With the defaults, type
     * 5 adds 3600000 ms and the toast reads " 1 hour added successfully.", the leading space
     * coming from the comma split.
     */
    public static void addFreeTime(int adType) {
        String[] btnText = prefs.getString("freetimeButtonText", "2 hours, 1 hour").split(",");
        String[] durations = prefs.getString("freetimeDuration", "7200000,3600000").split(",");
        Long duration = 0L;
        String text = "";
        if (adType == 6) {
            duration = Long.parseLong(durations[0]);
            text = btnText[0];
        } else if (adType == 5) {
            duration = Long.parseLong(durations[1]);
            text = btnText[1];
        }
        // A negative balance is clamped to 0 first, so overrun time does not reduce the grant. For
        // example, -5000 plus 3600000 gives 3600000, not 3595000.
        if (FreeTimeManager.remainingMillis < 0) {
            FreeTimeManager.remainingMillis = 0;
        }
        FreeTimeManager.remainingMillis = FreeTimeManager.remainingMillis + duration;
        freeTimeManager.save();
        final String finalText = text;
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(currentActivity, finalText + " added successfully.", Toast.LENGTH_SHORT).show();
            }
        });
        freeTimeManager.pause();
        freeTimeManager.resume();
    }


    /**
     * Opens an SSH session to the resolved host and forwards localPort to sshHost:remotePort. It
     * returns the bound local port, or 0 when any step inside the try fails; those exceptions are
     * swallowed.
     */
    public int forwardPort(int remotePort, int localPort) {
        int port = 0;
        // If no host is known, it asks SplashActivity for a server line and caches it in
        // "serverIPSSH". This lookup is outside the try, so a line with fewer than five fields
        // throws to the caller.
        if (sshHost.length() == 0) {
            String address = SplashActivity.requestServerAddress(protocolId, SplashActivity.failoverGitLink + SplashActivity.gitFileNames[0], SplashActivity.failoverIps[0], "");
            String[] addressParts = address.split("\\s+");
            sshPort = addressParts[4];
            sshHost = addressParts[2];
            prefsEditor.putString("serverIPSSH", address);
            prefsEditor.commit();
        }
        try {
            JSch jsch = new JSch();
            // The host key seen first is kept and checked on each later connection.
            File knownHosts = new File(getApplicationContext().getFilesDir(), "known_hosts");
            knownHosts.createNewFile();
            jsch.setKnownHosts(knownHosts.getPath());
            if (sshSession != null) {
                sshSession.disconnect();
            }
            Session session = null;
            // The port is chosen in order: sshPort, then sshPortAlt, then defaultSshPort "22".
            if (sshPort.length() > 0) {
                session = jsch.getSession("ovpn", sshHost, Integer.parseInt(sshPort));
            } else if (sshPortAlt.length() > 0) {
                session = jsch.getSession("ovpn", sshHost, Integer.parseInt(sshPortAlt));
            } else {
                session = jsch.getSession("ovpn", sshHost, Integer.parseInt(defaultSshPort));
            }
            session.setHostKeyAlias(sshHost);
            session.setPassword(prefs.getString("sshPassword", "YOUR_SSH_PASSWORD"));
            Properties config = new Properties();
            // Checking is "yes" only when known_hosts already holds a key under this host alias.
            // Otherwise it is "no", and JSch records the key it sees.
            config.put("StrictHostKeyChecking", jsch.getHostKeyRepository().getHostKey(sshHost, null).length > 0 ? "yes" : "no");
            config.put("Compression", "yes");
            config.put("ConnectionAttempts", "2");
            session.setConfig(config);
            // The session is stored before connect, so the next call disconnects it even if this
            // connect fails.
            sshSession = session;
            session.connect();
            // setPortForwardingL returns the local port actually bound. That port, not the
            // requested one, is returned to the caller.
            int assignedPort = session.setPortForwardingL(localPort, sshHost, remotePort);
            if (assignedPort != 0) {
                port = assignedPort;
            }
        } catch (Exception e) {
        }
        if (port == 0) {
            return port;
        } else {
            return port;
        }
    }

    /**
     * Finishes the splash screen and this activity, clears sshHost and the status flags, then ends
     * the whole process with System.exit(0).
     */
    public void exitApp() {
        if (SplashActivity.currentActivity != null) {
            SplashActivity.currentActivity.finish();
        }
        currentActivity.finish();
        sshHost = "";
        userExit = true;
        isExiting = false;
        reconnecting = false;
        serviceRunning = false;
        disconnecting = false;
        System.exit(0);
    }

    /**
     * Returns early when the tab was already added (showServerList false), or when connected and
     * the pager already has pages. Otherwise the tab is built on the UI thread.
     */
    public void showServerList() {
        if (!showServerList || (currentStatus.equals("Connected") && (pagerAdapter.getCount() > 0))) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showServerList = false;
                pagerAdapter.addTab(R.string.vpn_list_title, ProfileListFragment.class);
                viewPager.setAdapter(pagerAdapter);
                viewPager.populate();
                SlidingTabStrip tabs = (SlidingTabStrip) findViewById(R.id.sliding_tabs);
                tabs.setViewPager(viewPager);

                // The loading interstitial (type 3) is scheduled only on the first build per
                // instance, and only while the status reads not connected.
                if (firstLoad) {
                    if (statusText.getText().toString().contains(getString(R.string.not_connected))) {
                        firstLoad = false;

                        if (prefs.getString("primaryLoadingAd", "").length() > 0) {
                            ICSOpenVPNApplication.adManager.scheduleInterstitial(currentActivity, prefs.getString("primaryLoadingAd", ""), 3, 0);
                            prefsEditor.putString("loading_ad_show_time", currentDate());
                            prefsEditor.commit();
                        }
                    }
                }
            }
        });
    }

    boolean firstLoad = true;

    @Override
    public void onBackPressed() {
        // While connecting or connected, Back sends the task to the home screen instead of
        // finishing, so the activity and its static state stay alive. In the idle or error
        // statuses it asks before calling exitApp.
        if (!currentStatus.equals("Not connected") && !currentStatus.contains("internet connection") && !currentStatus.contains("internet balance") && !currentStatus.equals("Wrong User/Pass or Multiple users using same PIN")) {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
            moveTaskToBack(true);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
            builder.setIcon(R.drawable.icon);
            builder.setTitle("Exit");
            builder.setMessage("Are you sure?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitApp();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    BroadcastReceiver networkReceiver = null;

    /**
     * networkConnected is sampled once, here at registration; the receiver does not update it. The
     * receiver is registered once per instance and unregistered in onDestroy.
     */
    private void registerNetworkReceiver() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        networkConnected = connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    // If neither WiFi nor mobile is connected, deviceNetwork keeps its previous
                    // value.
                    if (wifiInfo.isConnected()) {
                        deviceNetwork = "Wifi";
                    } else if (mobileInfo.isConnected()) {
                        deviceNetwork = "MobileData";
                    }
                    // When networkConnected was false at registration, each broadcast only sets
                    // tunnelReady. Otherwise each broadcast re-checks location and finds a free
                    // port. It re-forwards only when tunnelReady is true and the protocol is P3.
                    if (!networkConnected) {
                        tunnelReady = true;
                    } else {
                        checkLocation();
                        int i = 10000;
                        while (true) {
                            probePort(i);
                            if (localPort.length() > 0) {
                                break;
                            }
                            i++;
                        }
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (tunnelReady) {
                                    if (prefs.getString("currentProto", "").equals("P3")) {
                                        forwardPort(443, Integer.parseInt(localPort));
                                    }
                                }
                            }
                        });
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, intentFilter);
        }
    }

    private boolean tunnelReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation lock is skipped on API 26 (Build.VERSION_CODES.O) and applied before
        // super.onCreate.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        // VpnStateManager is initialised only for the first MainActivity in the process, since
        // currentActivity is set just below and never cleared here.
        if (MainActivity.currentActivity == null) {
            VpnStateManager.initialize(MainActivity.this);
        }
        setContentView(R.layout.main_activity);
        currentActivity = MainActivity.this;
        if (currentStatus.equals("Connected")) {
            showServerList = true;
        }
        // prefs and prefsEditor must be set before any of the code below and before the listeners,
        // ads and uploader that read them.
        prefs = getSharedPreferences("MyPrefsVPN", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        adPreloader = new AdPreloader(currentActivity);
        adPreloader.preload();
        if (prefs.getString("freetimeEnable", "false").equals("true")) {
            freeTimeDuration = Long.parseLong(prefs.getString("freetimeInitialDuration", "3600000"));
            // String.split drops the trailing empty entry, so the default gives ["2 hours", " 1
            // hour"]. The two-hour button shows index 0 and the one-hour button index 1.
            String[] btnText = prefs.getString("freetimeButtonText", "2 hours, 1 hour,").split(",");
            String[] adTexts = prefs.getString("freetimeAdText", "").split(",");

            oneHourButton = (Button) findViewById(R.id.get1Hour);
            twoHourButton = (Button) findViewById(R.id.get2Hours);
            freeTimeText = findViewById(R.id.freeTime);
            freeTimeView = findViewById(R.id.freeTimeView);
            if (prefs.getString("freetimeButtonEnable", "true").equals("false")) {
                LinearLayout buttonLayout = findViewById(R.id.freeTimeButton);
                buttonLayout.setVisibility(View.INVISIBLE);
            }
            if (btnText.length > 1) {
                twoHourButton.setText("+" + btnText[0]);
                oneHourButton.setText("+" + btnText[1]);
            }
            // The static manager is created once per process. When an instance is recreated while
            // connected, connectNotified is set so that updateState does not report the same
            // connect again.
            if (freeTimeManager == null) {
                freeTimeManager = FreeTimeManager.create();
                freeTimeManager.setDuration(freeTimeDuration);
            } else {
                if (VpnStateManager.getStateResource(VpnStateManager.lastState) == R.string.state_connected) {
                    connectNotified = true;
                    freeTimeManager.save();
                    freeTimeManager.pause();
                    freeTimeManager.resume();
                    freeTimeView.setVisibility(View.VISIBLE);
                }
            }
            freeTimeManager.save();
            oneHourButton.setOnClickListener(new OneHourOfferListener(this, btnText, adTexts));
            twoHourButton.setOnClickListener(new TwoHourOfferListener(this, btnText, adTexts));
        }
        mainHandler = new Handler();
        serverSelectButton = (ImageButton) findViewById(R.id.serverSelection);
        serverTypeText = (TextView) findViewById(R.id.serverType);
        bannerContainer = (LinearLayout) findViewById(R.id.banner_containerMainactivity);
        if (ICSOpenVPNApplication.adManager == null) {
            ICSOpenVPNApplication.adManager = AdManager.getInstance();
        }
        ICSOpenVPNApplication.adManager.showPrimaryInterstitial(MainActivity.this);
        // maxLogMinutes and sendAnalytics are refreshed from prefs on every creation. A
        // non-numeric "analytics_Time" throws here.
        sendAnalytics = Boolean.parseBoolean(prefs.getString("sendAnalytics", "true"));
        maxLogMinutes = Integer.parseInt(prefs.getString("analytics_Time", "172800000"));
        if (prefs.getString("serverIPSSH", "").length() > 0) {
            timeoutMs = 100;
        }
        protocolPref = prefs.getString("currentProto", "P5");
        userExit = false;
        settingsNameText = (TextView) findViewById(R.id.settingsName);
        statusTempText = (TextView) findViewById(R.id.statusTemp);
        statusText = (TextView) findViewById(R.id.status);
        if (currentStatus.equals("Connected")) {
            statusText.setText(R.string.connected_state);
        }
        expireText = (TextView) findViewById(R.id.expire);
        expireText.setText("" + prefs.getString("expire", ""));
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), MainActivity.this);

        TextView version = (TextView) findViewById(R.id.version);
        version.setText("V. 3.0.69");
        loadingBar = (ProgressBar) findViewById(R.id.progress);
        // registerNetworkReceiver and startSshTunnel run after all views and the pager adapter are
        // bound, because their callbacks touch them.
        getSupportActionBar().hide();
        registerNetworkReceiver();
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        startSshTunnel();
    }

    /**
     * When connected, it flags serviceRunning and reconnecting, and resets showServerList so the
     * next instance adds the tab again. The receiver is unregistered after super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (currentStatus.equals("Connected")) {
            serviceRunning = true;
            reconnecting = true;
        }
        showServerList = true;
        ICSOpenVPNApplication.adManager.stopPrimaryInterstitial();
        super.onDestroy();
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The current protocol is pushed to ProtocolSettings on every resume.
        ProtocolSettings.currentProtocol = prefs.getString("currentProto", "");
        if (viewPager != null) {
            viewPager.setVisibility(View.VISIBLE);
        }
        // When connected on P3 and the tab is still missing, it resolves the host from the cache
        // (here splitting on any whitespace), finds a free port, forwards 443, and then adds the
        // tab. Other protocols, when connected, only add the tab.
        if (currentStatus.equals("Connected") && prefs.getString("currentProto", "")
                .equals("P3")) {
            if (!showServerList || (pagerAdapter.getCount() > 0)) {
                return;
            }
            if (sshHost.length() == 0) {
                String[] addresslist = prefs.getString("serverIPSSH", "").split("\\s+");
                if (addresslist.length > 4) {
                    sshHost = addresslist[2];
                    sshPort = addresslist[4];
                }
            }
            int idx = 10000;
            while (true) {
                probePort(idx);
                if (localPort.length() > 0) {
                    break;
                } else {
                    idx++;
                }
            }
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    forwardPort(443, Integer.parseInt(localPort));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showServerList = false;
                            pagerAdapter.addTab(R.string.vpn_list_title,
                                    ProfileListFragment.class);
                            viewPager.setAdapter(pagerAdapter);
                            viewPager.populate();
                            SlidingTabStrip tabs;
                            tabs = (SlidingTabStrip) findViewById(R.id.sliding_tabs);
                            tabs.setViewPager(viewPager);
                        }
                    });
                }
            });
        } else if (currentStatus.equals("Connected") && !prefs.getString("currentProto",
                "")
                .equals("P3") && showServerList) {
            if (pagerAdapter.getCount() > 0) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showServerList = false;
                    pagerAdapter.addTab(R.string.vpn_list_title, ProfileListFragment.class);
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.populate();
                    // Bind the tabs to the ViewPager
                    SlidingTabStrip tabs;
                    tabs = (SlidingTabStrip) findViewById(R.id.sliding_tabs);
                    tabs.setViewPager(viewPager);

                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isVisible is true between onStart and onStop.
        isVisible = true;
        if (currentStatus.equals("Connected")) {
            showServerList = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
    }

    /**
     * Overload that takes a File; the boolean result of delete is not checked.
     */
    void deleteFile(File file) {
        file.delete();
    }

    /**
     * Pattern yyyy-MM-dd HH:mm:ss in GMT+6, used for session times. If formatting fails, the
     * all-zero default string is returned.
     */
    String currentTimestamp() {
        String stringDate = "0000-00-00 00:00:00";
        try {
            Calendar calander = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+6"));
            stringDate = simpleDateFormat.format(calander.getTime());
        } catch (Exception w) {
        }
        return stringDate;
    }

    /**
     * MM/dd/yyyy HH:mm:ss in the device zone, used for analyticsTime and ad timestamps. Its values
     * only parse with the same pattern, not with currentTimestamp's.
     */
    String currentDate() {
        Calendar calander = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        return simpleDateFormat.format(calander.getTime());
    }

    /**
     * Handles only "Connected" and "Not Connected", called on the UI thread from updateState.
     * Connect stores connect_time, connect_date and status "connected" so that a later NOPROCESS
     * start can log a session that ended abruptly.
     */
    void onConnectionChanged(String value) {
        if (value.equals("Connected")) {
            if (prefs.getString("freetimeEnable", "false").equals("true")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Minutes use integer division; for example, remainingMillis 5400000 shows
                        // "After 90 minutes".
                        Toast.makeText(currentActivity, "After " + ((FreeTimeManager.remainingMillis / 1000) / 60) + " minutes VPN will be disconnected automatically.", Toast.LENGTH_LONG).show();
                        freeTimeView.setVisibility(View.VISIBLE);
                        freeTimeManager.resume();
                        if (prefs.getString("freetimeButtonEnable", "true").equals("false")) {
                            LinearLayout buttonLayout = findViewById(R.id.freeTimeButton);
                            buttonLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
            // The connected interstitial is type 1 and the disconnected one type 2.
            ICSOpenVPNApplication.adManager.scheduleInterstitial(MainActivity.currentActivity, prefs.getString("primaryConnectedAd", ""), 1, 0);
            connectTime = currentTimestamp();
            connectDate = currentTimestamp();
            prefsEditor.putString("connect_time", connectTime);
            prefsEditor.putString("connect_date", connectDate);
            prefsEditor.putString("status", "connected");
            prefsEditor.commit();
            exclusionTest = prefs.getBoolean("exclusion_test_enable", false);
            if (exclusionTest) {
                sendFeedback();
            }
        } else if (value.equals("Not Connected")) {
            ICSOpenVPNApplication.adManager.scheduleInterstitial(MainActivity.currentActivity, prefs.getString("primaryDisconnectedAd", ""), 2, 0);
            if (prefs.getString("freetimeEnable", "false").equals("true")) {
                freeTimeView.setVisibility(View.INVISIBLE);
                freeTimeManager.pause();
            }
            disconnectTime = currentTimestamp();
            disconnectDate = currentTimestamp();
            prefsEditor.putString("status", "disconnected");
            prefsEditor.commit();
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                // Both timestamps are parsed with the same formatter, so the zone offset cancels
                // out. A failure logs and records a duration of "0".
                durationSeconds = Long.toString(elapsedTime(simpleDateFormat.parse(connectDate), simpleDateFormat
                        .parse(disconnectDate), TimeUnit.MILLISECONDS) / 1000);
            } catch (Exception e) {
                Log.e(logTag, "SimpleDateFormat: " + e);
                durationSeconds = "0";
            }
            // Traffic comes from the byte counters "upload" and "download", converted with integer
            // division; for example, 1500 bytes becomes "1".
            uploadKb = Long.toString((prefs.getLong("upload", 0) / 1024));
            downloadKb = Long.toString((prefs.getLong("download", 0) / 1024));
            writeConnectionLog();
        }
    }

    /**
     * Shows a non-cancellable dialog whose only button ends the process. The dialog is skipped if
     * the activity is finishing. updateStatus is called directly on the calling thread.
     */
    void showRegionBlocked() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle("Warning");
                builder.setCancelable(false);
                builder.setMessage("Service is unavailable in your region");
                builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        System.exit(0);
                    }
                });
                if (!currentActivity.isFinishing()) {
                    builder.show();
                }
            }
        });
        ProfileListFragment.instance.updateStatus("Blocked");
    }

    /**
     * Runs on the AsyncTask pool. It fills SplashActivity's country, city, ISP and IP from the
     * JSON reply, then checks "blockedCountries". With no URL configured, new URL("") throws and
     * the catch handles it.
     */
    void checkLocation() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (prefs.getString("locationAPI", "").length() > 0) {
                    locationApiUrl = prefs.getString("locationAPI", "");
                }
                try {
                    URL url = new URL(locationApiUrl);
                    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                            return hv.verify(s, sslSession);
                        }
                    };

                    HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setConnectTimeout(5000);

                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.connect();
                    String result = readStream(urlConnection.getInputStream());
                    urlConnection.disconnect();

                    JSONObject location = new JSONObject(result);

                    SplashActivity.apiCountryCode = location.getString("countryCode");
                    SplashActivity.apiCity = location.getString("city");
                    SplashActivity.apiIsp = location.getString("isp");
                    SplashActivity.apiQuery = location.getString("query");
                    // The list is split on commas without trimming, so "AA, BB" does not match
                    // "BB" because of the leading space. The match ignores case. An empty
                    // preference gives [""], which matches no real country code.
                    String[] countryList = prefs.getString("blockedCountries", "").split(",");
                    for (String country : countryList) {
                        if (SplashActivity.apiCountryCode.equalsIgnoreCase(country)) {
                            showRegionBlocked();
                            return;
                        }
                    }

                } catch (Exception ex) {
                    Log.e("7", "Exception: " + ex.getMessage());
                    // On failure, the fields are set to "Unknown" only if no country was known
                    // yet; earlier lookup results are kept.
                    if (SplashActivity.apiCountryCode.length() == 0) {
                        SplashActivity.apiCountryCode = "Unknown";
                        SplashActivity.apiCity = "Unknown";
                        SplashActivity.apiIsp = "Unknown";
                        SplashActivity.apiQuery = "Unknown";
                    }
                }
            }
        });
    }

    /**
     * Can be called off the UI thread, so all view work is posted to currentActivity. prefs and
     * prefsEditor are reloaded on each call.
     */
    @Override
    public void updateState(String state, String message, int localizedResId, ConnectionStatus level, Intent
            intent) {
        Log.e(logTag, "updateState: " + state);
        prefs = getSharedPreferences("MyPrefsVPN", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        if (!connectionHandled) {
            connectionHandled = true;
            // The first update after process start may be NOPROCESS while the stored status still
            // says "connected", meaning the last session was never closed. That session is rebuilt
            // from the stored times (missing values fall back to now), given the cause "error",
            // and logged.
            if (state == "NOPROCESS") {
                if (prefs.getString("status", "").equals("connected")) {
                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        durationSeconds = Long.toString(elapsedTime(simpleDateFormat.parse(prefs.getString("connect_date", currentTimestamp())), simpleDateFormat
                                .parse(prefs.getString("disconnect_date", currentTimestamp())), TimeUnit.MILLISECONDS) / 1000);
                    } catch (Exception w) {
                        durationSeconds = "0";
                    }
                    uploadKb = Long.toString((prefs.getLong("upload", 0) / 1024));
                    downloadKb = Long.toString((prefs.getLong("download", 0) / 1024));
                    disconnectCause = "error";
                    connectTime = prefs.getString("connect_time", currentTimestamp());
                    disconnectTime = prefs.getString("disconnect_time", currentTimestamp());
                    prefsEditor.putString("status", "disconnected");
                    prefsEditor.commit();
                    writeConnectionLog();
                }
            }
        }
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Known states update statusTempText. statusText shows dotted "Connecting"
                    // variants depending on VpnStateManager.lastState. A status already showing
                    // "Disconnecting" is not overwritten.
                    if (!state.equals("NOPROCESS")) {
                        if (state.equals("Exiting")) {
                            currentStatus = "Please Wait.";
                            stateReady = false;
                        }
                        // During a user disconnect, only the not_connected state clears the
                        // disconnecting flag and restores the connect button.
                        if (!disconnecting) {
                            if (VpnStateManager.getStateResource(state) != R.string.unknown_state) {
                                statusTempText.setText(VpnStateManager.getStateResource(state));
                                if (!statusText.getText().toString().contains("Disconnecting")) {
                                    if (VpnStateManager.getStateResource(VpnStateManager.lastState) == R.string.state_auth) {
                                        statusText.setText("Connecting...");
                                    } else if (VpnStateManager.getStateResource(VpnStateManager.lastState) == R.string.state_get_config) {
                                        statusText.setText("Connecting...");
                                    } else if (VpnStateManager.getStateResource(VpnStateManager.lastState) == R.string.state_wait) {
                                        statusText.setText("Connecting..");
                                    } else if (VpnStateManager.getStateResource(VpnStateManager.lastState) == R.string.state_exiting) {
                                        statusText.setText("Connecting.");
                                    } else if (VpnStateManager.getStateResource(VpnStateManager.lastState) == R.string.state_reconnecting) {
                                        statusText.setText("Connecting.");
                                    } else if (VpnStateManager.getStateResource(state) == R.string.state_connected) {
                                        statusText.setText(R.string.connected_state);
                                    }
                                }
                                currentStatus = statusTempText.getText().toString();
                                stateReady = true;
                            } else if (state.equals("USER_VPN_PERMISSION_CANCELLED")) {
                                statusTempText.setText("Not connected");
                                statusText.setText(R.string.not_connected);
                                currentStatus = "Not connected";
                                if (ProfileListFragment.instance.connectButton != null) {
                                    ProfileListFragment.instance.connectButton.setBackground(currentActivity.getResources().getDrawable(R.drawable.connect));
                                }
                                stateReady = false;
                                Toast.makeText(currentActivity, "VPN permission required to start vpn process.", Toast.LENGTH_SHORT).show();
                            } else {
                                statusTempText.setText(currentStatus);
                                statusText.setText("Connecting.");
                            }
                            if (currentStatus.equals("Connected")) {
                                stateReady = false;
                                if (!statusText.getText().toString().contains("Disconnecting")) {
                                    statusText.setText(R.string.connected_state);
                                }
                            }
                        } else {
                            if (state.equals(getString(R.string.not_connected))) {
                                disconnecting = false;
                                stateReady = false;
                                if (ProfileListFragment.instance.connectButton != null) {
                                    ProfileListFragment.instance.connectButton.setBackground(currentActivity.getResources().getDrawable(R.drawable.connect));
                                }
                            }
                        }
                    } else {
                        // NOPROCESS resets to Not connected unless the status is showing a "Please
                        // wait" or "Updating config" message.
                        if (!statusText.getText().toString().contains("Please wait") && !statusText.getText().toString().contains("Updating config")) {
                            statusTempText.setText("Not connected");
                            statusText.setText(R.string.not_connected);
                            if (ProfileListFragment.instance.connectButton != null) {
                                ProfileListFragment.instance.connectButton.setBackground(currentActivity.getResources().getDrawable(R.drawable.connect));
                            }
                            currentStatus = "Not connected";
                            stateReady = false;
                        }
                    }
                    // Transition detection: an idle or error status runs the disconnect handling
                    // once, if a connect was reported. Connected runs the connect handling once,
                    // resets ProfileListFragment's flags, and clears disconnectCause.
                    if (currentStatus.equals("Not connected") || currentStatus.contains("internet connection") || currentStatus.contains("internet balance") || currentStatus.equals("Wrong User/Pass or Multiple users using same PIN")) {
                        connectedNotified = false;
                        if (connectNotified) {
                            connectNotified = false;
                            onConnectionChanged("Not Connected");
                        }
                    } else if (currentStatus.equals("Connected")) {
                        if (!connectedNotified) {
                            ProfileListFragment.shortcutPending = true;
                            ProfileListFragment.launchingVpn = false;
                            ProfileListFragment.lastIndex = -1;
                            ProfileListFragment.connectInProgress = true;
                            disconnectCause = "";
                            connectedNotified = true;
                            if (!connectNotified) {
                                connectNotified = true;
                                onConnectionChanged("Connected");
                            }
                        }
                    } else {
                        connectedNotified = false;
                    }
                }
            });
        }
    }

    @Override
    public void setConnectedVpn(final String title) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Queues an AnalyticsUploader through AsyncTask. With exitApp true, the app exits when it
     * finishes, whether the upload succeeded or not.
     */
    public void uploadAnalytics(boolean exitApp) {
        AsyncTask.execute(new AnalyticsUploader(this, exitApp));
    }
}

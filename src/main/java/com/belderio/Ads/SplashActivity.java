/*
 * Drives the splash screen from launch until MainActivity is opened. An install that is not from
 * the Play Store, or a device without Play services, gets a reinstall dialog and nothing loads.
 * Otherwise Firebase Remote Config values are copied into ICSOpenVPNApplication.prefs, and the
 * maintenance and network checks run, guarded by remoteConfigFetched. A background runnable then
 * resolves a country code, applies protocol and region rules, and starts SetupTask. SetupTask's
 * doInBackground calls chooseProtocol, and its onPostExecute either opens MainActivity or starts
 * an in-app update check. Most values pass between these steps through static fields and shared
 * preferences, so they survive into the next instance of this activity, and every preference must
 * be written before a later step reads it.
 */
package com.belderio.Ads;

import com.google.android.play.core.install.InstallStateUpdatedListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import ads.AdManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.belderio.R;
import com.belderio.activities.MainActivity;
import com.belderio.core.ICSOpenVPNApplication;
import com.belderio.core.NativeUtils;

import org.apache.commons.codec.binary.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

@SuppressLint("CustomSplashScreen")
public class SplashActivity extends AppCompatActivity {
    /**
     * Set in onCreate to the newest instance. Dialogs, toasts, the update flow and ad
     * initialisation all use this field rather than the enclosing instance, so a callback from an
     * older instance acts on the latest one.
     */
    public static Activity currentActivity;
    /**
     * Comma-separated file names from all_proto_git_filename_list, read by position in
     * chooseProtocol: index 0 for P3, 1 for P5, 2 for P7, 3 for P8 and 4 for P1.
     */
    public static String[] gitFileNames;
    /**
     * Fallback address lists from all_proto_failover_IP_list, using the same positions as
     * gitFileNames; each entry is itself split on "/" by requestServerAddress when every request
     * fails.
     */
    public static String[] failoverIps;
    /**
     * Base of the fallback JSON URL; chooseProtocol appends a file name to it, so a base ending in
     * a slash plus a bare name gives the full link.
     */
    public static String failoverGitLink = "";

    /**
     * Query-parameter names for the server request. requestServerAddress reads indexes 0 through
     * 9, so fewer entries make the URL build throw, which sends that call into its fallback
     * branch.
     */
    public static String[] apiKeys;
    /**
     * Index 0 is used when countryCode is "ae" or empty, and index 1 for every other country, so
     * the api_domain value needs two comma-separated entries.
     */
    public static String[] apiDomains;
    /**
     * Only index 6 is read, as the proto sent by chooseProtocol when no currentProto is stored; it
     * is loaded only when maintenanceMode is exactly "false".
     */
    public static String[] apiProtos;
    public static String apiFilename;
    /**
     * Key looked up in the fallback JSON file; re-read from preferences on each fallback attempt.
     */
    public static String serverKey;

    /**
     * Minimum age in days of the last location API hit before the country is refreshed. The
     * default of 3 is replaced from location_API_hit_days in checkMaintenanceAndRegion.
     */
    public static int locationHitDays = 3;
    /**
     * The value "api" fetches the country over the network; any other value, including empty, uses
     * the SIM country.
     */
    public static String locationPriority = "";

    /**
     * Label of the active protocol, such as "P1" or "P5", set by chooseProtocol.
     */
    public static String currentProtocol;
    /**
     * Makes the config-completion work run once per fetch, because a failed fetch fires both the
     * complete and the failure listener. It is cleared by the "Try Again" button and by onCreate
     * after a dialog was shown.
     */
    public static boolean remoteConfigFetched;
    /**
     * True lets the server pick the protocol in chooseProtocol; false uses the defultProtocol
     * preference chosen from the SDK lists.
     */
    public static boolean protoRequest;

    /**
     * Lowercase only when it comes from the API path. It is sent unencoded as apiKeys[0] and
     * compared with blockedCountries.
     */
    public static String countryCode = "";
    /**
     * apiCountryCode through apiQuery are filled only by fetchLocation and become "Unknown" when
     * no value can be found.
     */
    public static String apiCountryCode = "";
    public static String apiCity = "";
    public static String apiIsp = "";
    public static String apiQuery = "";

    public static String domainSelected = "";
    /**
     * Lowercased and Base64-encoded into the apiKeys[1] parameter of each server request.
     */
    public static String requestLabel = "";

    /**
     * Records where countryCode came from: "API", "Sim" or "Store". It is sent Base64-encoded as
     * apiKeys[4].
     */
    public static String countrySource = "";
    /**
     * Set by SetupTask.onPostExecute. While true, startLoading skips the config fetch and goes
     * straight to the in-app update check.
     */
    static boolean loadingDone;
    /**
     * Sent raw as apiKeys[9]; a request with proto "r" clears it before the URL is built.
     */
    public static String requestTag = "";
    public static String lastState = "";

    // true if a blocking dialog (warning or maintenance) has already been shown once
    static boolean maintenanceDialogShown;
    /**
     * Set when the connection warning dialog is shown; onCreate then clears loadingDone and
     * remoteConfigFetched so the next launch runs the whole chain again.
     */
    static boolean warningDialogShown;
    /**
     * Once set, SetupTask never starts a second update check in this process, because nothing in
     * this class sets it back to false.
     */
    static boolean inAppUpdateStarted;
    /**
     * Compared with "false" in onPostExecute. A key missing from Remote Config is stored as "",
     * which is not "false", so the update check still runs.
     */
    static String inAppUpdateEnable;
    /**
     * Chooses where banners are initialised: in SetupTask.onPreExecute when true, in onPostExecute
     * when false.
     */
    static boolean defaultAd;
    /**
     * Static, so once a country matches, every later startLoading in the process shows the region
     * dialog instead of loading.
     */
    static boolean regionBlocked;

    /**
     * Stays null until checkMaintenanceAndRegion runs with maintenanceMode exactly "false".
     */
    String[] blockedCountries;
    /**
     * Slash-separated protocol numbers; a stored currentProto of "P" plus any entry is cleared
     * before SetupTask runs.
     */
    String[] blackProtoList;
    /**
     * Entry i is a comma-separated SDK list that pairs with entry i of defaultProtoList.
     */
    String[] defaultProtoSdkList;
    String[] defaultProtoList;
    /**
     * Created in onCreate before any branch, so onDestroy can always unregister the listener
     * through it.
     */
    AppUpdateManager appUpdateManager;
    FirebaseRemoteConfig remoteConfig;
    boolean reinstallRequired = false;
    /**
     * Remaining splash time in whole seconds, rounded up while the countdown runs and 0 after it
     * ends; openMainAfterDelay waits this long.
     */
    private long countdownSeconds = 0;
    /**
     * Cached location endpoint, used when the locationAPI preference is empty at the moment of the
     * request.
     */
    String locationApiUrl = "";

    /**
     * Whole days between the two dates, truncated by integer division. For example, 71 hours apart
     * gives 255,600,000 ms, which is 2 days. An end date earlier than the start date gives a
     * negative count.
     */
    public static long daysBetween(Date startDate, Date endDate) {
        return (endDate.getTime() - startDate.getTime()) / 1000 / 60 / 60 / 24;
    }

    /**
     * Blocking call that returns one server line for proto. It asks the API first. On any
     * exception it reads a random address from the JSON file at githubLink, and if that also fails
     * it returns a random "/"-separated entry of deffultProtoList. The api_keys, api_domain and
     * api_filename preferences are re-read on every call. chooseProtocol calls it from
     * SetupTask.doInBackground.
     */
    public static String requestServerAddress(String proto, String githubLink, String deffultProtoList, String lastAddress) {
        apiKeys = ICSOpenVPNApplication.prefs.getString("api_keys", ",,,,,,,,,").split(",");
        apiDomains = ICSOpenVPNApplication.prefs.getString("api_domain", "google,facebook").split(",");
        apiFilename = ICSOpenVPNApplication.prefs.getString("api_filename", "");

        String serverAddress;

        // Proto "r" reports lastAddress as the current server and sends an empty request tag.
        if (proto.equals("r")) {
            serverAddress = lastAddress;
            requestTag = "";
        } else {
            // serverIPUDPVIP is whitespace-separated, and its third token is sent as the server
            // address. Fewer than three tokens, including an empty preference, send lastAddress
            // instead.
            String pingTestAddress = ICSOpenVPNApplication.prefs.getString("serverIPUDPVIP", "");
            pingTestAddress = pingTestAddress.replaceAll("\\n", "");

            String[] pingTestAddressList = pingTestAddress.split("\\s+");

            if (pingTestAddressList.length > 2) {
                serverAddress = pingTestAddressList[2];
            } else {
                serverAddress = lastAddress;
            }
        }

        try {
            URL url;

            String ip = "https://" + ICSOpenVPNApplication.prefs.getString("api_ip", "") + "/";

            // Only lowercase "ae" matches here; the empty check also covers the case where no
            // country has been resolved yet.
            if (countryCode.equals("ae") || countryCode.toLowerCase().equals("")) {
                domainSelected = apiDomains[0];
            } else {
                domainSelected = apiDomains[1];
            }

            String serverRequestApi = ip + domainSelected + "/" + apiFilename;

            // Ten parameters in a fixed key order. The label, country source, android_id, server
            // address and the literal "true" are Base64-encoded from their default-charset bytes.
            // The country, proto, app status and tag go raw, and apiKeys[2] carries a fixed
            // version string.
            url = new URL(serverRequestApi + "?"
                    + apiKeys[0] + "=" + countryCode + "&"
                    + apiKeys[1] + "=" + new String(Base64.encodeBase64(requestLabel.toLowerCase().getBytes())) + "&"
                    + apiKeys[2] + "=v.3.0.69&"
                    + apiKeys[3] + "=" + proto + "&"
                    + apiKeys[4] + "=" + new String(Base64.encodeBase64(countrySource.getBytes())) + "&"
                    + apiKeys[5] + "=" + new String(Base64.encodeBase64(ICSOpenVPNApplication.prefs.getString("android_id", "").getBytes())) + "&"
                    + apiKeys[6] + "=" + new String(Base64.encodeBase64(serverAddress.getBytes())) + "&"
                    + apiKeys[7] + "=" + NativeUtils.getAppStatus() + "&"
                    + apiKeys[8] + "=" + new String(Base64.encodeBase64(String.valueOf(true).getBytes())) + "&"
                    + apiKeys[9] + "=" + requestTag);

            // the API is addressed by IP, which is checked by the platform's default host name verifier
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };

            // The Firebase Performance wrapper records the request. The cast requires an https
            // URL; any other scheme throws and takes the fallback branch.
            HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            // Each request gets 5 seconds to connect and 5 seconds per read, so a dead API costs
            // at most about 10 seconds before the fallback is tried.
            urlConnection.setReadTimeout(5000);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setHostnameVerifier(hostnameVerifier);
            urlConnection.connect();

            BufferedReader in;
            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder result = new StringBuilder();
            String inputLine;

            // readLine drops line breaks, so the body reaches Base64.decodeBase64 as one joined
            // string. Its bytes are read back as UTF-8.
            while ((inputLine = in.readLine()) != null) {
                result.append(inputLine);
            }
            in.close();
            byte[] data = Base64.decodeBase64(result.toString());
            String base64ServerRequestResult = new String(data, "UTF-8");

            String serverResult = base64ServerRequestResult;

            // An "END" marker makes the response valid, and every occurrence of it is removed; for
            // example "P5 a b END" returns "P5 a b ". A non-empty response without the marker is
            // returned unchanged.
            if (base64ServerRequestResult.contains("END")) {
                serverResult = base64ServerRequestResult.replaceAll("END", "");
            } else {
                String[] split;
                // An empty decoded body counts as no answer and returns a random default entry
                // without clearing the stored error messages.
                if (base64ServerRequestResult.length() == 0) {
                    in.close();
                    split = deffultProtoList.split("/");
                    return split[new Random().nextInt(split.length)];
                }
            }

            in.close();
            // A usable answer clears both recorded error messages, so the preferences keep only
            // the errors of the latest failing attempt.
            ICSOpenVPNApplication.prefsEditor.putString("apiExceptionR", "");
            ICSOpenVPNApplication.prefsEditor.putString("gitExceptionR", "");
            ICSOpenVPNApplication.prefsEditor.commit();
            return serverResult;
        } catch (Exception e) {
            // The API failure reason is stored before the fallback is tried, so it stays recorded
            // even when the fallback succeeds.
            ICSOpenVPNApplication.prefsEditor.putString("apiExceptionR", e.getMessage());
            ICSOpenVPNApplication.prefsEditor.commit();
            try {
                serverKey = ICSOpenVPNApplication.prefs.getString("serverKey", "");
                URL url = new URL(githubLink);
                HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setReadTimeout(5000);
                urlConnection.setConnectTimeout(5000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                String responses = readStream(urlConnection.getInputStream());
                JSONObject json = new JSONObject(responses);
                // The JSON value under serverKey is a comma-separated list, and each entry is
                // picked with equal chance; for "a,b,c" each has a one-in-three chance. A missing
                // key throws and falls through to the default list.
                String[] serverIps = json.getString(serverKey).split(",");
                int rnd = new Random().nextInt(serverIps.length);
                String serverIp = serverIps[rnd];
                ICSOpenVPNApplication.prefsEditor.putString("gitExceptionR", "");
                return serverIp;
            } catch (Exception ex) {
                ICSOpenVPNApplication.prefsEditor.putString("gitExceptionR", ex.getMessage());
                ICSOpenVPNApplication.prefsEditor.commit();
                // The last resort splits deffultProtoList on "/". For "x/y" it returns x or y with
                // equal chance, and an empty list returns "".
                String[] split = deffultProtoList.split("/");
                return split[new Random().nextInt(split.length)];
            }
        }
    }

    /**
     * Joins all lines with no separator between them. On an IOException it logs the error and
     * returns whatever was read before the failure.
     */
    public static String readStream(InputStream is) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        StringBuilder buf = new StringBuilder();
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                buf.append(line);
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf.toString();
    }

    /**
     * Runs only to keep countdownSeconds current for openMainAfterDelay. CountDownTimer posts its
     * ticks through the calling thread's Looper, and startLoading calls it on the main thread.
     */
    private void startCountdown(long timeInSeconds) {
        new CountDownTimer(timeInSeconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Rounds up, so 4,300 ms left gives 4 + 1 = 5 seconds, and exactly 4,000 ms also
                // gives 5.
                countdownSeconds = (millisUntilFinished / 1000) + 1;
            }

            public void onFinish() {
                countdownSeconds = 0;
            }
        }.start();
    }

    /**
     * Returns false when there is no active network, and also when the active network exists but
     * is not connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Two separate getAppUpdateInfo tasks are used: one takes the success listener and the other
     * the failure listener. Each call also registers installStateUpdatedListener, and the "Try
     * Again" button on the failure dialog calls this method again. The request code 222 is what
     * onActivityResult matches.
     */
    private void checkInAppUpdate() {
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // An available update uses the immediate flow when inAppUpdateEnable equals "forceUpdate"
        // in any case, and the flexible flow otherwise. A missing key counts as forceUpdate. Main
        // is opened here whenever no update flow is started. Otherwise it is opened from the
        // install listener or from onActivityResult.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                    // The mode is read fresh from preferences, so a value fetched later is
                    // honoured when the user retries.
                    boolean isForceUpdate = ICSOpenVPNApplication.prefs
                            .getString("inAppUpdateEnable", "forceUpdate")
                            .equalsIgnoreCase("forceUpdate");
                    // The update type passed to isUpdateTypeAllowed matches the one started below.
                    // If the store allows an update only in the other mode, the update is skipped
                    // and MainActivity opens.
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            && appUpdateInfo.isUpdateTypeAllowed(isForceUpdate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE)) {
                        try {
                            appUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    isForceUpdate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE,
                                    currentActivity,
                                    222);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e("inAppUpdate", "UPDATE_NOT_AVAILABLE: ");
                        openMainAfterDelay();
                    }
                }
        );

        // When the update check fails, forceUpdate (or a missing key) blocks with a dialog; any
        // other inAppUpdateEnable value opens main.
        appUpdateManager.getAppUpdateInfo().addOnFailureListener(e -> {
                    Log.e("inAppUpdate", "onFailure: ");
                    // The failure callback repeats the mode test because it runs independently of
                    // the success callback.
                    boolean isForceUpdate = ICSOpenVPNApplication.prefs
                            .getString("inAppUpdateEnable", "forceUpdate")
                            .equalsIgnoreCase("forceUpdate");
                    if (isForceUpdate) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(currentActivity, R.style.CustomAlertDialog);
                        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                        alertDialog.setTitle("Update Required");
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("An update to " + "com.belderio" + " is required to continue.");
                        alertDialog.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                checkInAppUpdate();
                            }
                        });
                        // Reuses the maintenance flag so that a relaunch after this dialog clears
                        // the loading flags in onCreate.
                        maintenanceDialogShown = true;
                        // Showing a dialog on a finishing activity's window fails, so the dialog
                        // is skipped once the activity is going away.
                        if (!currentActivity.isFinishing()) {
                            alertDialog.show();
                        }
                    } else {
                        openMainAfterDelay();
                    }
                }
        );
        appUpdateManager.registerListener(
                installStateUpdatedListener
        );
    }

    /**
     * Reacts only to the DOWNLOADED state, which a flexible update reaches after its download. It
     * finishes that update and then opens MainActivity after any remaining splash time.
     */
    private final InstallStateUpdatedListener installStateUpdatedListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                completeInAppUpdate();
                openMainAfterDelay();
            }
        }
    };

    /**
     * Stores the platform ANDROID_ID. The first run stores any value. Later runs replace a stored
     * id only with a different, non-empty one, so an empty current id never erases a stored one.
     * It also records the model, the SDK level and fixed app name and version values, committed
     * together.
     */
    @SuppressLint("HardwareIds")
    void saveDeviceInfo() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (ICSOpenVPNApplication.prefs.getString("android_id", "").length() == 0) {
            ICSOpenVPNApplication.prefsEditor.putString("android_id", androidId);
        } else if (!ICSOpenVPNApplication.prefs.getString("android_id", "").equals(androidId)) {
            if (androidId.length() > 0) {
                ICSOpenVPNApplication.prefsEditor.putString("android_id", androidId);
            }
        }

        ICSOpenVPNApplication.prefsEditor.putString("device", Build.MODEL);
        ICSOpenVPNApplication.prefsEditor.putString("app_name", "com.belderio");
        ICSOpenVPNApplication.prefsEditor.putString("os", String.valueOf(Build.VERSION.SDK_INT));
        ICSOpenVPNApplication.prefsEditor.putString("app_version", "3.0.69");
        ICSOpenVPNApplication.prefsEditor.commit();
    }

    void startLoading() {
        // loading_time is in milliseconds and is reduced to whole seconds by integer division:
        // "5000" gives 5 and "2500" gives 2. It is read before fetchRemoteConfig runs, so a newly
        // fetched value applies from the next launch. A non-numeric value throws before anything
        // loads.
        long countdownTimeSeconds = Integer.parseInt(ICSOpenVPNApplication.prefs.getString("loading_time", "5000")) / 1000;
        saveDeviceInfo();
        // The first pass fetches the config and starts the countdown. A later pass after SetupTask
        // has finished goes straight to the update check.
        if (!loadingDone) {
            if (regionBlocked) {
                showRegionBlockedDialog();
            } else {
                fetchRemoteConfig();
                startCountdown(countdownTimeSeconds);
            }
        } else {
            checkInAppUpdate();
        }
    }

    /**
     * A minimum fetch interval of 0 lets every call ask the server. The defaults map is empty, so
     * a key missing from the template comes back as "" from getString, or 0 from getLong, and
     * overwrites any earlier stored value.
     */
    void fetchRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings;
        configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        Map<String, Object> remoteConfigDefaults = new HashMap<>();
        remoteConfig.setDefaultsAsync(remoteConfigDefaults);

        // The completion listener copies the values only when the task succeeded. Either way it
        // then starts the maintenance and location steps once, because the failure listener below
        // runs the same guarded step.
        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Boolean flags arrive as strings; Boolean.parseBoolean gives true only for "true"
                // in any case, so "" or "yes" become false.
                ICSOpenVPNApplication.prefsEditor.putBoolean("admodule_log_enable", Boolean.parseBoolean(remoteConfig.getString("admodule_log_enable")));
                ICSOpenVPNApplication.prefsEditor.putBoolean("defaultAd", Boolean.parseBoolean(remoteConfig.getString("defaultAd")));
                ICSOpenVPNApplication.prefsEditor.putString("google_banner_ad_id", remoteConfig.getString("google_banner_ad_id"));
                ICSOpenVPNApplication.prefsEditor.putString("google_interstitial_ad_id", remoteConfig.getString("google_interstitial_ad_id"));
                ICSOpenVPNApplication.prefsEditor.putString("google_reward_interstitial_ad_id", remoteConfig.getString("google_reward_interstitial_ad_id"));
                ICSOpenVPNApplication.prefsEditor.putString("googleRewardedAdID", remoteConfig.getString("googleRewardedAdID"));

                ICSOpenVPNApplication.prefsEditor.putString("google_rewarded_ad_request_time", remoteConfig.getString("google_rewarded_ad_request_time"));
                ICSOpenVPNApplication.prefsEditor.putString("googleAd_interval", remoteConfig.getString("googleAd_interval"));
                ICSOpenVPNApplication.prefsEditor.putString("rewardedAdList", remoteConfig.getString("rewardedAdList"));

                ICSOpenVPNApplication.prefsEditor.putString("ironsource_app_key", remoteConfig.getString("ironsource_app_key"));
                ICSOpenVPNApplication.prefsEditor.putString("ironsource_banner_ad_id", remoteConfig.getString("ironsource_banner_ad_id"));
                ICSOpenVPNApplication.prefsEditor.putString("ironsource_interstitial_ad_id", remoteConfig.getString("ironsource_interstitial_ad_id"));

                ICSOpenVPNApplication.prefsEditor.putString("applovin_sdk_key", remoteConfig.getString("applovin_sdk_key"));
                ICSOpenVPNApplication.prefsEditor.putString("applovin_banner_ad_id", remoteConfig.getString("applovin_banner_ad_id"));
                ICSOpenVPNApplication.prefsEditor.putString("applovin_interstitial_ad_id", remoteConfig.getString("applovin_interstitial_ad_id"));
                ICSOpenVPNApplication.prefsEditor.putString("applovinRewardedAdID", remoteConfig.getString("applovinRewardedAdID"));

                ICSOpenVPNApplication.prefsEditor.putString("amazonAd", remoteConfig.getString("amazonAd"));
                ICSOpenVPNApplication.prefsEditor.putString("amazonRewardedSlotId", remoteConfig.getString("amazonRewardedSlotId"));
                ICSOpenVPNApplication.prefsEditor.putString("amazonVideoInterSlotId", remoteConfig.getString("amazonVideoInterSlotId"));
                ICSOpenVPNApplication.prefsEditor.putString("amazonInterSlotId", remoteConfig.getString("amazonInterSlotId"));
                ICSOpenVPNApplication.prefsEditor.putString("amazonInterSlotIdForIronSource", remoteConfig.getString("amazonInterSlotIdForIronSource"));

                ICSOpenVPNApplication.prefsEditor.putString("unityInterstitialAdUnitId", remoteConfig.getString("unityInterstitialAdUnitId"));
                ICSOpenVPNApplication.prefsEditor.putString("unityRewardedAdUnitId", remoteConfig.getString("unityRewardedAdUnitId"));

                ICSOpenVPNApplication.prefsEditor.putString("otherAd_interval", remoteConfig.getString("otherAd_interval"));
                ICSOpenVPNApplication.prefsEditor.putString("other_rewarded_ad_request_time", remoteConfig.getString("other_rewarded_ad_request_time"));
                ICSOpenVPNApplication.prefsEditor.putString("rewarded_ad_proto_list", remoteConfig.getString("rewarded_ad_proto_list"));
                ICSOpenVPNApplication.prefsEditor.putString("transition_ad_proto_list", remoteConfig.getString("transition_ad_proto_list"));

                ICSOpenVPNApplication.prefsEditor.putString("transitionAdList", remoteConfig.getString("transitionAdList"));

                ICSOpenVPNApplication.prefsEditor.putString("transition_ad_show_interval", remoteConfig.getString("transition_ad_show_interval"));

                ICSOpenVPNApplication.prefsEditor.putString("banner_ad_list", remoteConfig.getString("banner_ad_list"));

                ICSOpenVPNApplication.prefsEditor.putString("interstitial_ad_list", remoteConfig.getString("interstitial_ad_list"));
                ICSOpenVPNApplication.prefsEditor.putString("banner_proto_list", remoteConfig.getString("banner_proto_list"));
                ICSOpenVPNApplication.prefsEditor.putString("interstitial_proto_list", remoteConfig.getString("interstitial_proto_list"));

                ICSOpenVPNApplication.prefsEditor.putString("connected_ad_list", remoteConfig.getString("connected_ad_list"));
                ICSOpenVPNApplication.prefsEditor.putString("connected_ad_proto_list", remoteConfig.getString("connected_ad_proto_list"));
                ICSOpenVPNApplication.prefsEditor.putString("disconnected_ad_list", remoteConfig.getString("disconnected_ad_list"));
                ICSOpenVPNApplication.prefsEditor.putString("disconnected_ad_proto_list", remoteConfig.getString("disconnected_ad_proto_list"));

                // Read by the next startLoading as a millisecond count for the splash countdown.
                ICSOpenVPNApplication.prefsEditor.putString("loading_time", remoteConfig.getString("loading_time"));
                ICSOpenVPNApplication.prefsEditor.putString("loading_ad_list", remoteConfig.getString("loading_ad_list"));
                ICSOpenVPNApplication.prefsEditor.putString("loading_ad_proto_list", remoteConfig.getString("loading_ad_proto_list"));
                ICSOpenVPNApplication.prefsEditor.putString("loading_ad_interval", remoteConfig.getString("loading_ad_interval"));

                ICSOpenVPNApplication.prefsEditor.putString("interstitial_Ad_Time", remoteConfig.getString("interstitial_Ad_Time"));
                ICSOpenVPNApplication.prefsEditor.putString("bannerAdTime", remoteConfig.getString("bannerAdTime"));

                ICSOpenVPNApplication.prefsEditor.putString("facebookBannerAdID", remoteConfig.getString("facebookBannerAdID"));
                ICSOpenVPNApplication.prefsEditor.putString("facebookInterstitialAdID", remoteConfig.getString("facebookInterstitialAdID"));
                // getLong gives 0 when the key is absent, so a missing key stores 0 rather than
                // leaving the old value.
                ICSOpenVPNApplication.prefsEditor.putLong("cache_clear_time", remoteConfig.getLong("cache_clear_time"));
                ICSOpenVPNApplication.prefsEditor.putBoolean("exclusion_test_enable", Boolean.parseBoolean(remoteConfig.getString("exclusion_test_enable")));

                // Compared by checkMaintenanceAndRegion with the exact strings "true" and "false".
                // An empty value from a missing key matches neither, so neither the maintenance
                // dialog nor the settings reload happens.
                ICSOpenVPNApplication.prefsEditor.putString("maintenanceMode", remoteConfig.getString("maintenanceMode"));
                ICSOpenVPNApplication.prefsEditor.putString("maintenanceMessage", remoteConfig.getString("maintenanceMessage"));

                ICSOpenVPNApplication.prefsEditor.putBoolean("proto_request", Boolean.parseBoolean(remoteConfig.getString("proto_request")));
                // These preference keys carry their spelling unchanged; every reader in this class
                // uses the same spellings.
                ICSOpenVPNApplication.prefsEditor.putString("defult_proto_list", remoteConfig.getString("defult_proto_list"));
                ICSOpenVPNApplication.prefsEditor.putString("defult_proto_sdk_list", remoteConfig.getString("defult_proto_sdk_list"));
                ICSOpenVPNApplication.prefsEditor.putString("black_proto_list", remoteConfig.getString("black_proto_list"));

                ICSOpenVPNApplication.prefsEditor.putString("defult_failover_git_filename", remoteConfig.getString("defult_failover_git_filename"));

                ICSOpenVPNApplication.prefsEditor.putString("all_proto_failover_IP_list", remoteConfig.getString("all_proto_failover_IP_list"));
                ICSOpenVPNApplication.prefsEditor.putString("all_proto_failover_git_link", remoteConfig.getString("all_proto_failover_git_link"));
                ICSOpenVPNApplication.prefsEditor.putString("all_proto_git_filename_list", remoteConfig.getString("all_proto_git_filename_list"));

                ICSOpenVPNApplication.prefsEditor.putString("api_ip", remoteConfig.getString("api_ip"));
                // The Remote Config key location_API_hit_in_days is stored under
                // location_API_hit_days, the name checkMaintenanceAndRegion parses.
                ICSOpenVPNApplication.prefsEditor.putString("location_API_hit_days", remoteConfig.getString("location_API_hit_in_days"));
                ICSOpenVPNApplication.prefsEditor.putString("sendAnalytics", remoteConfig.getString("sendAnalytics"));

                ICSOpenVPNApplication.prefsEditor.putString("api_keys", remoteConfig.getString("api_keys"));
                ICSOpenVPNApplication.prefsEditor.putString("api_domain", remoteConfig.getString("api_domain"));
                ICSOpenVPNApplication.prefsEditor.putString("api_proto", remoteConfig.getString("api_proto"));
                ICSOpenVPNApplication.prefsEditor.putString("api_filename", remoteConfig.getString("api_filename"));
                ICSOpenVPNApplication.prefsEditor.putString("location_priority", remoteConfig.getString("location_priority"));
                ICSOpenVPNApplication.prefsEditor.putString("blockedCountries", remoteConfig.getString("blockedCountries"));

                // Stored under analytics_Time although the Remote Config key is analyticsTime.
                ICSOpenVPNApplication.prefsEditor.putString("analytics_Time", remoteConfig.getString("analyticsTime"));
                ICSOpenVPNApplication.prefsEditor.putString("serverKey", remoteConfig.getString("serverKey"));

                ICSOpenVPNApplication.prefsEditor.putString("locationAPI", remoteConfig.getString("locationAPI"));
                ICSOpenVPNApplication.prefsEditor.putString("analyticsAPI", remoteConfig.getString("analyticsAPI"));
                ICSOpenVPNApplication.prefsEditor.putString("feedbackAPI", remoteConfig.getString("feedbackAPI"));
                // A non-empty value here is also the condition for the online branch of
                // checkMaintenanceAndRegion; when it is empty, that method shows the connection
                // warning.
                ICSOpenVPNApplication.prefsEditor.putString("deffult_failover_IP", remoteConfig.getString("deffult_failover_IP"));

                ICSOpenVPNApplication.prefsEditor.putString("anaPackageAPI", remoteConfig.getString("anaPackageAPI"));
                ICSOpenVPNApplication.prefsEditor.putString("excludedPackageList", remoteConfig.getString("excludedPackageList"));
                ICSOpenVPNApplication.prefsEditor.putString("excludeWordList", remoteConfig.getString("excludeWordList"));
                ICSOpenVPNApplication.prefsEditor.putString("excludeSourceList", remoteConfig.getString("excludeSourceList"));

                ICSOpenVPNApplication.prefsEditor.putString("pingURL", remoteConfig.getString("pingURL"));
                ICSOpenVPNApplication.prefsEditor.putString("checkLiveApp", remoteConfig.getString("checkLiveApp"));

                ICSOpenVPNApplication.prefsEditor.putString("freetimeEnable", remoteConfig.getString("freetimeEnable"));
                ICSOpenVPNApplication.prefsEditor.putString("freetimeButtonText", remoteConfig.getString("freetimeButtonText"));
                ICSOpenVPNApplication.prefsEditor.putString("freetimeAdText", remoteConfig.getString("freetimeAdText"));
                ICSOpenVPNApplication.prefsEditor.putString("freetimeDuration", remoteConfig.getString("freetimeDuration"));
                ICSOpenVPNApplication.prefsEditor.putString("freetimeAdInterval", remoteConfig.getString("freetimeAdInterval"));
                ICSOpenVPNApplication.prefsEditor.putString("freetimeInterstitialAdList", remoteConfig.getString("freetimeInterstitialAdList"));
                ICSOpenVPNApplication.prefsEditor.putString("freetimeInterstitialAdProtoList", remoteConfig.getString("freetimeInterstitialAdProtoList"));
                ICSOpenVPNApplication.prefsEditor.putString("freetimeNotificationTime", remoteConfig.getString("freetimeNotificationTime"));
                ICSOpenVPNApplication.prefsEditor.putString("freetimeInitialDuration", remoteConfig.getString("freetimeInitialDuration"));
                // checkInAppUpdate and SetupTask read this value with different defaults; both
                // defaults apply only when the key was never written.
                ICSOpenVPNApplication.prefsEditor.putString("inAppUpdateEnable", remoteConfig.getString("inAppUpdateEnable"));
                ICSOpenVPNApplication.prefsEditor.putString("freetimeButtonEnable", remoteConfig.getString("freetimeButtonEnable"));
                // commit writes synchronously, so the steps started below already see the new
                // values.
                ICSOpenVPNApplication.prefsEditor.commit();
            }

            // The flag is set before the calls, so the failure listener, which fires after this
            // one on a failed fetch, does nothing.
            if (!remoteConfigFetched) {
                remoteConfigFetched = true;

                checkMaintenanceAndRegion();
                fetchLocation();
            }
        }).addOnFailureListener(e -> {
            e.printStackTrace();
            if (!remoteConfigFetched) {
                remoteConfigFetched = true;
                checkMaintenanceAndRegion();
                fetchLocation();
            }
        });
    }

    /**
     * Blocking POST of a small JSON body with app_name, device_id and app_version, all taken from
     * preferences. On success it lowercases the returned countryCode and records the time in
     * location_API_hit. On any failure it leaves countryCode and the hit time unchanged, so the
     * next run tries again. It runs on the background runnable of checkMaintenanceAndRegion.
     */
    void fetchCountryFromApi(String locationapiURL) {
        DataOutputStream wr = null;
        HttpsURLConnection conn = null;
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
        try {
            URL url = new URL(locationapiURL);
            String payload = "{\n" +
                    " \"app_name\":\"" + ICSOpenVPNApplication.prefs.getString("app_name", "") + "\",\n" +
                    "  \"device_id\":\"" + ICSOpenVPNApplication.prefs.getString("android_id", "") + "\",\n" +
                    "  \"app_version\":\"" + ICSOpenVPNApplication.prefs.getString("app_version", "") + "\"\n" +
                    "  }";

            conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Length", "" + payload.getBytes().length);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setHostnameVerifier(hostnameVerifier);

            wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(payload);
            wr.flush();
            wr.close();

            InputStream is = conn.getInputStream();
            // At most 10,000 characters are read. A longer body is cut off at that limit and then
            // fails to parse, leaving countryCode unchanged.
            String responseStr = readResponse(is, 10000);
            JSONObject object = new JSONObject(responseStr);
            countryCode = object.getString("countryCode").toLowerCase();
            // The source becomes "API" only for a non-empty code. An empty code keeps the previous
            // source, and the Step 3 check then tries the SIM.
            if (countryCode.length() > 0) {
                countrySource = "API";
            }

            conn.disconnect();
            // Uses the same pattern that checkMaintenanceAndRegion parses when it computes the age
            // of this hit.
            ICSOpenVPNApplication.prefsEditor.putString("location_API_hit", currentDateString());
            ICSOpenVPNApplication.prefsEditor.commit();
        } catch (Exception io) {
            // Cleanup failures are ignored so that the location failure never stops the setup
            // chain.
            try {
                if (conn != null) {
                    conn.disconnect();
                }
                if (wr != null) {
                    wr.flush();
                    wr.close();
                }
            } catch (Exception cc) { /*NOP*/ }
        }
    }

    /**
     * Runs after each config fetch and takes one of three branches. If online with maintenanceMode
     * "true", an exit-only dialog appears. If online with a non-empty deffult_failover_IP, a
     * background runnable resolves the country and starts SetupTask. Anything else shows the
     * connection warning; for example, online with an empty deffult_failover_IP still shows
     * "Please check your internet connection".
     */
    void checkMaintenanceAndRegion() {
        // The settings are reloaded only for an exact "false". With any other value, the static
        // arrays keep the values from an earlier run, or stay null on a first run.
        if (ICSOpenVPNApplication.prefs.getString("maintenanceMode", "false").equals("false")) {
            apiKeys = ICSOpenVPNApplication.prefs.getString("api_keys", "").split(",");
            apiDomains = ICSOpenVPNApplication.prefs.getString("api_domain", "").split(",");
            apiProtos = ICSOpenVPNApplication.prefs.getString("api_proto", "").split(",");
            apiFilename = ICSOpenVPNApplication.prefs.getString("api_filename", "");
            locationApiUrl = ICSOpenVPNApplication.prefs.getString("locationAPI", "");

            protoRequest = ICSOpenVPNApplication.prefs.getBoolean("proto_request", true);
            locationPriority = ICSOpenVPNApplication.prefs.getString("location_priority", "");
            locationHitDays = Integer.parseInt(ICSOpenVPNApplication.prefs.getString("location_API_hit_days", "3"));

            blockedCountries = ICSOpenVPNApplication.prefs.getString("blockedCountries", "").split(",");
        }

        // Both flags are cleared before the branch so that only the dialog shown now counts at the
        // next onCreate.
        warningDialogShown = false;
        maintenanceDialogShown = false;

        if (isNetworkConnected() && ICSOpenVPNApplication.prefs.getString("maintenanceMode", "false").equals("true")) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(currentActivity, R.style.CustomAlertDialog);
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setTitle("Warning");
            alertDialog.setCancelable(false);
            alertDialog.setMessage(ICSOpenVPNApplication.prefs.getString("maintenanceMessage", ""));
            alertDialog.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // finish followed by System.exit ends the whole process, not just this screen.
                    finish();
                    System.exit(0);
                }
            });
            maintenanceDialogShown = true;
            if (!currentActivity.isFinishing()) {
                alertDialog.show();
            }
        } else if (isNetworkConnected() && ICSOpenVPNApplication.prefs.getString("deffult_failover_IP", "").length() != 0) {
            // The work below blocks on network and telephony calls, so it runs on the AsyncTask
            // executor rather than the main thread.
            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {
                    // Uses the preference first and the cached field second. When both are empty,
                    // the runnable returns before SetupTask is started.
                    String locationapiURL = ICSOpenVPNApplication.prefs.getString("locationAPI", "");

                    if (locationapiURL.length() == 0) {
                        locationapiURL = locationApiUrl;
                        if (locationapiURL.length() == 0) {
                            return;
                        }
                    }

                    try {
                        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
                        // If either date fails to parse, daysSinceLastHit stays 1, and the cached
                        // path is taken whenever locationHitDays is above 1. The default last hit of
                        // 01/01/2000 makes a first run take the refresh path.
                        long daysSinceLastHit = 1;
                        try {
                            Date nDate = formatter.parse(currentDateString());
                            Date lDate = formatter.parse(ICSOpenVPNApplication.prefs.getString("location_API_hit", "01/01/2000 00:00:00"));
                            daysSinceLastHit = daysBetween(lDate, nDate);
                        } catch (Exception nx) {
                        }

                        // Step 2: call location API location_API_hit_days
                        if (daysSinceLastHit < locationHitDays) {
                            // getSystemService here belongs to the enclosing activity.
                            // getSimCountryIso returns "" when there is no SIM country, which
                            // sends the code to the stored value.
                            countryCode = (((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso());
                            countrySource = "Sim";
                            if (countryCode.length() == 0) {
                                countryCode = ICSOpenVPNApplication.prefs.getString("CountryCode", "");
                                countrySource = "Store";
                            }
                        } else {
                            // Once the cache window has passed, "api" refreshes the country from
                            // the network; otherwise the SIM is read, and an empty SIM gives
                            // "Unknown", which is then stored.
                            if (locationPriority.equals("api")) {
                                fetchCountryFromApi(locationapiURL);
                            } else {
                                countryCode = (((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso());
                                countrySource = "Sim";
                                if (countryCode.length() == 0) {
                                    countryCode = "Unknown";
                                }
                            }
                        }
                    } catch (Exception nx) {
                    }

                    // Step 3: saveOffline
                    if (countryCode.length() == 0) {
                        // Nothing usable was found, so the SIM is tried again and the result is
                        // not stored; any non-empty value, including "Unknown", is saved as
                        // CountryCode.
                        countryCode = (((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso());
                        countrySource = "Sim";
                    } else {
                        ICSOpenVPNApplication.prefsEditor.putString("CountryCode", countryCode);
                        ICSOpenVPNApplication.prefsEditor.commit();
                    }

                    // Step 4: choose server and open main activity
                    if (NativeUtils.getAppStatus() == 0) {
                        // A non-zero status from NativeUtils.getAppStatus ends the process in the
                        // else branch below. Zero continues with protocol setup.
                        protoRequest = ICSOpenVPNApplication.prefs.getBoolean("proto_request", true);
                        defaultProtoSdkList = ICSOpenVPNApplication.prefs.getString("defult_proto_sdk_list", "").split("/");
                        defaultProtoList = ICSOpenVPNApplication.prefs.getString("defult_proto_list", "").split("/");
                        blackProtoList = ICSOpenVPNApplication.prefs.getString("black_proto_list", "").split("/");

                        // Clears a stored protocol that is on the blacklist so that chooseProtocol
                        // picks again. For example, with "5/7" and currentProto "P7", currentProto
                        // becomes "".
                        for (String proto : blackProtoList) {
                            if (("P" + proto).equals(ICSOpenVPNApplication.prefs.getString("currentProto", ""))) {
                                ICSOpenVPNApplication.prefsEditor.putString("currentProto", "");
                                ICSOpenVPNApplication.prefsEditor.commit();
                            }
                        }

                        // For each index, an empty SDK entry matches every device and a number
                        // must equal SDK_INT. A later match overwrites an earlier one, because
                        // break leaves only the inner loop. For example, "29,30/31" with "5/1" on
                        // SDK 30 stores "5". An empty sdk list gives one empty entry, so index 0
                        // applies to every SDK. A non-numeric entry throws and stops the loop with
                        // whatever value was already stored.
                        try {
                            for (int i = 0; i < defaultProtoSdkList.length; i++) {
                                String[] sdkList = defaultProtoSdkList[i].split(",");

                                for (String s : sdkList) {
                                    if (s.equals("")) {
                                        ICSOpenVPNApplication.prefsEditor.putString("defultProtocol", defaultProtoList[i]);
                                        ICSOpenVPNApplication.prefsEditor.commit();
                                        break;
                                    }
                                    if (Build.VERSION.SDK_INT == Integer.parseInt(s)) {
                                        ICSOpenVPNApplication.prefsEditor.putString("defultProtocol", defaultProtoList[i]);
                                        ICSOpenVPNApplication.prefsEditor.commit();
                                        break;
                                    }
                                }
                            }
                        } catch (Exception ge) {
                        }

                        // These statics are set again here, before SetupTask starts, even though
                        // chooseProtocol also re-reads them.
                        gitFileNames = ICSOpenVPNApplication.prefs.getString("all_proto_git_filename_list", "").split(",");
                        failoverIps = ICSOpenVPNApplication.prefs.getString("all_proto_failover_IP_list", "").split(",");
                        failoverGitLink = ICSOpenVPNApplication.prefs.getString("all_proto_failover_git_link", "");
                        defaultAd = ICSOpenVPNApplication.prefs.getBoolean("defaultAd", false);

                        try {
                            for (String blockedCountry : blockedCountries) {
                                // The comparison is lowercase only on the blocked side, and an
                                // empty entry matches no country. If maintenanceMode was not
                                // "false", blockedCountries is still null; the loop throws, and
                                // regionBlocked keeps its value.
                                if (blockedCountry.length() > 0 && countryCode.equals(blockedCountry.toLowerCase())) {
                                    regionBlocked = true;
                                    // The dialog is posted to the UI thread, because this code
                                    // runs on the background executor.
                                    showRegionBlockedDialog();
                                    break;
                                }
                            }
                        } catch (Exception ep) {
                        }
                        // The task starts only when no blocked country matched, whether in this
                        // pass or in an earlier one in the same process.
                        if (!regionBlocked) {
                            new SetupTask().execute();
                        }
                    } else {
                        finish();
                        System.exit(0);
                    }
                }
            });
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(currentActivity, R.style.CustomAlertDialog);
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setTitle("Warning");
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Please check your internet connection");
            // Retrying clears both loading flags and reruns startLoading, so the whole chain runs
            // again: device info, a new config fetch and a new countdown.
            alertDialog.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    loadingDone = false;
                    remoteConfigFetched = false;
                    startLoading();
                }
            });
            // Marks the warning so that a relaunch while the dialog is up restarts loading from
            // the config fetch.
            warningDialogShown = true;
            if (!currentActivity.isFinishing()) {
                alertDialog.show();
            }
        }
    }

    /**
     * Blocking; it runs inside SetupTask.doInBackground. It leaves the server line for the active
     * protocol in serverIPSS (P1), serverIPSSH (P3) or serverIPUDP (other labels), and it records
     * udpMode and, in most paths, currentProto. With protoRequest true the server chooses the
     * protocol when none is stored; otherwise defultProtocol decides.
     */
    public void chooseProtocol() {
        protoRequest = ICSOpenVPNApplication.prefs.getBoolean("proto_request", true);

        gitFileNames = ICSOpenVPNApplication.prefs.getString("all_proto_git_filename_list", "").split(",");
        failoverIps = ICSOpenVPNApplication.prefs.getString("all_proto_failover_IP_list", "").split(",");
        failoverGitLink = ICSOpenVPNApplication.prefs.getString("all_proto_failover_git_link", "");

        if (protoRequest) {
            String gitFileName;
            String deffultProtoList;
            String githubLink;
            gitFileName = ICSOpenVPNApplication.prefs.getString("defult_failover_git_filename", "");
            deffultProtoList = ICSOpenVPNApplication.prefs.getString("deffult_failover_IP", "");
            githubLink = failoverGitLink + gitFileName;

            // With no stored protocol the API chooses one. The answer is split on single spaces;
            // three or more tokens make the first token the label. "P3" goes to the SSH slot with
            // udpMode "false", and any other label to the UDP slot with "true". For example, "P5 h
            // p" stores P5 in serverIPUDP. A shorter answer, such as a lone address, is stored as
            // P1 in serverIPSS.
            if (ICSOpenVPNApplication.prefs.getString("currentProto", "").length() == 0) {
                // apiProtos must hold at least seven entries here; it is filled only when
                // maintenanceMode was "false".
                String serverResponse = requestServerAddress(apiProtos[6], githubLink, deffultProtoList, "");
                String[] splitString = serverResponse.split(" ");
                if (splitString.length > 2) {
                    String protocolLabel = splitString[0];
                    if (protocolLabel.equals("P3")) {
                        ICSOpenVPNApplication.prefsEditor.putString("serverIPSSH", serverResponse);
                        ICSOpenVPNApplication.prefsEditor.putString("udpMode", "false");
                    } else {
                        ICSOpenVPNApplication.prefsEditor.putString("serverIPUDP", serverResponse);
                        ICSOpenVPNApplication.prefsEditor.putString("udpMode", "true");
                    }
                    ICSOpenVPNApplication.prefsEditor.putString("currentProto", protocolLabel);
                    ICSOpenVPNApplication.prefsEditor.commit();
                } else {
                    ICSOpenVPNApplication.prefsEditor.putString("serverIPSS", serverResponse);
                    ICSOpenVPNApplication.prefsEditor.putString("udpMode", "false");
                    ICSOpenVPNApplication.prefsEditor.putString("currentProto", "P1");
                    ICSOpenVPNApplication.prefsEditor.commit();
                }
                currentProtocol = ICSOpenVPNApplication.prefs.getString("currentProto", "");
            } else {
                currentProtocol = ICSOpenVPNApplication.prefs.getString("currentProto", "");
                // P1 reuses a stored serverIPSS and requests one only when it is empty; udpMode is
                // rewritten to "false" in both cases.
                if (currentProtocol.equals("P1")) {
                    if (true) {
                        gitFileName = gitFileNames[4];
                        deffultProtoList = failoverIps[4];
                        githubLink = failoverGitLink + gitFileName;
                        if (ICSOpenVPNApplication.prefs.getString("serverIPSS", "").length() == 0) {
                            String serverResponse = requestServerAddress("1", githubLink, deffultProtoList, "");
                            ICSOpenVPNApplication.prefsEditor.putString("serverIPSS", serverResponse);
                        }
                        ICSOpenVPNApplication.prefsEditor.putString("udpMode", "false");
                        ICSOpenVPNApplication.prefsEditor.commit();
                    }
                } else if (currentProtocol.equals("P3")) {
                    // P3 requests a server only when serverIPSSH is empty, and only that path
                    // rewrites udpMode.
                    if (true) {
                        if (ICSOpenVPNApplication.prefs.getString("serverIPSSH", "").length() == 0) {
                            gitFileName = gitFileNames[0];
                            deffultProtoList = failoverIps[0];
                            githubLink = failoverGitLink + gitFileName;
                            if (ICSOpenVPNApplication.prefs.getString("serverIPSSH", "").length() == 0) {
                                String serverResponse = requestServerAddress("3", githubLink, deffultProtoList, "");
                                ICSOpenVPNApplication.prefsEditor.putString("serverIPSSH", serverResponse);
                            }
                            ICSOpenVPNApplication.prefsEditor.putString("udpMode", "false");
                            ICSOpenVPNApplication.prefsEditor.commit();
                        }
                    }
                } else {
                    // A stored UDP line that contains the label is reused. For example,
                    // currentProto "P7" with a serverIPUDP starting with "P7" sends no request.
                    // This is a substring test on the whole line.
                    if (((ICSOpenVPNApplication.prefs.getString("serverIPUDP", "").contains(currentProtocol))) == false) {
                        String proto = "";
                        // Labels P5, P7 and P8 map to list positions 1, 2 and 3. Any other label
                        // keeps proto "" together with the default file name and the
                        // deffult_failover_IP list set above.
                        if (currentProtocol.equals("P5")) {
                            gitFileName = gitFileNames[1];
                            deffultProtoList = failoverIps[1];
                            proto = "5";
                        } else if (currentProtocol.equals("P7")) {
                            gitFileName = gitFileNames[2];
                            deffultProtoList = failoverIps[2];
                            proto = "7";
                        } else if (currentProtocol.equals("P8")) {
                            gitFileName = gitFileNames[3];
                            deffultProtoList = failoverIps[3];
                            proto = "8";
                        }
                        if (true) {
                            githubLink = failoverGitLink + gitFileName;
                            String serverResponse = requestServerAddress(proto, githubLink, deffultProtoList, "");
                            ICSOpenVPNApplication.prefsEditor.putString("serverIPUDP", serverResponse);
                            ICSOpenVPNApplication.prefsEditor.putString("udpMode", "true");
                            ICSOpenVPNApplication.prefsEditor.commit();
                        }
                    }
                }
            }
        } else {
            String defultProtocol = ICSOpenVPNApplication.prefs.getString("defultProtocol", "");
            // Both the label and the later branches derive from the stored number. For example,
            // defultProtocol "5" gives "P5", and an empty value gives "P".
            currentProtocol = "P" + defultProtocol;

            // Mode "1" refreshes serverIPSS only when it is empty, and it always records P1 with
            // udpMode "false".
            if (defultProtocol.equals("1")) {
                String gitFileName;
                String deffultProtoList;
                String githubLink;
                gitFileName = gitFileNames[4];
                deffultProtoList = failoverIps[4];
                githubLink = failoverGitLink + gitFileName;
                if (ICSOpenVPNApplication.prefs.getString("serverIPSS", "").length() == 0) {
                    String serverResponse = requestServerAddress(defultProtocol, githubLink, deffultProtoList, "");
                    ICSOpenVPNApplication.prefsEditor.putString("serverIPSS", serverResponse);
                }
                ICSOpenVPNApplication.prefsEditor.putString("currentProto", "P1");
                ICSOpenVPNApplication.prefsEditor.putString("udpMode", "false");
                ICSOpenVPNApplication.prefsEditor.commit();
            } else if (defultProtocol.equals("3")) {
                if (true) {
                    if (ICSOpenVPNApplication.prefs.getString("serverIPSSH", "").length() == 0) {
                        String gitFileName;
                        String deffultProtoList;
                        String githubLink;
                        gitFileName = gitFileNames[0];
                        deffultProtoList = failoverIps[0];
                        githubLink = failoverGitLink + gitFileName;
                        if (ICSOpenVPNApplication.prefs.getString("serverIPSSH", "").length() == 0) {
                            String serverResponse = requestServerAddress(defultProtocol, githubLink, deffultProtoList, "");
                            ICSOpenVPNApplication.prefsEditor.putString("serverIPSSH", serverResponse);
                        }
                        ICSOpenVPNApplication.prefsEditor.putString("currentProto", "P3");
                        ICSOpenVPNApplication.prefsEditor.putString("udpMode", "false");
                        ICSOpenVPNApplication.prefsEditor.commit();
                    }
                }
            } else {
                // For other modes a request is made unless serverIPUDP already contains the label.
                // A number other than 5, 7 or 8 leaves the file name and the list empty, so the
                // fallback link is failoverGitLink alone and the last-resort answer is "".
                if (((ICSOpenVPNApplication.prefs.getString("serverIPUDP", "").contains("P" + defultProtocol))) == false) {
                    String proto = defultProtocol;
                    String gitFileName = "";
                    String deffultProtoList = "";
                    if (proto.equals("5")) {
                        gitFileName = gitFileNames[1];
                        deffultProtoList = failoverIps[1];
                    } else if (proto.equals("7")) {
                        gitFileName = gitFileNames[2];
                        deffultProtoList = failoverIps[2];
                    } else if (proto.equals("8")) {
                        gitFileName = gitFileNames[3];
                        deffultProtoList = failoverIps[3];
                    }
                    String githubLink = failoverGitLink + gitFileName;
                    String serverResponse = requestServerAddress(proto, githubLink, deffultProtoList, "");
                    ICSOpenVPNApplication.prefsEditor.putString("currentProto", "P" + defultProtocol);
                    ICSOpenVPNApplication.prefsEditor.putString("serverIPUDP", serverResponse);
                    ICSOpenVPNApplication.prefsEditor.putString("udpMode", "true");
                    ICSOpenVPNApplication.prefsEditor.commit();
                }
            }
        }
    }

    /**
     * countdownSeconds is never negative, so every call posts to a Handler; 0 posts at once. The
     * no-argument Handler binds to the calling thread's Looper, so the caller must run on a thread
     * that has one.
     */
    void openMainAfterDelay() {
        long delayMillis = countdownSeconds * 1000;
        if (delayMillis >= 0L) {
            new Handler().postDelayed(() -> openMainActivity(), delayMillis);
        } else {
            openMainActivity();
        }
    }

    /**
     * Reads UTF-8 text until maxReadSize characters or the end of the stream, whichever comes
     * first. The buffer is sized to the limit, so the limit also caps memory, and a longer body is
     * cut off.
     */
    public String readResponse(InputStream stream, int maxReadSize) throws IOException, UnsupportedEncodingException {
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");
        char[] rawBuffer = new char[maxReadSize];
        int readSize = 0, n;
        // read can return fewer characters than asked, so the loop keeps filling from readSize
        // until the limit or end of stream.
        while (readSize < maxReadSize && (n = reader.read(rawBuffer, readSize, maxReadSize - readSize)) != -1) {
            readSize += n;
        }
        return new String(rawBuffer, 0, readSize);
    }

    /**
     * Uses the device's local time zone. Locale.US keeps the digits ASCII, so the value parses
     * with the same pattern on any device locale.
     */
    String currentDateString() {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        return formatter.format(Calendar.getInstance().getTime());
    }

    public void openMainActivity() {
        // Opens MainActivity only while a network is connected or the VPN status reads
        // "Connected"; otherwise the splash stays on screen. MainActivity.currentStatus must be
        // non-null here.
        if (isNetworkConnected() || (MainActivity.currentStatus.equals("Connected"))) {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            // Passing 0 for both animations switches the transition animation off.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 222 is the request code from checkInAppUpdate. Only a result other than RESULT_OK is
        // handled here, and it continues to MainActivity with a toast.
        if (requestCode == 222) {
            if (resultCode != RESULT_OK) {
                runOnUiThread(
                        () -> {
                            openMainAfterDelay();
                            Toast.makeText(currentActivity, "Update canceled.", Toast.LENGTH_SHORT).show();
                        }
                );
            }
        }
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, because every dialog and update callback started from here uses the static
        // reference.
        currentActivity = this;
        setContentView(R.layout.activity_splash);

        ((TextView) findViewById(R.id.app_version)).setText("V. " + "3.0.69");
        appUpdateManager = AppUpdateManagerFactory.create(this);

        // Portrait is locked on every API level except 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        try {
            String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
            // A null installer, which getInstallerPackageName returns for a sideloaded app, also
            // counts as not from the store.
            boolean fromPlayStore = installerPackageName != null && "com.android.vending".equals(installerPackageName);

            String error = "", errorMsg = "";
            if (!fromPlayStore) {
                error = "Failed!";
                errorMsg = "The app " + getString(R.string.app) + " must be reinstalled from the Google Play Store";
                reinstallRequired = true;
            }

            int playAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(currentActivity);
            // Play services are checked only after the installer check passed. Both failures set
            // the same error text, so the "Reinstall" button below is always added.
            if (!reinstallRequired && playAvailable != ConnectionResult.SUCCESS) {
                error = "Failed!";
                errorMsg = "The app " + getString(R.string.app) + " must be reinstalled from the Google Play Store";
                reinstallRequired = true;
            }
            if (reinstallRequired) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashActivity.this);
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.setTitle(error);
                alertDialog.setCancelable(false);
                alertDialog.setMessage(errorMsg);
                alertDialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        System.exit(0);
                    }
                });
                if (error.equals("Failed!")) {
                    alertDialog.setNegativeButton("Reinstall", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            try {
                                // The market: scheme opens the store app; when no activity handles
                                // it, the web page is opened instead. The process exits after
                                // either one.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                            finish();
                            System.exit(0);
                        }
                    });
                }
                if (!currentActivity.isFinishing()) {
                    alertDialog.show();
                }
            } else {
                // A dialog shown by an earlier instance means its load never finished, so the
                // flags are cleared to force a fresh config fetch.
                if (warningDialogShown || maintenanceDialogShown) {
                    remoteConfigFetched = false;
                    loadingDone = false;
                }
                startLoading();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // checkInAppUpdate registers the install listener, which holds this activity.
        appUpdateManager.unregisterListener(installStateUpdatedListener);
    }

    /**
     * Completes a flexible update whose download has finished.
     */
    private void completeInAppUpdate() {
        appUpdateManager.completeUpdate();
    }

    /**
     * Background step between the country check and MainActivity. doInBackground runs
     * chooseProtocol off the main thread, and onPostExecute then either opens MainActivity or
     * starts the update check.
     */
    private class SetupTask extends AsyncTask<URL, Integer, Long> {
        @Override
        protected Long doInBackground(URL... urls) {
            chooseProtocol();
            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Marks loading as finished, so a later startLoading in this process goes straight to
            // the update check.
            loadingDone = true;
            if (!defaultAd) {
                ICSOpenVPNApplication.adManager.initBanners(true, currentActivity);
            }
            // Only an exact "false" skips the update check. Any other stored value, including "",
            // runs it, and checkInAppUpdate uses the flexible flow unless the value is
            // "forceUpdate" in any case.
            inAppUpdateEnable = ICSOpenVPNApplication.prefs.getString("inAppUpdateEnable", "false");
            if (inAppUpdateEnable.equals("false")) {
                openMainAfterDelay();
            } else {
                if (!inAppUpdateStarted) {
                    inAppUpdateStarted = true;
                    checkInAppUpdate();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ICSOpenVPNApplication.adManager.initApplovin(currentActivity, AdManager.adEnabledFlags[2]);
            // With defaultAd true, banners start here before chooseProtocol; otherwise
            // onPostExecute starts them after it.
            if (defaultAd) {
                ICSOpenVPNApplication.adManager.initBanners(true, currentActivity);
            }
        }
    }

    /**
     * Fills apiCountryCode, apiCity, apiIsp and apiQuery on the AsyncTask executor. It runs once
     * per config fetch, alongside the country resolution in checkMaintenanceAndRegion and
     * independent of it.
     */
    void fetchLocation() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The locationAPI preference replaces the cached URL only when it is non-empty.
                if (ICSOpenVPNApplication.prefs.getString("locationAPI", "").length() > 0) {
                    locationApiUrl = ICSOpenVPNApplication.prefs.getString("locationAPI", "");
                }

                locationPriority = ICSOpenVPNApplication.prefs.getString("location_priority", "");

                if (locationPriority.equals("api")) {
                    try {
                        URL url = new URL(locationApiUrl);

                        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                            }
                        };

                        HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                        urlConnection.setReadTimeout(5000);
                        urlConnection.setConnectTimeout(5000);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setDoInput(true);
                        urlConnection.setHostnameVerifier(hostnameVerifier);
                        urlConnection.connect();

                        String jsonText = readStream(urlConnection.getInputStream());
                        JSONObject json = new JSONObject(jsonText);
                        // The four fields are assigned in order. If a later key is missing, the
                        // fields already assigned keep their new values.
                        apiCountryCode = json.getString("countryCode");
                        apiCity = json.getString("city");
                        apiIsp = json.getString("isp");
                        apiQuery = json.getString("query");
                    } catch (Exception e) {
                        // "Unknown" is applied only when no country code exists yet. After a
                        // partial parse or a prior success, the earlier values are kept.
                        if (apiCountryCode.length() == 0) {
                            apiCountryCode = "Unknown";
                            apiCity = "Unknown";
                            apiIsp = "Unknown";
                            apiQuery = "Unknown";
                        }
                    }
                } else {
                    apiCountryCode = (((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso());
                    // The SIM path gives a country only; city, ISP and query are always "Unknown".
                    if (apiCountryCode.length() == 0) {
                        apiCountryCode = "Unknown";
                    }
                    apiCity = "Unknown";
                    apiIsp = "Unknown";
                    apiQuery = "Unknown";
                }
            }
        });
    }

    /**
     * Posts to the UI thread, so it can be called from the background runnable as well as from
     * startLoading. Its only button ends the process.
     */
    void showRegionBlockedDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(currentActivity);
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.setTitle("Warning");
                alertDialog.setCancelable(false);
                alertDialog.setMessage("Service is unavailable in your region");
                alertDialog.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        System.exit(0);
                    }
                });
                if (!currentActivity.isFinishing()) {
                    alertDialog.show();
                }
            }
        });
    }
}

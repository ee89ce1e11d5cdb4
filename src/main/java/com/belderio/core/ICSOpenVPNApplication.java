/*
 * Application class that, when the process starts, loads the native libraries and sets up shared
 * preferences, ads, notification channels and VPN start-up. It also decides whether a loading ad
 * is shown when the app returns to the foreground. The preferences and their editor are kept in
 * static fields for use elsewhere. On each process start, onCreate works out how long ago the
 * cache was last cleared; once that age reaches the configured limit, the cache directory is
 * emptied and the timestamp renewed. Activity start callbacks record the current activity, which
 * onMoveToForeground reads on the process-wide ON_START to decide whether MainActivity may show
 * the ad.
 */
package com.belderio.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.belderio.Ads.SplashActivity;
import com.belderio.R;
import com.belderio.activities.MainActivity;

import ads.AdManager;
import startup.AppStarter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ICSOpenVPNApplication extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {


    private static Context appContext;
    /**
     * Logs from this class appear under MainActivity's simple name.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    static {
        // The libraries load once, when this class is first initialized, which is before onCreate
        // runs.
        System.loadLibrary("jbcrypto");
        System.loadLibrary("openvpn1");
        System.loadLibrary("openvpn2");
        System.loadLibrary("opvpnutil");
        System.loadLibrary("osslspeedtest");
        System.loadLibrary("ovpn3");
        System.loadLibrary("ovpnexec1");
        System.loadLibrary("ovpnexec2");

    }

    public static boolean showAds, cacheCleared = false;
    private VpnInitializer initializer;

    public boolean appResumed = true, appStarted = true;
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;

    public static AdManager adManager;

    /**
     * Set in onActivityStarted and read by onMoveToForeground.
     */
    private Activity currentActivity;
    /**
     * Fetched from MainActivity.getInstance the first time the app comes to the foreground.
     */
    MainActivity mainActivity = null;

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannels() {
        // The channel ids below must stay stable, because a changed id creates a new channel and
        // loses the user's settings. The status channel uses importanceMin + 1, which is
        // IMPORTANCE_LOW.
        int importanceMin = NotificationManager.IMPORTANCE_MIN;
        NotificationManager mNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        CharSequence name = getString(R.string.channel_name_background);
        NotificationChannel notificationChannel = new NotificationChannel("openvpn_bg", name, importanceMin);
        String description = getString(R.string.channel_description_background);
        notificationChannel.setDescription(description);
        notificationChannel.enableLights(false);
        notificationChannel.setLightColor(Color.DKGRAY);
        mNotificationMgr.createNotificationChannel(notificationChannel);

        CharSequence name2 = getString(R.string.channel_name_status);
        NotificationChannel notificationChannel2 = new NotificationChannel("openvpn_newstat", name2, importanceMin + 1);
        description = getString(R.string.channel_description_status);
        notificationChannel2.setDescription(description);
        boolean lights = true;
        notificationChannel2.enableLights(lights);
        notificationChannel2.setLightColor(Color.BLUE);
        mNotificationMgr.createNotificationChannel(notificationChannel2);

        CharSequence name3 = getString(R.string.channel_name_userreq);
        NotificationChannel notificationChannel3 = new NotificationChannel("openvpn_userreq", name3, NotificationManager.IMPORTANCE_HIGH);
        description = getString(R.string.channel_description_userreq);
        notificationChannel3.setDescription(description);
        // Vibration reuses the lights flag, so it is enabled.
        notificationChannel3.enableVibration(lights);
        notificationChannel3.setLightColor(Color.CYAN);
        mNotificationMgr.createNotificationChannel(notificationChannel3);
    }
    static boolean cacheDeleted = false;
    /**
     * Milliseconds since the stored cacheTime, set in onCreate; 0 means the cache is due to be
     * cleared.
     */
    public static long cacheAgeMillis = 0;

    /**
     * Empties a directory depth-first, so each child directory is already empty when its delete
     * runs. The directory passed in is kept, and a null or non-directory argument does nothing.
     */
    static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {
                if (child.isDirectory()) {
                    deleteRecursive(child);
                }
                child.delete();
            }
    }

    static boolean cacheChecked = false;

    private boolean deleteCache(Context context) {
        Log.i(TAG, "deleteCache: will be " + cacheAgeMillis);

        // Clears only when onCreate has set the age to 0 and no clear has happened yet in this
        // process; the new cacheTime is committed before the files are deleted.
        if (cacheAgeMillis == 0 && !cacheDeleted) {
            prefsEditor.putString("cacheTime", formatNow());
            prefsEditor.commit();
            Log.i(TAG, "deleteCache: delete");
            deleteRecursive(context.getCacheDir());
        }
        // Set whether or not anything was deleted, so later calls in the same process do nothing;
        // the method always returns true.
        cacheDeleted = true;
        return true;
    }

    public static long elapsedTime(Date startDate, Date endDate, TimeUnit desideredTimeUnit) {
        long diffInMillis = endDate.getTime() - startDate.getTime();
        // convert is given the same unit as both source and target, so the millisecond difference
        // comes back unchanged; the callers here pass MILLISECONDS.
        return desideredTimeUnit.convert(diffInMillis, desideredTimeUnit);
    }

    String formatNow() {
        // The pattern has second precision and must match the parsers in onCreate and
        // onMoveToForeground, since stored timestamps are parsed back with it.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        Calendar cal = Calendar.getInstance();
        return simpleDateFormat.format(cal.getTime());
    }
    @Override
    public void onCreate() {
        // Stored first because getAppContext is used just below for ads and cache clearing.
        appContext = getApplicationContext();
        super.onCreate();

        prefs = getSharedPreferences("MyPrefsVPN", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Makes onMoveToForeground run on each process-wide ON_START.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // adManager is static and is only created while it is null.
        if (adManager == null) {
            adManager = AdManager.getInstance();
            adManager.initAds(getAppContext(), true, true);
        }
        this.registerActivityLifecycleCallbacks(this);
        // Limit in milliseconds; the default, 86400000, is one day.
        long cacheClearTime = prefs.getLong(
                "cache_clear_time",
                86400000L);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        try {
            // Now is formatted and then parsed back, so it has the same second precision as the
            // stored time.
            Date date = simpleDateFormat.parse(formatNow());
            // On first run cacheTime is stamped with now. The age then comes out as 0, unless a
            // second boundary passes between the two timestamps, so the cache is cleared on that
            // launch too.
            if (prefs.getString("cacheTime", "").equals("")) {
                prefsEditor.putString("cacheTime", formatNow());
                prefsEditor.commit();
            }
            cacheAgeMillis = elapsedTime(
                    simpleDateFormat.parse(prefs.getString("cacheTime", formatNow())),
                    date,
                    TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            // If parsing fails, cacheAgeMillis keeps its previous static value, which is 0 in a
            // fresh process and so leads to a clear below.
            Log.i(TAG, "SetAdFlagAndLoad: " + ex.getMessage());
        }
        // Example: a cacheTime stamped 25 hours ago gives 90000000, which is at least 86400000.
        // The age becomes 0, and deleteCache empties the cache and restamps cacheTime.
        if (cacheAgeMillis >= cacheClearTime) {
            cacheAgeMillis = 0;
        }
        if (!cacheChecked) {
            if (deleteCache(getAppContext())) {
                cacheChecked = true;
            }
        }
        Bootstrap.init();
        AppStarter.start(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }
        initializer = new VpnInitializer();
        initializer.initialize(getApplicationContext());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        if (mainActivity == null)
            mainActivity = MainActivity.getInstance();

        // When the current activity is not MainActivity, the method goes on only if the status
        // text exists, shows the connected state and the current activity is SplashActivity; any
        // other activity returns here.
        if (
                !currentActivity
                        .getClass()
                        .getSimpleName()
                        .equals(mainActivity.getClass().getSimpleName())) {
            if (MainActivity.statusText == null
                    || !MainActivity.statusText.getText().toString().contains(getString(R.string.connected_state))
                    || !currentActivity.getClass().getSimpleName().equals(SplashActivity.class.getSimpleName()))
                return;
        }
        // No ad is shown while the status reads Connecting.
        if (MainActivity.statusText.getText().toString().contains("Connecting")) return;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

        // Minimum gap between loading ads, in milliseconds and stored as a string; the default is
        // 30 seconds.
        long loadingAdInterval = Long.parseLong(
                prefs.getString("loading_ad_interval", "30000"));


        // Stays 0 if parsing fails, which is below any positive interval and so skips the ad.
        long loadingAdShowTimeInterval = 0;
        try {
            Date date = simpleDateFormat.parse(formatNow());
            loadingAdShowTimeInterval = elapsedTime(
                    simpleDateFormat.parse(
                            prefs.getString(
                                    "loading_ad_show_time",
                                    "01/01/2000 00:00:00")),
                    date,
                    TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        }
        // Example: an ad last shown 10 s ago gives 10000 < 30000, so nothing is shown; after 45 s,
        // 45000 passes the check and the ad is requested.
        if (loadingAdShowTimeInterval
                < loadingAdInterval) return;

        mainActivity.showLoadingAd();

    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Records the most recently started activity for onMoveToForeground.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }


}

/*
 * Checks what ICSOpenVPNApplication.onCreate leaves behind when Robolectric starts the app before
 * each test: the cacheTime stamp, notification channels, the ad manager and, once an activity
 * starts, the main activity hook. The second test calls onCreate again after writing a cacheTime
 * that is a set age old, to check that the cache is emptied only when that age exceeds
 * cache_clear_time. The stamp is a formatted String, so the pattern here must match the one the
 * app writes.
 */
package com.belderio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.belderio.Ads.SplashActivity;
import com.belderio.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ads.AdManager;

/** App start-up as Robolectric runs it: prefs, cache stamp and clearing, channels, ads, VPN, foreground hook. */
@RunWith(RobolectricTestRunner.class)
public class ICSOpenVPNApplicationTest {
    private static final long HOUR = 3600000L;
    /**
     * Must match the app's cacheTime pattern, or parse throws ParseException.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

    @Test
    public void startUpPreparesTheProcessAndHooksTheForeground() throws Exception {
        ICSOpenVPNApplication app = (ICSOpenVPNApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ICSOpenVPNApplication.prefs;
        assertSame(app, ICSOpenVPNApplication.getAppContext());
        Date stamp = format.parse(prefs.getString("cacheTime", ""));
        // onCreate stamped the time within the last minute.
        assertTrue(Math.abs(System.currentTimeMillis() - stamp.getTime()) < 60000);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String channel : new String[]{"openvpn_bg", "openvpn_newstat", "openvpn_userreq"}) {
            assertNotNull(channel, nm.getNotificationChannel(channel));
        }
        assertSame(AdManager.getInstance(), ICSOpenVPNApplication.adManager);

        // The first activity to start brings the process to the foreground.
        assertNull(app.mainActivity);
        // Starting SplashActivity leads to MainActivity.instance being set, and the app keeps that
        // same object.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotNull(app.mainActivity);
        assertSame(MainActivity.instance, app.mainActivity);
    }

    @Test
    public void cacheIsEmptiedOnlyWhenTheStampIsOlderThanCacheClearTime() throws Exception {
        ICSOpenVPNApplication app = (ICSOpenVPNApplication) RuntimeEnvironment.getApplication();
        // Inside a subdirectory, so the test can check that the directory goes too while the cache
        // directory itself stays.
        File cached = new File(app.getCacheDir(), "dir/old.bin");

        // 12 h old against the default 24 h: kept, stamp kept.
        String young = relaunch(app, 12 * HOUR, cached);
        assertTrue(cached.exists());
        assertEquals(young, ICSOpenVPNApplication.prefs.getString("cacheTime", ""));

        // 2 h old against cache_clear_time 1 h (set by the remote config): emptied, restamped.
        ICSOpenVPNApplication.prefs.edit().putLong("cache_clear_time", HOUR).commit();
        String old = relaunch(app, 2 * HOUR, cached);
        assertFalse(cached.exists());
        assertFalse(cached.getParentFile().exists());
        assertTrue(app.getCacheDir().isDirectory());
        assertFalse(old.equals(ICSOpenVPNApplication.prefs.getString("cacheTime", "")));
    }

    /** A new start of the process (its statics fresh) with a cache stamp that old and a cached file. */
    private String relaunch(ICSOpenVPNApplication app, long age, File cached) throws Exception {
        // The previous relaunch may have removed the directory, so it is created again.
        cached.getParentFile().mkdirs();
        // createNewFile answers false when the file already exists, hence the second check.
        assertTrue(cached.createNewFile() || cached.exists());
        String stamp = format.format(new Date(System.currentTimeMillis() - age));
        app.getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE).edit().putString("cacheTime", stamp).commit();
        // These statics stay set after the first onCreate; resetting them makes this onCreate
        // check the cache again as a fresh process would.
        ICSOpenVPNApplication.cacheChecked = false;
        ICSOpenVPNApplication.cacheDeleted = false;
        app.onCreate();
        return stamp;
    }
}

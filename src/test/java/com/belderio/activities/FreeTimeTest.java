/*
 * Tests the free-time feature of MainActivity and the ads that feed it. The free-time allowance
 * counts down while connected and disconnects at zero. The +2 hours and +1 hour buttons offer a
 * rewarded or an interstitial ad through a dialog and add the configured duration. The primary and
 * loading interstitials follow the screen's lifecycle. setUp clears AdManager's mutable statics by
 * reflection and resets MainActivity's by assignment, then seeds the remote-config prefs; openMain
 * replays the application's and the loading screen's ad setup before starting MainActivity. Time
 * is driven by the main looper's clock through idleFor, so count-downs and ad intervals pass
 * without real waiting, except where a test checks an interval with a real sleep.
 */
package com.belderio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belderio.R;
import com.belderio.core.ConnectionStatus;
import com.belderio.core.ICSOpenVPNApplication;
import com.belderio.core.OpenVPNService;
import com.belderio.core.VpnStateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;

import ads.AdManager;
import ads.FreeTimeManager;
import app.picker.ProfileListFragment;

/** Free time (+2 hours rewarded, +1 hour interstitial, count-down) and the ads behind it. */
@RunWith(RobolectricTestRunner.class)
public class FreeTimeTest {
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // statics of the previous test in this JVM
        for (Field f : AdManager.class.getDeclaredFields()) {
            // Static final fields cannot be set by reflection, and instance fields have no object
            // to set here, so only mutable statics are reset.
            if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
                continue;
            f.setAccessible(true);
            Class<?> t = f.getType();
            // Each field gets its zero value. Boolean arrays become three falses, lists are
            // cleared in place so the same list object remains, and any other type becomes null.
            if (t == boolean.class) f.setBoolean(null, false);
            else if (t == int.class) f.setInt(null, 0);
            else if (t == long.class) f.setLong(null, 0);
            else if (t == String.class) f.set(null, "");
            else if (t == Boolean[].class) f.set(null, new Boolean[]{false, false, false});
            else if (List.class.isAssignableFrom(t)) ((List<?>) f.get(null)).clear();
            else f.set(null, null);
        }
        MainActivity.freeTimeManager = null;
        MainActivity.currentActivity = null;
        MainActivity.instance = null;
        MainActivity.loadingAdPending = false;
        MainActivity.connectNotified = false;
        MainActivity.currentStatus = "Not connected";
        FreeTimeManager.remainingMillis = 0;
        ProfileListFragment.vpnService = null;
        // Reporting NOPROCESS through VpnStateManager resets its last state the same way listeners
        // would see it.
        VpnStateManager.updateState("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED, null);

        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MyPrefsVPN", 0);
        // as the remote config and loading leave them
        prefs.edit().putString("currentProto", "P5")
                .putString("sendAnalytics", "false")
                .putString("freetimeEnable", "true")
                .putString("freetimeButtonText", "2 hours,1 hour")
                .putString("freetimeDuration", "7200000,3600000")
                .putString("freetimeAdInterval", "5000")
                .putString("freetimeInitialDuration", "120000")
                .putString("freetimeAdText", "Watch a video for 2 hours,Watch an ad for 1 hour")
                .putString("rewardedAdList", "google").putString("rewarded_ad_proto_list", "5")
                .putString("freetimeInterstitialAdList", "google").putString("freetimeInterstitialAdProtoList", "5")
                .putString("googleRewardedAdID", "rewarded-unit")
                .putString("google_interstitial_ad_id", "interstitial-unit")
                .commit();
    }

    @After
    public void tearDown() {
        VpnStateManager.removeStateListener(main.get());
        VpnStateManager.removeStateListener(ProfileListFragment.instance);
    }

    /** The application's ad start and loading's SetupTask, then the main screen. */
    private void openMain() {
        // Installs the singleton whose statics setUp just cleared as the application's AdManager.
        ICSOpenVPNApplication.adManager = AdManager.getInstance();
        ICSOpenVPNApplication.adManager.initAds(app, true, true);
        // initBanners gets a plain created Activity as its host.
        Activity loading = Robolectric.buildActivity(Activity.class).create().get();
        ICSOpenVPNApplication.adManager.initBanners(true, loading);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    private void report(String state, ConnectionStatus level) {
        // The resource id is looked up from the state name, so callers pass only the state and
        // level.
        VpnStateManager.updateState(state, "", VpnStateManager.getStateResource(state), level, null);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    /** The time left grew by the amount, less the count-down since the last tick and the idle. */
    private static void assertGrown(long before, long amount) {
        long grown = FreeTimeManager.remainingMillis - before;
        // For example, adding 7200000 ms passes if the growth is between 7198501 and 7200000; the
        // 1500 ms slack covers the count-down while the looper ran.
        assertTrue("grew by " + grown, grown <= amount && grown > amount - 1500);
    }

    private AlertDialog offer(int button) {
        main.get().findViewById(button).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void twoHoursThroughTheRewardedAd() {
        openMain();
        report("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        assertEquals("After 2 minutes VPN will be disconnected automatically.", ShadowToast.getTextOfLatestToast());
        Button twoHours = main.get().findViewById(R.id.get2Hours);
        assertEquals("+2 hours", twoHours.getText().toString());

        AlertDialog dialog = offer(R.id.get2Hours);
        assertEquals("+2 hours", ((TextView) dialog.findViewById(R.id.hourText)).getText().toString());
        assertEquals("Watch a video for 2 hours", ((TextView) dialog.findViewById(R.id.hour_message)).getText().toString());
        long before = FreeTimeManager.remainingMillis;
        // Cancelling closes the dialog without an ad, so no time is added and no ad request is
        // counted.
        dialog.findViewById(R.id.cancel_button).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(before, FreeTimeManager.remainingMillis);
        assertEquals(0, prefs.getInt("countFreeTimeRewardedAdRequest", 0));

        dialog = offer(R.id.get2Hours);
        dialog.findViewById(R.id.buttonOk).performClick();
        // Half a second on the looper clock lets the ad's reward callback run.
        idleFor(500);
        assertFalse(dialog.isShowing());
        assertGrown(before, 7200000);
        assertEquals("2 hours added successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs.getInt("countRewardAdCount", 0));
        assertEquals(1, prefs.getInt("countFreeTimeRewardedAdRequest", 0));
        // After a reward the button shows the cooldown left, 5000 ms as 5s, and ignores clicks
        // until it ends.
        assertEquals("5s", twoHours.getText().toString());
        assertFalse(twoHours.isClickable());
        idleFor(5000);
        assertEquals("+2 hours", twoHours.getText().toString());
        assertTrue(twoHours.isClickable());
    }

    @Test
    public void oneHourThroughTheFreeTimeInterstitial() {
        openMain();
        report("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        AlertDialog dialog = offer(R.id.get1Hour);
        assertEquals("+1 hour", ((TextView) dialog.findViewById(R.id.hourText)).getText().toString());
        assertEquals("Watch an ad for 1 hour", ((TextView) dialog.findViewById(R.id.hour_message)).getText().toString());
        long before = FreeTimeManager.remainingMillis;
        dialog.findViewById(R.id.buttonOk).performClick();
        idle();
        assertGrown(before, 3600000);
        assertEquals("1 hour added successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs.getInt("countFreeTimeInterstitialAd", 0));
        assertEquals(1, prefs.getInt("countFreeTimeInterstitialAdRequest", 0));
        assertEquals("google", prefs.getString("listFreeTimeInterstitialAdProvider", ""));
    }

    @Test
    public void aProviderThatCantShowHandsOnToTheNext() {
        // no facebook placement; google's next ad waits a minute; no rewarded ad configured
        prefs.edit().putString("freetimeInterstitialAdList", "facebook/google")
                .putString("freetimeInterstitialAdProtoList", "5/5")
                .putString("googleAd_interval", "60000").remove("rewardedAdList").commit();
        openMain();
        report("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        long before = FreeTimeManager.remainingMillis;
        // The first provider has no placement and hands over to the second, so the hour still
        // comes from that provider.
        offer(R.id.get1Hour).findViewById(R.id.buttonOk).performClick();
        idle();
        assertGrown(before, 3600000);
        assertEquals("google", prefs.getString("listFreeTimeInterstitialAdProvider", ""));

        // This is past the 5 s button cooldown but within the provider's 60000 ms interval, so the
        // next interstitial is refused.
        idleFor(5000);
        before = FreeTimeManager.remainingMillis;
        offer(R.id.get1Hour).findViewById(R.id.buttonOk).performClick();
        idle();
        assertEquals("Interstitial ad is not available right now, please try again later",
                ShadowToast.getTextOfLatestToast());
        // A growth of 0 means no time was added; the allowed range, up to 1500 ms below zero,
        // covers the count-down.
        assertGrown(before, 0);
        assertEquals(1, prefs.getInt("countFreeTimeInterstitialAd", 0));

        // The rewarded list was removed in setup, so the +2 hours offer is refused and no reward
        // is counted.
        offer(R.id.get2Hours).findViewById(R.id.buttonOk).performClick();
        idle();
        assertEquals("Reward ad is not available right now, please try again later",
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs.getInt("countRewardAdCount", 0));
    }

    @Test
    public void countsDownWhileConnectedAndDisconnectsAtZero() {
        // the VPN service as the host binds it
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        // Answers the bind only for this exact intent, so MainActivity's binding reaches the real
        // service that performs the disconnect at zero.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OpenVPNService.class), service.onBind(bind));
        openMain();
        View freeTimeView = main.get().findViewById(R.id.freeTimeView);
        assertNotEquals(View.VISIBLE, freeTimeView.getVisibility());

        report("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        assertEquals("After 2 minutes VPN will be disconnected automatically.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, freeTimeView.getVisibility());
        // The first connect grants the initial 120000 ms, shown as 00:02:00.
        assertEquals("00:02:00", text(R.id.freeTime));
        idleFor(30000);
        // Thirty seconds on the looper clock take 30 s off, leaving 00:01:30.
        assertEquals("00:01:30", text(R.id.freeTime));

        report("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
        assertNotEquals(View.VISIBLE, freeTimeView.getVisibility());
        // While disconnected the count-down stops and the remaining time is saved under
        // freeTimeRemainingMillis.
        long kept = FreeTimeManager.remainingMillis;
        idleFor(60000);
        assertEquals("00:01:30", text(R.id.freeTime));
        assertEquals(kept, FreeTimeManager.remainingMillis);
        assertEquals(kept, prefs.getLong("freeTimeRemainingMillis", -1));

        report("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        // 90 s remain, and the toast shows whole minutes: 90000 / 60000 = 1.
        assertEquals("After 1 minutes VPN will be disconnected automatically.", ShadowToast.getTextOfLatestToast());
        // After 89 s, 1 s is left and the connection stays up; the next second reaches zero.
        idleFor(89000);
        assertEquals("Connected", text(R.id.status));
        idleFor(1000);
        assertEquals("00:00:00", text(R.id.freeTime));
        // Reaching zero records freeTimeOver as the disconnect cause and stops the VPN, which
        // reports NOPROCESS.
        assertEquals("freeTimeOver", MainActivity.disconnectCause);
        assertEquals("NOPROCESS", VpnStateManager.lastState);
        assertEquals("Not connected", text(R.id.status));
    }

    @Test
    public void primaryInterstitialEndsWithItsScreenAndStartsWithTheNext() {
        prefs.edit().putString("interstitial_ad_list", "google").putString("interstitial_proto_list", "5")
                .putString("interstitial_Ad_Time", "60000").commit();
        openMain();
        // The screen is destroyed before the interval elapses; a full interval later no request
        // has been made, so the primary interstitial timer ends with the screen.
        main.pause().stop().destroy();
        // The destroyed activity is removed by hand so that it receives no further state reports.
        VpnStateManager.removeStateListener(main.get());
        idleFor(60000);
        assertEquals(0, prefs.getInt("countInterstitialAdRequest", 0));

        // A new screen starts the timer again, and one interval later the first request is
        // counted.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(60000);
        assertEquals(1, prefs.getInt("countInterstitialAdRequest", 0));
    }

    @Test
    public void loadingAdWhenBackInTheForegroundAfterItsInterval() throws Exception {
        prefs.edit().putString("loading_ad_list", "google").putString("loading_ad_proto_list", "5")
                .putString("loading_ad_interval", "3000").commit();
        openMain();
        // The loading ad may already have been counted during openMain, so later counts are
        // compared with this baseline.
        int shown = prefs.getInt("countLoadingInterstitial", 0);

        // Coming back at once, within the 3000 ms loading_ad_interval, shows no loading ad.
        main.pause().stop();
        main.restart().resume();
        idle();
        assertEquals(shown, prefs.getInt("countLoadingInterstitial", 0));

        main.pause().stop();
        // A real sleep, because the interval is measured with real time, which idleFor does not
        // advance.
        Thread.sleep(3100);
        main.restart().resume();
        idle();
        assertEquals(shown + 1, prefs.getInt("countLoadingInterstitial", 0));
        // The provider that showed the ad is appended at the end of listLoadingAdProvider.
        assertTrue(prefs.getString("listLoadingAdProvider", "").endsWith("google"));
    }
}

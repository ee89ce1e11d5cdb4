/*
 * Exercises MainActivity's connection bookkeeping against a loopback HTTPS server. On disconnect
 * an entry is appended to logFile.txt and, when an upload is due, posted in base64 to the
 * analytics URL; on connect a feedback request is sent; a connectivity broadcast triggers the
 * location lookup that can block the user. setUp resets statics and seeds MyPrefsVPN so each test
 * starts like a fresh process after loading, then arms analytics through adManager.loadConfig. The
 * server records every request as its path plus body in arrival order. Tests poll for those
 * requests with await, because the app sends them from background threads.
 */
package com.belderio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.belderio.Ads.SplashActivity;
import com.belderio.R;
import com.belderio.TestSupport;
import com.belderio.core.ConnectionStatus;
import com.belderio.core.ICSOpenVPNApplication;
import com.belderio.core.VpnStateManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.picker.ProfileListFragment;

/** Connection log, analytics upload, feedback request and location check, on a started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionLogTest {
    /**
     * The server thread writes this list and the test thread reads it, hence the concurrent list;
     * each entry is the path, a space, then the raw body.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpsServer server;
    private String base;
    private Context app;
    private SharedPreferences prefs;
    /**
     * Set by startMain; tearDown unregisters it as a state listener so that state reports from
     * later tests do not reach this activity.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Statics as a new process has them.
        MainActivity.currentActivity = null;
        MainActivity.currentStatus = "Not connected";
        MainActivity.connectionHandled = false;
        MainActivity.connectNotified = false;
        MainActivity.disconnecting = false;
        MainActivity.analyticsEnabled = false;
        ProfileListFragment.instance = null;
        VpnStateManager.lastState = "NOPROCESS";
        // A chained assignment that sets all four location fields to the empty string.
        SplashActivity.apiCountryCode = SplashActivity.apiCity = SplashActivity.apiIsp = SplashActivity.apiQuery = "";

        server = TestSupport.httpsServer("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String path = ex.getRequestURI().getPath();
                requests.add(path + " " + body);
                // The reply depends on the path. /loc returns location JSON whose country XX is in
                // blockedCountries, /badloc returns text that fails JSON parsing, and every other
                // path gets ok.
                byte[] reply = (path.equals("/loc") ? "{\"countryCode\":\"XX\",\"city\":\"Town\",\"isp\":\"Net\",\"query\":\"198.51.100.7\"}"
                        : path.equals("/badloc") ? "not json" : "ok").getBytes();
                // The declared length equals the bytes written next, so the client reads exactly
                // one complete body.
                ex.sendResponseHeaders(200, reply.length);
                ex.getResponseBody().write(reply);
                ex.close();
            }
        });
        base = "https://" + TestSupport.address(server);

        // Prefs as loading leaves them (remote config, device info, server list of protocol P5).
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE);
        prefs.edit().putString("analyticsAPI", base + "/analytics").putString("feedbackAPI", base + "/fb/")
                .putString("locationAPI", base + "/loc").putString("blockedCountries", "YY,XX")
                .putString("sendAnalytics", "true").putString("analytics_Time", "0")
                .putString("android_id", "dev-1").putString("device", "Pixel").putString("os", "35")
                .putString("app_name", "com.belderio").putString("app_version", "3.0.69")
                .putString("fcmNumber", "fcm-7").putString("currentProto", "P5")
                .putString("serverIPUDP", "P5 s1 127.0.0.1 udp 1194 0.0.0.0 0")
                .putInt("countRewardAdCount", 3).putString("listRewardedAdProvider", "applovin")
                .putLong("upload", 4096).putLong("download", 10240).commit();
        // Loading's ad setup (AdManager.loadConfig) arms the analytics upload.
        ICSOpenVPNApplication.adManager.loadConfig(true);
    }

    @After
    public void tearDown() {
        if (main != null) {
            VpnStateManager.removeStateListener(main);
        }
        if (ProfileListFragment.instance != null) {
            VpnStateManager.removeStateListener(ProfileListFragment.instance);
        }
        TestSupport.releaseExit();
        // stop(0) closes the server at once; the next test starts a new server on a new port.
        server.stop(0);
    }

    private void startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the work that onCreate and onResume posted to the main looper, so the screen is
        // fully set up before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void report(String state, int resId, ConnectionStatus level) {
        // Feeds the state into VpnStateManager as the VPN engine would, then drains the looper so
        // that listeners such as MainActivity update their views before the assertions.
        VpnStateManager.updateState(state, "", resId, level, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done (background tasks run on real threads); exits are trapped. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Fifteen seconds of wall-clock time covers the real network round trips to the local
        // server.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // Idling also runs the callbacks that background threads posted to the main
                // looper. An exit trapped inside them surfaces here as SecurityException, which is
                // swallowed so the wait goes on and the test can then check exitStatus.
                shadowOf(Looper.getMainLooper()).idle();
            } catch (SecurityException exit) {
                // System.exit trapped
            }
            // The short sleep gives background threads time to make progress between polls.
            Thread.sleep(20);
        }
    }

    private File logFile() {
        return new File(app.getFilesDir(), "logFile.txt");
    }

    @Test
    public void endedConnectionIsLoggedAndUploaded() throws Exception {
        // The location loading found.
        SplashActivity.apiCountryCode = "DE";
        SplashActivity.apiCity = "Berlin";
        SplashActivity.apiIsp = "Net";
        SplashActivity.apiQuery = "198.51.100.9";
        // The first upload stores the app's own details.
        prefs.edit().remove("app_name").remove("app_version").commit();
        startMain();
        report("CONNECTED", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
        assertEquals("Connected", MainActivity.statusText.getText().toString());
        report("NOPROCESS", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
        assertEquals("Not connected", MainActivity.statusText.getText().toString());

        // Waits for all three effects of a due upload: the post reached the server, the log file
        // was deleted afterwards, and analyticsTime was stored. Because analytics_Time is 0, the
        // upload is due at once.
        await(() -> !requests.isEmpty() && !logFile().exists() && prefs.contains("analyticsTime"));
        String post = requests.get(0);
        assertTrue(post, post.startsWith("/analytics a="));
        // The body has the form a=<base64 JSON>, so stripping the prefix and decoding yields the
        // payload.
        JSONObject payload = new JSONObject(new String(Base64.getDecoder().decode(post.substring("/analytics a=".length()))));
        assertEquals("dev-1", payload.getString("u_id"));
        assertEquals("android", payload.getString("platform"));
        assertEquals("3.0.69", payload.getString("app_version"));
        assertEquals("com.belderio", payload.getString("appname"));
        assertEquals("fcm-7", payload.getString("fcm_number"));
        JSONArray log = payload.getJSONArray("log");
        // One connection ended, so the log holds exactly one entry.
        assertEquals(1, log.length());
        JSONObject entry = log.getJSONObject(0);
        assertEquals("DE", entry.getString("country"));
        assertEquals("Berlin", entry.getString("city"));
        assertEquals("Net", entry.getString("isp_name"));
        assertEquals("127.0.0.1", entry.getString("vpn_ip"));
        // currentProto P5 is reported in the entry as 5, and vpn_ip comes from the third field of
        // serverIPUDP.
        assertEquals("5", entry.getString("proto"));
        assertEquals("4", entry.getString("up_data"));
        assertEquals("10", entry.getString("down_data"));
        assertEquals("3", entry.getString("rewardedAdCount"));
        assertEquals("applovin", entry.getString("rewardedAdProviderList"));
        // Only checked for being non-empty, because the value depends on the clock.
        assertTrue(entry.getString("connect_time").length() > 0);
        // Counters start again for the next connection.
        assertEquals(0, prefs.getInt("countRewardAdCount", -1));
        assertEquals("", prefs.getString("listRewardedAdProvider", null));
    }

    @Test
    public void connectSendsFeedbackAndLogWaitsUntilUploadIsDue() throws Exception {
        // analytics_Time is 172800000 ms, which is 48 hours, and analyticsTime is now, so the next
        // upload is two days away. exclusion_test_enable is set for the feedback request checked
        // below.
        prefs.edit().putBoolean("exclusion_test_enable", true).putString("analytics_Time", "172800000")
                .putString("analyticsTime", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(new Date())).commit();
        startMain();
        report("CONNECTED", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
        await(() -> !requests.isEmpty());
        // The feedback URL is feedbackAPI with the app name, device id, server IP, protocol and
        // version appended. The body is empty, which is why the recorded request ends in a space.
        assertEquals("/fb/appName:com.belderio_deviceId:dev-1_vpnIP:127.0.0.1_protoName:P5_appVersion:3.0.69 ",
                requests.get(0));

        report("NOPROCESS", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
        report("CONNECTED", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
        report("NOPROCESS", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
        // When nothing is supposed to happen there is no condition to await, so a fixed pause
        // gives background work time to act before the check.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Not due yet: both entries stay in the log, nothing is posted.
        JSONArray log = new JSONArray("[" + main.readLogFile(app, "logFile.txt") + "]");
        assertEquals(2, log.length());
        for (String request : requests) {
            assertFalse(request, request.startsWith("/analytics"));
        }
    }

    @Test
    public void failedUploadKeepsTheLogAndStillExits() throws Exception {
        startMain();
        try (FileWriter out = new FileWriter(logFile())) {
            // Writes one pending entry directly, so the test needs no connection to have something
            // to upload.
            out.write("    {\"proto\": \"5\"}");
        }
        // With the server stopped, the upload fails with a connection error.
        server.stop(0);
        // Armed before the call so that the System.exit at the end of uploadAnalytics(true) is
        // recorded instead of ending the JVM.
        TestSupport.trapExit();
        main.uploadAnalytics(true);
        await(() -> TestSupport.exitStatus != null);
        assertEquals(0, (int) TestSupport.exitStatus);
        assertTrue(main.isFinishing());
        // A failed upload keeps the log for a later attempt and stores no upload time.
        assertTrue(logFile().exists());
        assertNull(prefs.getString("analyticsTime", null));
    }

    @Test
    public void locationCheckBlocksListedCountryAndFallsBackToUnknown() throws Exception {
        prefs.edit().putString("locationAPI", base + "/badloc").commit();
        startMain();
        // The connectivity broadcast makes MainActivity query locationAPI.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The unparsable reply leads to Unknown for the country and query. Unknown is not in
        // blockedCountries, so no dialog appears.
        await(() -> "Unknown".equals(SplashActivity.apiCountryCode));
        assertEquals("Unknown", SplashActivity.apiQuery);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        prefs.edit().putString("locationAPI", base + "/loc").commit();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // This time the reply names XX, which is listed in blockedCountries, so the region dialog
        // appears.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Service is unavailable in your region", shadowOf(dialog).getMessage().toString());
        assertEquals("Net", SplashActivity.apiIsp);
        assertEquals("198.51.100.7", SplashActivity.apiQuery);

        // Armed just before the click, because the Exit button calls System.exit.
        TestSupport.trapExit();
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> TestSupport.exitStatus != null);
        assertEquals(0, (int) TestSupport.exitStatus);
        assertNotNull(main);
        assertTrue(main.isFinishing());
    }
}

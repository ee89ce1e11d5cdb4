/*
 * Drives SplashActivity under Robolectric through its startup path. Each test writes the remote
 * config as remote_config.json in the app's files directory and may point the location and
 * server-list URLs at a local HTTPS server from TestSupport. It then builds the activity and
 * checks what lands in ICSOpenVPNApplication.prefs, which dialog or toast appears, whether
 * MainActivity starts and what exit status is recorded. SplashActivity keeps its progress in
 * static fields, so setUp clears them before every test. Work that runs off the main thread is
 * awaited with await, which keeps idling the main looper so that posted results run.
 */
package com.belderio.Ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.belderio.TestSupport;
import com.belderio.activities.MainActivity;
import com.belderio.core.ICSOpenVPNApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Loading behind the store checks: the test plays a Play Store install with Play services. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The Robolectric application; its files directory holds the config file that the activity
     * reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpsServer server;
    /**
     * The last non-empty query string seen by a reply handler; volatile because the server thread
     * writes it and the test thread reads it.
     */
    private volatile String query;

    @Before
    public void setUp() {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        GoogleApiAvailability.setAvailability(ConnectionResult.SUCCESS);
        AppUpdateManager.setUpdateAvailability(UpdateAvailability.UPDATE_NOT_AVAILABLE);
        AppUpdateManager.setUpdateInfoFailure(false);
        // These flags are static, so without this reset a value left by one test, such as
        // loadingDone, would change the path the next splash takes.
        SplashActivity.loadingDone = SplashActivity.remoteConfigFetched = SplashActivity.inAppUpdateStarted = false;
        SplashActivity.maintenanceDialogShown = SplashActivity.warningDialogShown = false;
        SplashActivity.regionBlocked = false;
        SplashActivity.countryCode = "";
        // From here on, exit calls are recorded in TestSupport.exitStatus, which the tests read;
        // tearDown releases the trap.
        TestSupport.trapExit();
    }

    @After
    public void tearDown() {
        TestSupport.releaseExit();
        // Only tests that start a server set this field; the protocol test stops its own server
        // and nulls the field so it is not stopped twice.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void storeInstallLoadsConfigStopsAtStep4AndSetupPastItOpensMain() throws Exception {
        // The country lookup answers DE, and the server-list reply is Base64 text whose decoded
        // line ends in END.
        server = TestSupport.httpsServer(
                "/loc", reply("{\"countryCode\":\"DE\",\"city\":\"B\",\"isp\":\"I\",\"query\":\"Q\"}"),
                "/dB/srv", reply(b64("P5 10.0.0.5 1194 udp a b c END")));
        // Only /dB/srv is served, so the setup task has to build its request from the second
        // api_domain entry and from api_filename; api_ip and locationAPI both point at the local
        // server, and loading_time 0 removes the wait.
        writeConfig("maintenanceMode", "false", "deffult_failover_IP", "P1 9.9.9.9 1 x",
                "locationAPI", "https://" + TestSupport.address(server) + "/loc", "location_priority", "api",
                "location_API_hit_in_days", "3", "loading_time", "0", "api_ip", TestSupport.address(server),
                "api_keys", "k0,k1,k2,k3,k4,k5,k6,k7,k8,k9", "api_domain", "dA,dB", "api_filename", "srv",
                "api_proto", "1,2,3,4,5,6,7", "inAppUpdateEnable", "flexible",
                "bannerAdTime", "720000", "interstitial_Ad_Time", "720000", "proto_request", "true");
        // setup() runs create, start and resume, which starts the loading steps.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits for the exit that ends loading in this run; await gives up after 20 s without
        // failing, and the unboxing on the next line then fails on null.
        await(() -> TestSupport.exitStatus != null);
        // Country step done, then Step 4 refuses: the process exits and nothing opens.
        assertEquals(0, (int) TestSupport.exitStatus);
        // The API's DE is stored lower-cased, and countrySource records where it came from.
        assertEquals("de", prefs().getString("CountryCode", ""));
        assertEquals("API", SplashActivity.countrySource);
        // The exit happened before any activity was started.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Past Step 4 (which the check never lets through here): the setup task it would start.
        Constructor<?> setupTask = Class.forName(SplashActivity.class.getName() + "$SetupTask")
                .getDeclaredConstructors()[0];
        setupTask.setAccessible(true);
        ((AsyncTask<URL, Integer, Long>) setupTask.newInstance(splash)).execute();
        // peek leaves the intent in the queue, so the getNextStartedActivity call at the end still
        // finds it.
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // The request carries the country under the first key and the last api_proto value, 7,
        // under the fourth key, giving k0=de and k3=7 in the captured query.
        assertTrue(query.contains("k0=de&") && query.contains("k3=7&"));
        // This is the decoded line with its END marker removed and the trailing space kept; its
        // first token, P5, becomes currentProto, and apiExceptionR is left empty on this
        // successful call.
        assertEquals("P5 10.0.0.5 1194 udp a b c ", prefs().getString("serverIPUDP", ""));
        assertEquals("P5", prefs().getString("currentProto", ""));
        assertEquals("true", prefs().getString("udpMode", ""));
        assertEquals("", prefs().getString("apiExceptionR", null));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fetchedConfigWritesEveryKeyToPrefs() throws Exception {
        // Every key listed here has to reach prefs unchanged as a string; each gets its own value,
        // v-<key>, so a key written under the wrong name is caught.
        List<String> strings = Arrays.asList(("google_banner_ad_id google_interstitial_ad_id "
                + "google_reward_interstitial_ad_id googleRewardedAdID google_rewarded_ad_request_time "
                + "googleAd_interval rewardedAdList ironsource_app_key ironsource_banner_ad_id "
                + "ironsource_interstitial_ad_id applovin_sdk_key applovin_banner_ad_id "
                + "applovin_interstitial_ad_id applovinRewardedAdID amazonAd amazonRewardedSlotId "
                + "amazonVideoInterSlotId amazonInterSlotId amazonInterSlotIdForIronSource "
                + "unityInterstitialAdUnitId unityRewardedAdUnitId otherAd_interval "
                + "other_rewarded_ad_request_time rewarded_ad_proto_list transition_ad_proto_list "
                + "transitionAdList transition_ad_show_interval banner_ad_list interstitial_ad_list "
                + "banner_proto_list interstitial_proto_list connected_ad_list connected_ad_proto_list "
                + "disconnected_ad_list disconnected_ad_proto_list loading_time loading_ad_list "
                + "loading_ad_proto_list loading_ad_interval interstitial_Ad_Time bannerAdTime "
                + "facebookBannerAdID facebookInterstitialAdID maintenanceMode maintenanceMessage "
                + "defult_proto_list defult_proto_sdk_list black_proto_list defult_failover_git_filename "
                + "all_proto_failover_IP_list all_proto_failover_git_link all_proto_git_filename_list "
                + "api_ip sendAnalytics api_keys api_domain api_proto api_filename location_priority "
                + "blockedCountries serverKey locationAPI analyticsAPI feedbackAPI deffult_failover_IP "
                + "anaPackageAPI excludedPackageList excludeWordList excludeSourceList pingURL "
                + "checkLiveApp freetimeEnable freetimeButtonText freetimeAdText freetimeDuration "
                + "freetimeAdInterval freetimeInterstitialAdList freetimeInterstitialAdProtoList "
                + "freetimeNotificationTime freetimeInitialDuration inAppUpdateEnable "
                + "freetimeButtonEnable").split(" "));
        JSONObject config = new JSONObject();
        for (String key : strings) {
            config.put(key, "v-" + key);
        }
        // These are stored differently: two under other pref names, and cache_clear_time as a long
        // parsed from 42.
        config.put("location_API_hit_in_days", "7").put("analyticsTime", "v-at").put("cache_clear_time", "42");
        // These four are stored as booleans parsed from the string true.
        for (String key : new String[]{"admodule_log_enable", "defaultAd", "exclusion_test_enable", "proto_request"}) {
            config.put(key, "true");
        }
        write(config);
        // With no network the run stops at the connection prompt; the prefs are still checked.
        noNetwork();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Lets posted main-thread work finish before prefs are read.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = prefs();
        for (String key : strings) {
            assertEquals(key, "v-" + key, prefs.getString(key, null));
        }
        // location_API_hit_in_days is stored as location_API_hit_days, and analyticsTime as
        // analytics_Time.
        assertEquals("7", prefs.getString("location_API_hit_days", null));
        assertEquals("v-at", prefs.getString("analytics_Time", null));
        assertEquals(42L, prefs.getLong("cache_clear_time", 0));
        assertTrue(prefs.getBoolean("admodule_log_enable", false) && prefs.getBoolean("defaultAd", false)
                && prefs.getBoolean("exclusion_test_enable", false));
        assertTrue(prefs.getBoolean("proto_request", false));
    }

    @Test
    public void maintenanceModeShowsTheMessageAndExitEndsTheApp() throws Exception {
        // Only the keys this path needs; maintenanceMode true stops loading at the message dialog.
        writeConfig("maintenanceMode", "true", "maintenanceMessage", "Back at noon", "loading_time", "0");
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning", shadowOf(dialog).getTitle().toString());
        assertEquals("Back at noon", shadowOf(dialog).getMessage().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Exit leads to the trapped exit; a SecurityException coming out of the click or the idle
        // is swallowed, and the recorded status decides the test.
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException trapped) {
        }
        assertEquals(0, (int) TestSupport.exitStatus);
    }

    @Test
    public void noNetworkAsksToCheckTheConnectionAndTryAgainLoadsAgain() throws Exception {
        // The message first marks this config so that its later replacement can be told apart.
        writeConfig("maintenanceMode", "false", "loading_time", "0", "location_API_hit_in_days", "3",
                "maintenanceMessage", "first");
        noNetwork();
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please check your internet connection", shadowOf(dialog).getMessage().toString());
        // Replaced before Try Again is pressed, so finding second in prefs shows that the retry
        // reads the config file again.
        writeConfig("maintenanceMode", "false", "loading_time", "0", "location_API_hit_in_days", "3",
                "maintenanceMessage", "second");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("second", prefs().getString("maintenanceMessage", ""));
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog instance: with still no network, the retry ends at the same prompt.
        assertNotEquals(dialog, again);
        assertEquals("Please check your internet connection", shadowOf(again).getMessage().toString());
        assertEquals("Try Again", again.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void chooseProtocolFallsBackToTheFailoverFileThenToTheDefaultList() throws Exception {
        // The failover source: the JSON value under serverKey sk holds comma-separated server
        // lines.
        server = TestSupport.httpsServer("/git/p.json", reply("{\"sk\":\"P7 1.1.1.1 1 a,P7 2.2.2.2 2 b\"}"));
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // gitExceptionR starts as old so that its clearing on a successful git fetch can be seen;
        // deffult_failover_IP separates its entries with a slash.
        prefs().edit().putString("api_ip", "127.0.0.1:" + closed).putString("api_keys", "a,b,c,d,e,f,g,h,i,j")
                .putString("api_domain", "x,y").putString("api_filename", "f").putString("serverKey", "sk")
                .putString("all_proto_failover_git_link", "https://" + TestSupport.address(server) + "/git/")
                .putString("defult_failover_git_filename", "p.json").putString("gitExceptionR", "old")
                .putString("deffult_failover_IP", "P8 3.3.3.3 3 c/P8 4.4.4.4 4 d").commit();
        // Set directly because chooseProtocol is called on an activity that was built but never
        // created.
        SplashActivity.apiProtos = "1,2,3,4,5,6,7".split(",");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();

        // First run: the API is refused, so the failover file decides; either of its two lines may
        // be picked, apiExceptionR holds the API error and gitExceptionR is cleared.
        splash.chooseProtocol();
        assertTrue(Arrays.asList("P7 1.1.1.1 1 a", "P7 2.2.2.2 2 b").contains(prefs().getString("serverIPUDP", "")));
        assertEquals("P7", prefs().getString("currentProto", ""));
        assertNotNull(prefs().getString("apiExceptionR", null));
        assertEquals("", prefs().getString("gitExceptionR", null));

        // Second run: with the git server also gone, the choice falls to deffult_failover_IP, and
        // gitExceptionR now holds a non-empty error.
        server.stop(0);
        server = null;
        // Cleared so that P8 below can only come from the second call.
        prefs().edit().putString("currentProto", "").commit();
        splash.chooseProtocol();
        assertTrue(Arrays.asList("P8 3.3.3.3 3 c", "P8 4.4.4.4 4 d").contains(prefs().getString("serverIPUDP", "")));
        assertEquals("P8", prefs().getString("currentProto", ""));
        assertNotNull(prefs().getString("gitExceptionR", null));
        assertNotEquals("", prefs().getString("gitExceptionR", null));
    }

    @Test
    public void availableUpdateStartsTheFlowAndARefusalOpensMain() {
        // An update is offered, and forceUpdate is configured.
        AppUpdateManager.setUpdateAvailability(UpdateAvailability.UPDATE_AVAILABLE);
        prefs().edit().putString("inAppUpdateEnable", "forceUpdate").commit();
        // Setup done earlier in this process: a new splash goes straight to the update check.
        SplashActivity.loadingDone = true;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The flow is started for a result with request code 222; its intent targets the Play
        // Store package, and the queue is empty after it, so Main has not opened yet.
        ShadowActivity.IntentForResult flow = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(222, flow.requestCode);
        assertEquals("com.android.vending", shadowOf(splash).getNextStartedActivity().getPackage());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Refusing the flow shows a toast and then opens Main, even with forceUpdate set.
        shadowOf(splash).receiveResult(flow.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Update canceled.", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedUpdateCheckOpensMainWhenFlexibleAndBlocksWhenForced() {
        // The update-info request fails; how the run ends depends only on inAppUpdateEnable.
        AppUpdateManager.setUpdateInfoFailure(true);
        prefs().edit().putString("inAppUpdateEnable", "flexible").commit();
        SplashActivity.loadingDone = true;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With flexible there is no dialog, and Main opens despite the failure.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        prefs().edit().putString("inAppUpdateEnable", "forceUpdate").commit();
        // Static, so it is cleared to give the second splash the same starting state as the first.
        SplashActivity.inAppUpdateStarted = false;
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Required", shadowOf(dialog).getTitle().toString());
        // With forceUpdate there is an Update Required dialog, and Main does not open.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void updateAlreadyInProgressOpensMain() {
        AppUpdateManager.setUpdateAvailability(UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS);
        SplashActivity.loadingDone = true;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first started activity is Main, so no update flow was launched before it.
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationReplyInTwoPartsGivesTheCountry() throws Exception {
        // A length of 0 makes the server send a chunked body, and the body arrives in two writes
        // 300 ms apart, so the reader has to keep reading until the stream ends rather than parse
        // the first chunk.
        server = TestSupport.httpsServer("/loc", (HttpHandler) exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("{\"countryCode\":".getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(300);
                out.write("\"DE\"}".getBytes(StandardCharsets.UTF_8));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // Called on an activity that was built but not created; the assertion follows at once, so
        // the lookup must finish before the call returns.
        Robolectric.buildActivity(SplashActivity.class).get()
                .fetchCountryFromApi("https://" + TestSupport.address(server) + "/loc");
        // The country comes from the joined body, lower-cased.
        assertEquals("de", SplashActivity.countryCode);
    }

    @Test
    public void mainDoesNotOpenWithoutANetwork() {
        // Skips setup, so the splash goes straight to the step after loading.
        SplashActivity.loadingDone = true;
        noNetwork();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Ten seconds of looper time also runs delayed posts; still no activity is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    private SharedPreferences prefs() {
        // Reads the application's static prefs field, where the activity's values are checked.
        return ICSOpenVPNApplication.prefs;
    }

    private void noNetwork() {
        // A null active network makes Robolectric's ConnectivityManager report no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Takes keys and values in turn; an odd count throws ArrayIndexOutOfBoundsException on the
     * missing value. All values become JSON strings, even numbers and booleans.
     */
    private void writeConfig(String... keysAndValues) throws Exception {
        JSONObject config = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        write(config);
    }

    private void write(JSONObject config) throws Exception {
        // Overwrites the file on each call, so a second write fully replaces the first config.
        Files.write(new File(app.getFilesDir(), "remote_config.json").toPath(),
                config.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String b64(String text) {
        // Standard Base64 with padding.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private HttpHandler reply(String body) {
        return (HttpExchange exchange) -> {
            // Only requests that carry a query overwrite the captured one, so a later plain
            // request keeps the earlier value.
            if (exchange.getRequestURI().getQuery() != null) {
                query = exchange.getRequestURI().getQuery();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact length is sent, so this body is not chunked.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    /**
     * Polls for up to 20 s of wall time; each turn advances the main looper by 500 ms and sleeps
     * 20 ms so background threads can run. On timeout it returns without failing and leaves the
     * failure to the caller's assertions.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }
}

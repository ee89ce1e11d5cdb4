/*
 * Drives full connect and disconnect cycles from the profile list's connect button through
 * LaunchVPN's permission request and OpenVPNService. A loopback TCP server and a UDP echo server
 * take the place of VPN endpoints. Robolectric only records started activities and services, so
 * the helpers play the host: launch builds LaunchVPN and answers its permission request, and
 * startService hands the recorded start intent to the service built in setUp. MainScreenHost seeds
 * prefs, starts MainActivity and imports the seeded profiles. Results are then read from
 * MainActivity statics, VpnStateManager's log lines and the socket counters.
 */
package com.belderio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belderio.LaunchVPN;
import com.belderio.R;
import com.belderio.TestSupport;
import com.belderio.VpnProfile;
import com.belderio.core.OpenVPNService;
import com.belderio.core.ProfileManager;
import com.belderio.core.VpnStateManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.picker.ProfileListFragment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Owns MainActivity and the profile list for each test.
     */
    final MainScreenHost host = new MainScreenHost();
    final Application app = RuntimeEnvironment.getApplication();
    OpenVPNService service;
    ServerSocket tcp;
    DatagramSocket udp;
    /**
     * Filled by the accept thread. Tests read its size to see whether the engine opened a TCP
     * connection, and tearDown closes every socket in it.
     */
    final List<Socket> accepted = new CopyOnWriteArrayList<>();
    /**
     * Counts datagrams received on udp; the echo thread increments it before replying.
     */
    final AtomicInteger datagrams = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Statics are reset before and after every test, so state left in this JVM cannot leak
        // between tests.
        MainScreenHost.resetStatics();
        tcp = new ServerSocket();
        tcp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        new Thread(() -> {
            try {
                // Keeps accepting until tcp.close() in tearDown makes accept throw, which ends the
                // thread.
                while (true) {
                    accepted.add(tcp.accept());
                }
            } catch (Exception closed) {
            }
        }).start();
        udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                    udp.receive(p);
                    datagrams.incrementAndGet();
                    // Echoes each datagram back to its sender, so a client waiting for a reply
                    // gets one.
                    udp.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        }).start();
        // The host creates the service for the list's binding and hands out its binder.
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        // Robolectric answers bindService for this component with the binder of the service built
        // here, so the list binds to the same instance that startService later drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                service.onBind(new Intent(OpenVPNService.START_SERVICE)));
    }

    @After
    public void tearDown() throws Exception {
        MainScreenHost.resetStatics();
        // Stops any connection still running before the sockets it uses are closed.
        service.stopVpn(false);
        tcp.close();
        udp.close();
        for (Socket s : accepted) {
            s.close();
        }
    }

    @Test
    public void connectThenDisconnectOverTcp() throws Exception {
        startWithList("tcp", tcp.getLocalPort());
        ImageButton button = host.list().connectButton;

        button.performClick();
        // The list does not connect directly: it starts LaunchVPN, and only an OK permission
        // result leads to a service start.
        launch(awaitStarted(LaunchVPN.class), Activity.RESULT_OK);
        startService();
        MainScreenHost.await(() -> "Connected".equals(MainActivity.currentStatus));

        assertEquals("Connected", MainActivity.statusText.getText().toString());
        assertEquals(R.drawable.disconnect, shadowOf(button.getBackground()).getCreatedFromResId());
        // Exactly one accepted socket shows that the engine connected once over TCP.
        assertEquals(1, accepted.size());
        for (VpnProfile p : ProfileManager.getInstance(app).getProfiles()) {
            assertEquals("test", p.username);
        }
        assertTrue(prefs().getString("connect_time", "").length() > 0);
        // The server sends 5 KB and 100 bytes, which the engine reads while connected.
        accepted.get(0).getOutputStream().write(new byte[5 * 1024 + 100]);
        // The engine gives no signal when it has read the bytes, so a pause gives it time to do
        // so.
        Thread.sleep(300);

        button.performClick();
        // Advancing the looper clock by a second lets the disconnect finish and the state reach
        // the screen.
        MainScreenHost.idleFor(1000);
        assertEquals("Not connected", MainActivity.statusText.getText().toString());
        assertEquals("Not connected", MainActivity.currentStatus);
        assertEquals(R.drawable.connect, shadowOf(button.getBackground()).getCreatedFromResId());
        // The log entry counts whole KB: nothing was sent over plain tcp.
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "logFile.txt").toPath()), StandardCharsets.UTF_8);
        JSONObject entry = new JSONArray("[" + log + "]").getJSONObject(0);
        // 5 × 1024 + 100 = 5220 bytes received, and 5220 / 1024 rounded down gives 5.
        assertEquals("5", entry.getString("down_data"));
        assertEquals("0", entry.getString("up_data"));
    }

    @Test
    public void connectKeepsTheStoredCredentialsAndOpensNoEditor() throws Exception {
        startWithList("tcp", tcp.getLocalPort());
        // Credentials are stored after import and before the click, so the connect has to carry
        // these values into every profile.
        prefs().edit().putString("user", "alice").putString("pass", "secret").commit();
        host.list().connectButton.performClick();
        launch(awaitStarted(LaunchVPN.class), Activity.RESULT_OK);

        assertEquals("alice", prefs().getString("user", ""));
        assertEquals("secret", prefs().getString("pass", ""));
        for (VpnProfile p : ProfileManager.getInstance(app).getProfiles()) {
            assertEquals("alice", p.username);
        }
        // The list starts LaunchVPN alone: no profile editor.
        assertEquals(LaunchVPN.class.getName(),
                shadowOf(host.main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Nothing else was started for a result after LaunchVPN.
        assertNull(shadowOf(host.main).getNextStartedActivityForResult());
    }

    @Test
    public void connectsOverUdp() throws Exception {
        startWithList("udp", udp.getLocalPort());
        host.list().connectButton.performClick();
        launch(awaitStarted(LaunchVPN.class), Activity.RESULT_OK);
        startService();
        MainScreenHost.await(() -> "Connected".equals(MainActivity.currentStatus));

        assertEquals("Connected", MainActivity.statusText.getText().toString());
        // One datagram received and no TCP connection accepted show that the seeded list's udp
        // transport was used.
        assertEquals(1, datagrams.get());
        assertEquals(0, accepted.size());
    }

    @Test
    public void thirdReconnectingShowsTheRetryDialogAndASecondFailureRefreshesTheList() throws Exception {
        // A port that was bound and then closed has no listener, so TCP connects to it are refused
        // and the engine keeps reconnecting.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // The replacement list holds one udp server on the echo socket, so a connect after the
        // refresh can succeed.
        String fresh = "03-FR-3 FR 127.0.0.1 udp " + udp.getLocalPort() + " 0.0.0.0 0";
        List<String> queries = new CopyOnWriteArrayList<>();
        HttpsServer api = TestSupport.httpsServer("/d0/servers", (HttpHandler) exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            // The API reply is the list text followed by END, encoded in base64.
            byte[] body = Base64.getEncoder().encode((fresh + "END").getBytes(StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            // api_ip sends the server-list request to the local HTTPS server, and api_domain and
            // api_filename make its path /d0/servers. The key, file-name and fail-over lists are
            // written so that the request can be built.
            prefs().edit().putString("api_ip", TestSupport.address(api)).putString("api_domain", "d0,d1")
                    .putString("api_filename", "servers").putString("api_keys", "k0,k1,k2,k3,k4,k5,k6,k7,k8,k9")
                    .putString("all_proto_git_filename_list", "g0,g1,g2,g3,g4")
                    .putString("all_proto_failover_IP_list", "f0,f1,f2,f3,f4").commit();
            startWithList("tcp", closed);
            host.list().connectButton.performClick();
            launch(awaitStarted(LaunchVPN.class), Activity.RESULT_OK);
            startService();

            // Three RECONNECTING states against the refused port bring up the retry dialog.
            MainScreenHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Connection Failed!", ((TextView) dialog.findViewById(R.id.hourText)).getText().toString());
            Button tryAgain = dialog.findViewById(R.id.buttonOk);
            assertEquals("Try Again", tryAgain.getText().toString());
            assertEquals(3, reconnectingStates());

            // Try Again connects once more; three further failures make six, and after that the
            // list is fetched from the API.
            tryAgain.performClick();
            launch(awaitStarted(LaunchVPN.class), Activity.RESULT_OK);
            startService();
            MainScreenHost.await(() -> !queries.isEmpty());
            assertEquals(6, reconnectingStates());
            // The query is checked to carry k3 with the value 5, followed by further parameters.
            assertTrue(queries.get(0).contains("k3=5&"));
            // The fetched list is stored as apiData and replaces serverIPUDP, and LaunchVPN is
            // then started again to connect with it.
            MainScreenHost.await(() -> fresh.equals(prefs().getString("apiData", "")));
            assertEquals(fresh, prefs().getString("serverIPUDP", ""));
            awaitStarted(LaunchVPN.class);
        } finally {
            api.stop(0);
        }
    }

    @Test
    public void refusedVpnPermissionShowsAToastAndNotConnected() throws Exception {
        startWithList("tcp", tcp.getLocalPort());
        host.list().connectButton.performClick();
        // The test waits for the pending status before refusing, so the check shows that a refusal
        // turns it back to not connected.
        MainScreenHost.await(() -> "Please wait...".equals(MainActivity.statusText.getText().toString()));
        launch(awaitStarted(LaunchVPN.class), Activity.RESULT_CANCELED);
        MainScreenHost.idle();

        assertEquals("VPN permission required to start vpn process.", ShadowToast.getTextOfLatestToast());
        assertEquals("Not connected", MainActivity.statusText.getText().toString());
        assertEquals("Not connected", MainActivity.currentStatus);
        // A refused permission must not start the service.
        assertNull(nextServiceStart());
    }

    @Test
    public void authFailedOfAShortcutProfileWithoutCredentialsAsksForThem() throws Exception {
        startWithList("tcp", tcp.getLocalPort());
        VpnProfile profile = ProfileManager.getInstance(app).getProfileByName("02-NL-2");
        // The shortcut extra names the profile by UUID, so LaunchVPN starts directly without the
        // list's button.
        Intent shortcut = new Intent(Intent.ACTION_MAIN).setClass(app, LaunchVPN.class)
                .putExtra("com.belderio.shortcutProfileUUID", profile.getUuid().toString());
        launch(shortcut, Activity.RESULT_OK);
        startService();

        // An authentication failure for a profile with no stored credentials starts
        // CredentialsPopup for that profile's UUID.
        Intent popup = awaitStarted(CredentialsPopup.class);
        assertEquals(profile.getUuid().toString(), popup.getStringExtra(OpenVPNService.EXTRA_PROFILE_UUID));
        Robolectric.buildActivity(CredentialsPopup.class, popup).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Username and password for 02-NL-2", shadowOf(dialog).getTitle().toString());
    }

    private void startWithList(String transport, int port) {
        MainScreenHost.seed("P5", "true", "01-DE-1 DE 127.0.0.1 " + transport + " " + port + " 0.0.0.0 0\n"
                + "02-NL-2 NL 127.0.0.1 " + transport + " " + port + " 0.0.0.0 0\n");
        host.start();
        host.importOne();
        host.importOne();
        // Waits until the list has loaded its configuration and bound the service; before that the
        // connect button has nothing to act on.
        MainScreenHost.await(() -> ProfileListFragment.configLoaded && ProfileListFragment.vpnService != null);
    }

    private static int reconnectingStates() {
        int n = 0;
        for (String line : VpnStateManager.getLogLines()) {
            // Counts the log lines that start with RECONNECTING.
            if (line.startsWith("RECONNECTING")) {
                n++;
            }
        }
        return n;
    }

    /** The next started activity of this class (others, such as VPNPreferences, are let be). */
    private Intent awaitStarted(Class<? extends Activity> cls) {
        // A one-element array, because the lambda cannot assign a local variable.
        final Intent[] found = new Intent[1];
        MainScreenHost.await(() -> {
            Intent next;
            // getNextStartedActivity removes each intent from the queue, so intents of other
            // classes seen while searching are dropped and later calls will not return them.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Plays the host for LaunchVPN and answers its VPN permission request. */
    private void launch(Intent intent, int permissionResult) {
        // create() alone is enough for LaunchVPN to issue its permission request, which is read
        // back as the next activity started for a result.
        LaunchVPN launch = Robolectric.buildActivity(LaunchVPN.class, intent).create().get();
        // The answer comes back as an activity result. OK lets LaunchVPN go on to start the
        // service; cancel makes it report the refusal.
        shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivityForResult().intent,
                permissionResult, null);
    }

    /** Plays the host for the service start. */
    private void startService() {
        Intent start = nextServiceStart();
        assertNotNull(start);
        // Flags 0 and start id 1 are passed, as for a first start.
        service.onStartCommand(start, 0, 1);
    }

    /** The next service start, or null (the bindings, also listed, are skipped). */
    private Intent nextServiceStart() {
        Intent next;
        do {
            next = shadowOf(app).getNextStartedService();
        } while (next != null && OpenVPNService.START_SERVICE.equals(next.getAction()));
        return next;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE);
    }
}

/*
 * Exercises the VPN core end to end under Robolectric. A .ovpn file written to the files directory
 * is imported by ConfigConverter, which returns a profile UUID. LaunchVPN, built with that UUID,
 * asks for VPN permission, and a granted result yields the intent that starts OpenVPNService
 * against a local TCP socket. A listener registered with VpnStateManager records every state name
 * in order, and waitForAfter polls that list while idling the main looper. VpnStateManager state
 * is static, so setUp resets lastState and registers the listener, and tearDown unregisters it and
 * stops any service still running.
 */
package com.belderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.belderio.activities.ConfigConverter;
import com.belderio.core.ConnectionStatus;
import com.belderio.core.IOpenVPNService;
import com.belderio.core.OpenVPNService;
import com.belderio.core.ProfileManager;
import com.belderio.core.VpnStateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** VPN core: import through ConfigConverter, start through LaunchVPN and OpenVPNService, the engine. */
@RunWith(RobolectricTestRunner.class)
public class LaunchVPNTest {
    /**
     * Synchronized because states can be reported from threads other than the test thread.
     */
    private final List<String> states = Collections.synchronizedList(new ArrayList<String>());
    private final VpnStateManager.StateListener listener = new VpnStateManager.StateListener() {
        @Override
        public void updateState(String state, String logMessage, int resId, ConnectionStatus level, Intent intent) {
            // Only the state name is kept; waitForAfter relies on the order in which the names
            // arrive.
            states.add(state);
        }

        @Override
        public void setConnectedVpn(String uuid) {
        }
    };
    private Application app;
    private OpenVPNService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        VpnStateManager.lastState = "NOPROCESS";
        VpnStateManager.addStateListener(listener);
        states.clear();
    }

    @After
    public void tearDown() throws Exception {
        VpnStateManager.removeStateListener(listener);
        if (service != null) {
            // Stops a service left by a failed test; a passing test stops it itself and nulls the
            // field.
            service.stopVpn(false);
        }
    }

    @Test
    public void importedTcpConfigConnectsReconnectsAndStops() throws Exception {
        // Bound to loopback on a free port; the 15 s accept timeout makes the test fail rather
        // than hang if the engine never connects.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(15000);
        // The profile name is the file name without .ovpn, so local.ovpn gives local.
        String uuid = importConfig("local.ovpn", "client\nremote 127.0.0.1 " + server.getLocalPort() + "\nproto tcp\n");
        assertEquals("local", ProfileManager.getProfileByUuid(app, uuid).getName());

        startService(grantAndLaunch(uuid));
        // Accepted before waiting, so the engine's TCP connect completes.
        Socket accepted = server.accept();
        waitFor("CONNECTED");
        assertEquals("Connected", app.getString(VpnStateManager.getStateResource("CONNECTED")));

        // The server goes away: the engine reconnects, and retries against the closed port.
        accepted.close();
        server.close();
        // The first RECONNECTING after the drop, then a second one further down the list, shows
        // that the engine retried against the closed port.
        int dropped = waitFor("RECONNECTING");
        waitForAfter(dropped, "RECONNECTING");
        assertTrue(VpnStateManager.getLogLines().toString().contains("Connection refused"));

        // Binding with the START_SERVICE action returns a binder that is wrapped as
        // IOpenVPNService.
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        IOpenVPNService binder = IOpenVPNService.Stub.asInterface(service.onBind(bind));
        // stopVpn returns true; afterwards the last state is NOPROCESS, with DISCONNECTED recorded
        // along the way.
        assertTrue(binder.stopVpn(false));
        assertEquals("NOPROCESS", VpnStateManager.lastState);
        assertTrue(states.contains("DISCONNECTED"));
        // Already stopped, so tearDown must not stop it again.
        service = null;
    }

    @Test
    public void refusesConfigWithoutRemoteUnknownProfileAndRefusedPermission() throws Exception {
        // Counted first, so the test can show that the refused import adds no profile.
        int before = ProfileManager.getInstance(app).getProfiles().size();
        // With no remote line, the import is cancelled and shows the core_config_no_remote toast.
        Activity converter = convert("noremote.ovpn", "client\nproto tcp\n");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(converter).getResultCode());
        assertEquals(app.getString(R.string.core_config_no_remote), ShadowToast.getTextOfLatestToast());
        assertEquals(before, ProfileManager.getInstance(app).getProfiles().size());

        // For an unknown UUID, LaunchVPN shows a toast, finishes and starts neither an activity
        // nor the service.
        LaunchVPN unknown = launch("00000000-0000-0000-0000-000000000000").get();
        assertEquals(app.getString(R.string.core_profile_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(unknown.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());

        // Imports even without a client line; only the permission refusal below stops it.
        String uuid = importConfig("refused.ovpn", "remote 127.0.0.1 1\nproto tcp\n");
        LaunchVPN launchVPN = launch(uuid).get();
        Intent permission = shadowOf(launchVPN).getNextStartedActivityForResult().intent;
        // Refusing the permission request records USER_VPN_PERMISSION_CANCELLED and starts no
        // service.
        shadowOf(launchVPN).receiveResult(permission, Activity.RESULT_CANCELED, null);
        assertEquals("USER_VPN_PERMISSION_CANCELLED", VpnStateManager.lastState);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(launchVPN.isFinishing());
    }

    private Activity convert(String fileName, String text) throws Exception {
        // The file goes into the app's files directory and is passed as a file Uri with the
        // IMPORT_PROFILE action, addressed to ConfigConverter directly.
        File file = new File(app.getFilesDir(), fileName);
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        Intent intent = new Intent(ConfigConverter.IMPORT_PROFILE, Uri.fromFile(file), app, ConfigConverter.class);
        return Robolectric.buildActivity(ConfigConverter.class, intent).setup().get();
    }

    private String importConfig(String fileName, String text) throws Exception {
        Activity converter = convert(fileName, text);
        assertEquals(Activity.RESULT_OK, shadowOf(converter).getResultCode());
        // The new profile's UUID comes back in the result intent under EXTRA_PROFILE_UUID.
        return shadowOf(converter).getResultIntent().getStringExtra(ConfigConverter.EXTRA_PROFILE_UUID);
    }

    private ActivityController<LaunchVPN> launch(String uuid) {
        // The profile UUID travels under EXTRA_KEY; setup() runs create, start and resume.
        Intent intent = new Intent(app, LaunchVPN.class).putExtra(LaunchVPN.EXTRA_KEY, uuid);
        return Robolectric.buildActivity(LaunchVPN.class, intent).setup();
    }

    /** LaunchVPN asks for the VPN permission; the host grants it; the service start is returned. */
    private Intent grantAndLaunch(String uuid) {
        LaunchVPN launchVPN = launch(uuid).get();
        Intent permission = shadowOf(launchVPN).getNextStartedActivityForResult().intent;
        shadowOf(launchVPN).receiveResult(permission, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(OpenVPNService.class.getName(), start.getComponent().getClassName());
        return start;
    }

    private void startService(Intent start) {
        // Calls create, then startCommand with flags 0 and start id 1; by then a foreground
        // notification must have been posted.
        service = Robolectric.buildService(OpenVPNService.class, start).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    private int waitFor(String state) throws InterruptedException {
        // An index of -1 makes the search start at the first recorded state.
        return waitForAfter(-1, state);
    }

    /** Waits (up to 15 s) for the state at an index past `after`; returns that index. */
    private int waitForAfter(int after, String state) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            // Held while reading so that size and get see one consistent list while the listener
            // appends.
            synchronized (states) {
                for (int i = after + 1; i < states.size(); i++) {
                    if (states.get(i).equals(state)) {
                        return i;
                    }
                }
            }
            // Idles the main looper so that state updates posted there reach the listener.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Names the missing state and prints the whole list to show what happened instead.
        throw new AssertionError("no " + state + " after " + after + " in " + states);
    }
}

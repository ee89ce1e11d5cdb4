/*
 * Checks that MainActivity, opened with P3 as the saved protocol, logs in to an SSH server with
 * the saved password and forwards a local port to port 443 on that host, and that the P3 server
 * list then points at the local end. An Apache MINA SSHD server on loopback records every login
 * and every forward request in two lists, which its own threads fill while the test thread reads
 * them. openMain writes the prefs first, then builds the activity and pumps the main looper
 * through waitFor until the fragment appears.
 */
package com.belderio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.picker.ProfileListFragment;

/** The SSH tunnel of protocol P3: a JSch local forward to the SSH host's port 443. */
@RunWith(RobolectricTestRunner.class)
public class SshTunnelTest {
    /**
     * One "user:password" entry per password attempt; copy-on-write because the server's session
     * threads add to it while the test thread reads it.
     */
    private final List<String> logins = new CopyOnWriteArrayList<>();
    /**
     * One "type host:port" entry per channel the forwarding filter is asked to allow.
     */
    private final List<String> forwards = new CopyOnWriteArrayList<>();
    private SshServer sshd;

    @Before
    public void setUp() {
        // These statics outlive a test method in the same process; without clearing them, waitFor
        // in openMain could pass on the previous test's fragment and the port checks could read
        // stale values.
        MainActivity.currentActivity = null;
        MainActivity.sshHost = "";
        MainActivity.localPort = "";
        ProfileListFragment.instance = null;
        ProfileListFragment.serverEntries = null;
        ProfileListFragment.configLoaded = false;
    }

    @After
    public void tearDown() throws IOException {
        // Null when a test never started a server, as in noSshServerNoForward; stop(true) stops at
        // once instead of waiting for sessions to close.
        if (sshd != null)
            sshd.stop(true);
    }

    /** An SSH server on 127.0.0.1 that lets user ovpn in and records each forward asked for. */
    private int startSshServer() throws IOException {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; getPort after start gives the one actually
        // bound.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Every attempt is recorded, but only user ovpn is let in, whatever the password; the test
        // checks the password through the logins list instead.
        sshd.setPasswordAuthenticator((user, password, session) -> {
            logins.add(user + ":" + password);
            return user.equals("ovpn");
        });
        sshd.setForwardingFilter(new AcceptAllForwardingFilter() {
            @Override
            public boolean canConnect(Type type, SshdSocketAddress address, org.apache.sshd.common.session.Session session) {
                forwards.add(type.getName() + " " + address.getHostName() + ":" + address.getPort());
                return super.canConnect(type, address, session);
            }
        });
        sshd.start();
        return sshd.getPort();
    }

    /** Opens main as loading leaves it for P3 and waits until the server tab is there. */
    private MainActivity openMain(int sshPort) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsVPN", 0).edit()
                .putString("currentProto", "P3").putString("sshPassword", "tunnel-pass")
                .putString("serverIPSSH", "P3 GER 127.0.0.1 x " + sshPort).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ProfileListFragment.instance != null);
        return main;
    }

    private static void waitFor(BooleanSupplier condition) {
        // Twenty seconds in all before the test fails.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                fail("timed out");
            // Runs the main-looper tasks due within the next 100 ms of Robolectric's clock, so
            // callbacks posted to the main thread run; the real sleep gives time to the SSH and
            // socket threads, which that clock doesn't drive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void localPortIsForwardedThroughTheSshHost() throws Exception {
        int sshPort = startSshServer();
        MainActivity main = openMain(sshPort);
        // Stored as a String; a value that is not a number fails the test here with
        // NumberFormatException.
        int localPort = Integer.parseInt(MainActivity.localPort);
        assertTrue(localPort >= 10000);
        assertEquals("127.0.0.1", MainActivity.sshHost);
        assertEquals(String.valueOf(sshPort), MainActivity.sshPort);
        assertEquals(List.of("ovpn:tunnel-pass"), logins);

        // The channel opens only when something connects to the local port, so the wait has to
        // happen while this socket is still open.
        try (Socket s = new Socket("127.0.0.1", localPort)) {
            waitFor(() -> !forwards.isEmpty());
        }
        assertEquals("direct-tcpip 127.0.0.1:443", forwards.get(0));

        // A new forward (network change, resume) ends the session before it; the host key is known now.
        int nextPort;
        // Binding to port 0 and closing at once yields a port that is free at this moment.
        try (ServerSocket free = new ServerSocket(0)) {
            nextPort = free.getLocalPort();
        }
        // forwardPort returns the port it bound; the second forward logs in again, and waiting for
        // a single active session shows the earlier session was closed.
        assertEquals(nextPort, main.forwardPort(443, nextPort));
        assertEquals(2, logins.size());
        waitFor(() -> sshd.getActiveSessions().size() == 1);

        // the server list for P3 is the tunnel's end
        waitFor(() -> ProfileListFragment.serverEntries != null);
        // The entries joined with spaces must equal this line, with the forwarded local port as
        // the port.
        assertEquals("01-GER-234 GE 127.0.0.1 tcp " + localPort + " 0.0.0.0 0",
                String.join(" ", ProfileListFragment.serverEntries));
    }

    @Test
    public void noSshServerNoForward() throws Exception {
        int closedPort;
        // Bound and released at once, so nothing answers on it and the SSH connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        MainActivity main = openMain(closedPort);
        // The server tab still gets a view when the SSH connection fails.
        assertNotNull(ProfileListFragment.instance.getView());
        int localPort = Integer.parseInt(MainActivity.localPort);
        // localPort still holds a number, but the failed connection leaves nothing listening on
        // it.
        try (Socket s = new Socket("127.0.0.1", localPort)) {
            fail("nothing should listen on " + localPort);
        } catch (ConnectException expected) {
        }
        // A forward that cannot be made returns 0.
        assertEquals(0, main.forwardPort(443, localPort));
    }
}

/*
 * Provides two pieces of shared test machinery: an exit trap and a loopback HTTPS server. The exit
 * trap installs a security manager that records the status passed to System.exit and throws
 * instead of exiting. The server gets its TLS context from a key pair that the JDK's keytool
 * generates once per JVM. trapExit must be paired with releaseExit, because the installed manager
 * stays in force for the whole JVM. httpsServer obtains its context through ssl(), which builds it
 * lazily and installs its socket factory as the HttpsURLConnection default, so code under test
 * using that class reaches the server without further setup.
 */
package com.belderio;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Permission;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Test helpers: a trap for System.exit and a local HTTPS server with a certificate made at test time. */
public final class TestSupport {
    /** The status of the last System.exit asked for, or null. */
    public static volatile Integer exitStatus;

    /**
     * Built once by ssl() and shared by every server started in this JVM; guarded by ssl()'s class
     * lock.
     */
    private static SSLContext sslContext;

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private TestSupport() {
    }

    /** Turns System.exit into an exception (on whichever thread asks) and records the status. */
    public static void trapExit() {
        // Cleared first so that a status left by an earlier trap cannot satisfy a test waiting for
        // a new exit.
        exitStatus = null;
        System.setSecurityManager(new SecurityManager() {
            // Granting every other permission means the manager blocks nothing but exit, so file,
            // socket and reflection access in the tests keep working.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Recorded before throwing, so a waiting test sees the status even though the exit
                // call never returns.
                exitStatus = status;
                // The exception unwinds the caller's stack on whichever thread asked to exit, and
                // that code may catch it; this is why the tests' await swallows SecurityException.
                throw new SecurityException("System.exit(" + status + ") trapped");
            }
        });
    }

    public static void releaseExit() {
        // Clearing the manager restores normal exit handling for the rest of the JVM; tests call
        // this in tearDown.
        System.setSecurityManager(null);
    }

    /**
     * Starts an HTTPS server on 127.0.0.1 with a self-signed certificate for that address, which
     * the client side of this JVM trusts from then on. Contexts map paths to handlers.
     */
    public static HttpsServer httpsServer(Object... pathsAndHandlers) throws Exception {
        // Port 0 lets the system pick a free port, which address() reads back; a backlog of 0
        // takes the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        // Arguments alternate path and handler, so ("/", h) creates one root context. An odd count
        // throws ArrayIndexOutOfBoundsException on the last path, and a wrong type throws
        // ClassCastException.
        for (int i = 0; i < pathsAndHandlers.length; i += 2) {
            server.createContext((String) pathsAndHandlers[i], (HttpHandler) pathsAndHandlers[i + 1]);
        }
        // Once started, the server handles exchanges on its own thread until the caller calls
        // stop(0).
        server.start();
        return server;
    }

    /** "127.0.0.1:port" of a running server. */
    public static String address(HttpsServer server) {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Synchronized so that concurrent first calls generate only one keystore and one context.
     */
    private static synchronized SSLContext ssl() throws Exception {
        if (sslContext == null) {
            // createTempFile reserves a unique name, and the empty file is deleted so that keytool
            // creates a new store at that path instead of opening the empty file as an existing
            // one.
            File store = File.createTempFile("localhost", ".p12");
            store.delete();
            // Uses the keytool of the JVM running the tests, so no PATH lookup is involved.
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                    "-alias", "local", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            // waitFor blocks until keytool exits, and inheritIO sends its output to the test
            // console.
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keyStore.load(in, "changeit".toCharArray());
            }
            // The same store supplies the server's key and the clients' trust anchor, which is
            // what makes this self-signed certificate trusted inside this JVM.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "changeit".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // Becomes the default for every HttpsURLConnection created later in this JVM,
            // including those the code under test opens.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }
        return sslContext;
    }
}

// Stand-in for the native OpenVPN 3 core's ClientAPI_OpenVPNClient (libovpn3, SWIG binding), which
// can't be had here. It does the reachable part of the job in plain Java: it reads
// `remote host [port] [proto]`, `proto`, `http-proxy host port` (with `http-proxy-option AGENT` /
// `CUSTOM-HEADER`) and `auth-user-pass` from the config text; over tcp it connects a socket (through
// the proxy with an HTTP CONNECT when one is set, success on a 200 answer); over udp it sends a
// datagram and waits for a reply. It reports CONNECTING, AUTH or AUTH_FAILED, CONNECTED,
// RECONNECTING (then retries after a short pause) and DISCONNECTED. There is no tun device and no
// encryption: CONNECTED means the server (or proxy) answered. transport_stats() gives the bytes that
// the session really sent to and received from the server (or proxy).
package net.openvpn.ovpn3;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class ClientAPI_OpenVPNClient {
    static final int CONNECT_TIMEOUT_MS = 5000;
    static final int UDP_REPLY_TIMEOUT_MS = 5000;
    static final int RETRY_PAUSE_MS = 2000;

    private final Object lock = new Object();
    private volatile boolean stopped = false;
    private Closeable current;
    // Written by the thread in connect() only.
    private volatile long bytesIn;
    private volatile long bytesOut;

    // Parsed config
    private final List<String[]> remotes = new ArrayList<>();
    private String proxyHost;
    private int proxyPort;
    private final List<String> proxyHeaders = new ArrayList<>();
    private boolean proxyHostHeader = false;
    private boolean authUserPass = false;

    private String username = "";
    private String password = "";

    /**
     * Reads the directives the stand-in acts on. A config without a usable `remote` is an error.
     */
    public ClientAPI_EvalConfig eval_config(ClientAPI_Config config) {
        remotes.clear();
        proxyHeaders.clear();
        proxyHost = null;
        proxyHostHeader = false;
        authUserPass = false;
        String defaultProto = "udp";
        List<String[]> found = new ArrayList<>();
        try {
            for (String raw : config.getContent().split("\\r?\\n")) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                    continue;
                }
                String[] t = line.split("\\s+");
                if (t[0].equals("remote") && t.length > 1) {
                    found.add(new String[]{t[1], t.length > 2 ? t[2] : "1194", t.length > 3 ? t[3] : null});
                } else if (t[0].equals("proto") && t.length > 1) {
                    defaultProto = t[1];
                } else if (t[0].equals("http-proxy") && t.length > 2) {
                    proxyHost = t[1];
                    proxyPort = Integer.parseInt(t[2]);
                } else if (t[0].equals("http-proxy-option") && t.length > 2) {
                    if (t[1].equals("AGENT")) {
                        proxyHeaders.add("User-Agent: " + line.split("\\s+", 3)[2]);
                    } else if (t[1].equals("CUSTOM-HEADER") && t.length > 3) {
                        proxyHeaders.add(t[2] + ": " + line.split("\\s+", 4)[3]);
                        if (t[2].equalsIgnoreCase("Host")) {
                            proxyHostHeader = true;
                        }
                    }
                } else if (t[0].equals("auth-user-pass")) {
                    authUserPass = true;
                }
            }
            for (String[] r : found) {
                Integer.parseInt(r[1]);
                remotes.add(new String[]{r[0], r[1], r[2] != null ? r[2] : defaultProto});
            }
        } catch (NumberFormatException e) {
            remotes.clear();
            return new ClientAPI_EvalConfig(true, "bad port number: " + e.getMessage());
        }
        if (remotes.isEmpty()) {
            return new ClientAPI_EvalConfig(true, "no remote in config");
        }
        return new ClientAPI_EvalConfig(false, "");
    }

    public ClientAPI_Status provide_creds(ClientAPI_ProvideCreds creds) {
        username = creds.getUsername();
        password = creds.getPassword();
        return new ClientAPI_Status(false, "");
    }

    /**
     * Blocks until stop() is called, or until the server refuses the credentials.
     */
    public ClientAPI_Status connect() {
        if (remotes.isEmpty()) {
            return new ClientAPI_Status(true, "no remote in config");
        }
        bytesIn = 0;
        bytesOut = 0;
        int attempt = 0;
        while (!stopped) {
            String[] remote = remotes.get(attempt++ % remotes.size());
            String host = remote[0];
            int port = Integer.parseInt(remote[1]);
            boolean tcp = remote[2].startsWith("tcp");
            String where = host + ":" + port + " (" + (tcp ? "tcp" : "udp") + ")";
            event(new ClientAPI_Event("CONNECTING", where, false));
            try {
                if (tcp) {
                    openTcp(host, port);
                } else {
                    openUdp(host, port);
                }
                if (stopped) {
                    break;
                }
                // AUTH_FAILED here means only that a name or password is empty; nothing is sent to
                // the server, which in the native core is what accepts or refuses the credentials.
                if (authUserPass && (username.isEmpty() || password.isEmpty())) {
                    event(new ClientAPI_Event("AUTH_FAILED", "no username/password provided", true));
                    closeCurrent();
                    event(new ClientAPI_Event("DISCONNECTED", "", false));
                    return new ClientAPI_Status(true, "AUTH_FAILED");
                }
                // The native core also reports steps such as GET_CONFIG and ASSIGN_IP before
                // CONNECTED; none are raised here.
                event(new ClientAPI_Event("AUTH", where, false));
                event(new ClientAPI_Event("CONNECTED", where, false));
                hold(tcp);
                if (stopped) {
                    break;
                }
                log(new ClientAPI_LogInfo("Connection to " + where + " closed by the server"));
            } catch (IOException e) {
                if (stopped) {
                    break;
                }
                log(new ClientAPI_LogInfo("Connection to " + where + " failed: " + e));
            } finally {
                closeCurrent();
            }
            event(new ClientAPI_Event("RECONNECTING", where, false));
            synchronized (lock) {
                if (!stopped) {
                    try {
                        lock.wait(RETRY_PAUSE_MS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        event(new ClientAPI_Event("DISCONNECTED", "", false));
        return new ClientAPI_Status(false, "");
    }

    /**
     * Ends connect(): closes the socket in use and wakes a pause between retries.
     */
    public void stop() {
        stopped = true;
        closeCurrent();
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /** The bytes received and sent so far in this session (over every reconnect). */
    public ClientAPI_TransportStats transport_stats() {
        return new ClientAPI_TransportStats(bytesIn, bytesOut);
    }

    /** Engine event callback, overridden by the client. */
    public void event(ClientAPI_Event event) {
    }

    /** Engine log callback, overridden by the client. */
    public void log(ClientAPI_LogInfo info) {
    }

    private void openTcp(String host, int port) throws IOException {
        Socket socket = new Socket();
        setCurrent(socket);
        if (proxyHost == null) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            return;
        }
        socket.connect(new InetSocketAddress(proxyHost, proxyPort), CONNECT_TIMEOUT_MS);
        socket.setSoTimeout(CONNECT_TIMEOUT_MS);
        StringBuilder request = new StringBuilder();
        // Extra arguments on the http-proxy line, such as proxy credentials, are not read and no
        // Proxy-Authorization header is sent, so a proxy that wants authentication fails the
        // status check below; the native core can log in to the proxy.
        request.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.0\r\n");
        if (!proxyHostHeader) {
            request.append("Host: ").append(host).append(':').append(port).append("\r\n");
        }
        for (String header : proxyHeaders) {
            request.append(header).append("\r\n");
        }
        request.append("\r\n");
        OutputStream out = socket.getOutputStream();
        byte[] requestBytes = request.toString().getBytes(StandardCharsets.ISO_8859_1);
        out.write(requestBytes);
        out.flush();
        bytesOut += requestBytes.length;

        // Read the answer head byte by byte up to the empty line, so nothing after it is taken.
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            byte[] h = head.toByteArray();
            int n = h.length;
            if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') {
                break;
            }
        }
        bytesIn += head.size();
        String answer = new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
        String statusLine = answer.split("\r\n", 2)[0];
        String[] parts = statusLine.split("\\s+");
        if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].equals("200")) {
            throw new IOException("proxy refused CONNECT: " + statusLine);
        }
        socket.setSoTimeout(0);
        log(new ClientAPI_LogInfo("HTTP proxy " + proxyHost + ":" + proxyPort + " connected to " + host + ":" + port));
    }

    private void openUdp(String host, int port) throws IOException {
        InetSocketAddress address = new InetSocketAddress(host, port);
        if (address.isUnresolved()) {
            throw new UnknownHostException(host);
        }
        DatagramSocket socket = new DatagramSocket();
        setCurrent(socket);
        socket.connect(address);
        // The first packet of an OpenVPN session: P_CONTROL_HARD_RESET_CLIENT_V2 (opcode 7, key
        // id 0), an 8-byte session id, an empty ack array and packet id 0.
        byte[] packet = new byte[14];
        packet[0] = (byte) (7 << 3);
        byte[] session = new byte[8];
        new SecureRandom().nextBytes(session);
        System.arraycopy(session, 0, packet, 1, 8);
        // No tls-auth or tls-crypt wrapping is added, since those directives are not read, so a
        // server that requires them drops this packet and the receive below times out.
        socket.send(new DatagramPacket(packet, packet.length));
        bytesOut += packet.length;
        socket.setSoTimeout(UDP_REPLY_TIMEOUT_MS);
        byte[] reply = new byte[2048];
        DatagramPacket replyPacket = new DatagramPacket(reply, reply.length);
        // Any datagram from the server counts as an answer; its content is never checked, unlike
        // in the native core.
        socket.receive(replyPacket);
        bytesIn += replyPacket.getLength();
    }

    /**
     * While connected: tcp reads until the server closes the socket, udp waits for stop().
     */
    private void hold(boolean tcp) throws IOException {
        if (tcp) {
            Socket socket;
            synchronized (lock) {
                socket = (Socket) current;
            }
            if (socket == null) {
                return;
            }
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[4096];
            int n;
            while (!stopped && (n = in.read(buf)) >= 0) {
                // data is only counted; there is no tunnel to hand it to
                bytesIn += n;
            }
        } else {
            // No keepalive pings are sent or expected, so a udp session stays CONNECTED until
            // stop() even if the server is gone, where the native core reconnects after its ping
            // timeout.
            synchronized (lock) {
                while (!stopped) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    private void setCurrent(Closeable c) {
        synchronized (lock) {
            current = c;
            if (stopped) {
                closeCurrent();
            }
        }
    }

    private void closeCurrent() {
        Closeable c;
        synchronized (lock) {
            c = current;
            current = null;
        }
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}

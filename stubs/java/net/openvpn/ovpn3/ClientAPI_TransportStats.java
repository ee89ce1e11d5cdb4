// Stand-in for the native OpenVPN 3 core's ClientAPI_TransportStats (libovpn3, SWIG binding), which
// can't be had here. The bytes the engine's transport received and sent in its session.
package net.openvpn.ovpn3;

/**
 * The binding also carries packet counts and last-packet time.
 */
public class ClientAPI_TransportStats {
    private final long bytesIn;
    private final long bytesOut;

    public ClientAPI_TransportStats(long bytesIn, long bytesOut) {
        this.bytesIn = bytesIn;
        this.bytesOut = bytesOut;
    }

    public long getBytesIn() {
        return bytesIn;
    }

    public long getBytesOut() {
        return bytesOut;
    }
}

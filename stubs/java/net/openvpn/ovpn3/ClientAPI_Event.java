// Stand-in for the native OpenVPN 3 core's ClientAPI_Event (libovpn3, SWIG binding), which can't
// be had here. One engine event: its name (CONNECTING, AUTH, CONNECTED, ...), a detail text and
// whether it is an error.
package net.openvpn.ovpn3;

/**
 * The binding's getFatal flag is absent.
 */
public class ClientAPI_Event {
    private final String name;
    private final String info;
    private final boolean error;

    public ClientAPI_Event(String name, String info, boolean error) {
        this.name = name;
        this.info = info == null ? "" : info;
        this.error = error;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public boolean getError() {
        return error;
    }
}

// Stand-in for the native OpenVPN 3 core's ClientAPI_LogInfo (libovpn3, SWIG binding), which can't
// be had here. One log line of the engine.
package net.openvpn.ovpn3;

public class ClientAPI_LogInfo {
    private final String text;

    public ClientAPI_LogInfo(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }
}

// Stand-in for the native OpenVPN 3 core's ClientAPI_Config (libovpn3, SWIG binding), which can't
// be had here. It carries the config text handed to ClientAPI_OpenVPNClient.eval_config.
package net.openvpn.ovpn3;

/**
 * Holds only the config text; the binding's config has many more settings.
 */
public class ClientAPI_Config {
    private String content = "";

    public void setContent(String value) {
        content = value == null ? "" : value;
    }

    public String getContent() {
        return content;
    }
}

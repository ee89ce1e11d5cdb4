// Stand-in for the native OpenVPN 3 core's ClientAPI_ProvideCreds (libovpn3, SWIG binding), which
// can't be had here. It carries the username and password given to provide_creds.
package net.openvpn.ovpn3;

public class ClientAPI_ProvideCreds {
    private String username = "";
    private String password = "";

    public void setUsername(String value) {
        // Null becomes empty here, whereas the SWIG binding throws NullPointerException on null.
        username = value == null ? "" : value;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String value) {
        password = value == null ? "" : value;
    }

    public String getPassword() {
        return password;
    }
}

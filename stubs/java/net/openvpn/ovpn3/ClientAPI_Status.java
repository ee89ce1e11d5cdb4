// Stand-in for the native OpenVPN 3 core's ClientAPI_Status (libovpn3, SWIG binding), which can't
// be had here. The outcome of provide_creds and connect: an error flag and a message.
package net.openvpn.ovpn3;

public class ClientAPI_Status {
    private final boolean error;
    private final String message;

    /**
     * The SWIG binding instead has a no-argument constructor and setters.
     */
    public ClientAPI_Status(boolean error, String message) {
        this.error = error;
        this.message = message == null ? "" : message;
    }

    public boolean getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}

// Stand-in for the native OpenVPN 3 core's ClientAPI_EvalConfig (libovpn3, SWIG binding), which
// can't be had here. The outcome of eval_config: an error flag and a message.
package net.openvpn.ovpn3;

/**
 * Only the error flag and message; the binding also reports profile details.
 */
public class ClientAPI_EvalConfig {
    private final boolean error;
    private final String message;

    public ClientAPI_EvalConfig(boolean error, String message) {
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

package encoding;

import java.util.Base64;

/**
 * Encodes the analytics payload for upload: Base64, one line.
 */
public class PayloadEncoder {
    public static byte[] encode(byte[] payload) {
        return Base64.getEncoder().encode(payload);
    }
}

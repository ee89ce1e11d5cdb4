// Stand-in for the Base64 codec the app names codec.Base64 (shrunk names: a decodes, b encodes).
// A plain stand-in: it hands on to java.util.Base64. Decoding skips characters outside the
// alphabet; encoding makes one line.
package codec;

public class Base64 {
    /** decodeBase64 */
    public static byte[] a(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    /** encodeBase64 */
    public static byte[] b(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}

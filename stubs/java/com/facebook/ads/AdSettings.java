// Stand-in for Facebook Audience Network's AdSettings (com.facebook.ads). A plain stand-in, not
// the SDK: it sends nothing anywhere, so the data processing options have no effect.
package com.facebook.ads;

public class AdSettings {
    public static void setDataProcessingOptions(String[] options) {
    }
}

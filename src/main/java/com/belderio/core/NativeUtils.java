/*
 * Loads two native libraries and declares JNI entry points, but skips the loading when
 * Build.FINGERPRINT is "robolectric"; getApiName then returns "ROBO" instead of calling native
 * code.
 */
package com.belderio.core;

import android.os.Build;

public class NativeUtils {
    public static final int[] BUCKETS = new int[]{16, 64, 256, 1024, 8192, 16384};

    static {
        if (!isRobolectric()) {
            System.loadLibrary("opvpnutil");
            System.loadLibrary("osslspeedtest");
        }
    }

    public static String getApiName() {
        if (isRobolectric())
            return "ROBO";
        else
            return getJNIAPI();
    }

    public static boolean isRobolectric() {
        return "robolectric".equals(Build.FINGERPRINT);
    }

    public static native double[] getOpenSSLSpeed(String algorithm, int numthreads);

    private static native String getJNIAPI();

    public static native int getAppStatus();


}

/*
 * Stand-in for the app's native libraries (jbcrypto, openvpn1, openvpn2, opvpnutil, osslspeedtest,
 * ovpn3, ovpnexec1, ovpnexec2), which can't be had here. build.sh compiles this one file under each
 * of the eight names so that ICSOpenVPNApplication's System.loadLibrary calls succeed.
 * NativeUtils.getAppStatus always refuses: the store check it stands for is never passed.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_belderio_core_NativeUtils_getAppStatus(JNIEnv *env, jclass cls) {
    return 1;
}

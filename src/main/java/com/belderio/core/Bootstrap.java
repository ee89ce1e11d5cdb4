/*
 * An empty static hook; calling init has no effect, so its position in start-up changes nothing.
 */
package com.belderio.core;

/**
 * One-time process start-up hook, run by ICSOpenVPNApplication.onCreate before the VPN parts are
 * set up. The platform (API 21 and later) needs no process-wide fixes before the VPN code runs, and
 * the native libraries are already loaded by ICSOpenVPNApplication, so there is nothing to do here.
 */
public class Bootstrap {
    public static void init() {
    }
}

package com.belderio.core;

/**
 * One-time process start-up hook, run by ICSOpenVPNApplication.onCreate before the VPN parts are
 * set up. The platform (API 21 and later) needs no process-wide fixes before the VPN code runs, so
 * init() sets up nothing heavier than needed: it only records, once per process, that start-up has
 * run.
 */
public class Bootstrap {
    private static boolean initialized = false;

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}

/*
 * Runs the process's VPN setup in order: the state manager first, then the profile load, which may
 * log to it.
 */
package com.belderio.core;

import android.content.Context;

/**
 * VPN start-up for the process, run by ICSOpenVPNApplication.onCreate: sets up the state manager
 * (registers the context when it listens for states) and loads the saved profiles, so every later
 * caller of ProfileManager finds them.
 */
public class VpnInitializer {
    public void initialize(Context context) {
        VpnStateManager.initialize(context);
        ProfileManager.getInstance(context);
    }
}

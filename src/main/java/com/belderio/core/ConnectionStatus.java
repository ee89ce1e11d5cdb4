/*
 * ExternalApiService sends each level's name() to remote callbacks, with UNKNOWN_LEVEL in place of
 * a missing level, so renaming a constant changes what clients receive.
 */
package com.belderio.core;

/**
 * Level of a reported VPN state (VpnStateManager.updateState), coarser than the state name.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_VPNPAUSED,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_AUTH_FAILED,
    LEVEL_NOTCONNECTED,
    UNKNOWN_LEVEL
}

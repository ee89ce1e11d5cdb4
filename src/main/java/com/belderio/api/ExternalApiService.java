/*
 * A bound service that gives other apps the OpenVPNApiService binder. On creation it registers as
 * a VpnStateManager listener and binds to OpenVPNService for stop and protect calls. Profile calls
 * go straight to ProfileManager, and starts go through the LaunchVPN activity so that the consent
 * check runs. Every state update is cached and sent on to the registered callbacks. onDestroy
 * removes the listener and the binding.
 */
package com.belderio.api;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.belderio.LaunchVPN;
import com.belderio.VpnProfile;
import com.belderio.activities.ConfigConverter;
import com.belderio.core.ConnectionStatus;
import com.belderio.core.IOpenVPNService;
import com.belderio.core.OpenVPNService;
import com.belderio.core.ProfileManager;
import com.belderio.core.VpnStateManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The remote API for other apps (action com.belderio.api.IOpenVPNAPIService): profiles through
 * ProfileManager, start through LaunchVPN, stop and protect through the bound OpenVPNService, and
 * every state to the registered status callbacks.
 */
public class ExternalApiService extends Service implements VpnStateManager.StateListener {
    /**
     * Every access is inside synchronized(callbacks), because binder calls arrive on binder
     * threads.
     */
    private final List<OpenVPNStatusCallback> callbacks = new ArrayList<>();
    /**
     * Null until the bind completes and again after the service disconnects; each method that
     * needs it copies it into a local first and does nothing when it is null.
     */
    private IOpenVPNService vpnService;
    /**
     * Set by setConnectedVpn and cleared on NOPROCESS; pause does nothing while it is null.
     */
    private String connectedUuid;
    /**
     * Set by pause and used up by resume, so a second resume does nothing.
     */
    private String pausedUuid;
    /**
     * A one-time name for the next importProfile; it is kept until an import with a remote line
     * uses it.
     */
    private String importName;
    // The last state seen, given to a callback when it registers.
    private String lastState = "NOPROCESS";
    private String lastLogMessage = "";
    private int lastResId = 0;
    private ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            vpnService = IOpenVPNService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    private final OpenVPNApiService.Stub binder = new OpenVPNApiService.Stub() {
        @Override
        public List<VpnProfile> getProfiles() {
            // Returns a new list rather than ProfileManager's own collection.
            return new ArrayList<>(ProfileManager.getInstance(ExternalApiService.this).getProfiles());
        }

        @Override
        public void startProfile(String profileId) {
            Intent launch = new Intent(ExternalApiService.this, LaunchVPN.class);
            launch.setAction(Intent.ACTION_MAIN);
            // NEW_TASK is needed to start an activity from a service context.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launch.putExtra(LaunchVPN.EXTRA_KEY, profileId);
            startActivity(launch);
        }

        @Override
        public boolean addProfile(String profileName, String profileOpvpn) {
            return add(profileName, profileOpvpn);
        }

        /** Adds the config under the name given by setProfileName, else the server's name. */
        @Override
        public void importProfile(String profile) {
            // A null config or one without a remote line is dropped silently, and the pending name
            // stays for the next import.
            String[] remote = profile == null ? null : ConfigConverter.parseRemote(profile);
            if (remote == null) {
                return;
            }
            // Without setProfileName, a config whose first remote is h1 is added under the name
            // "h1".
            add(importName != null ? importName : remote[0], profile);
            importName = null;
        }

        /** The name the next importProfile uses. */
        @Override
        public void setProfileName(String name) {
            importName = name;
        }

        /** The profile with that name, or null; replaceName and dns are not applied. */
        @Override
        public VpnProfile getProfile(String name, boolean replaceName, String dns) {
            return ProfileManager.getInstance(ExternalApiService.this).getProfileByName(name);
        }

        @Override
        public Intent getProfileIntent(String name) {
            VpnProfile profile = ProfileManager.getInstance(ExternalApiService.this).getProfileByName(name);
            if (profile == null) {
                return null;
            }
            // Returned without being started; the caller starts it, and LaunchVPN then handles
            // consent.
            Intent launch = new Intent(Intent.ACTION_MAIN);
            launch.setClass(ExternalApiService.this, LaunchVPN.class);
            launch.putExtra(LaunchVPN.EXTRA_KEY, profile.getUuid().toString());
            return launch;
        }

        @Override
        public void disconnect() throws RemoteException {
            IOpenVPNService service = vpnService;
            if (service != null) {
                service.stopVpn(false);
            }
        }

        /** Stops the connected profile and keeps it for resume(). */
        @Override
        public void pause() throws RemoteException {
            IOpenVPNService service = vpnService;
            if (connectedUuid != null && service != null) {
                // Copied before stopping, because a later NOPROCESS update clears connectedUuid.
                pausedUuid = connectedUuid;
                service.stopVpn(false);
            }
        }

        /** Starts the profile that pause() stopped. */
        @Override
        public void resume() {
            if (pausedUuid != null) {
                // Cleared before starting, so a repeated resume cannot start the profile twice.
                String uuid = pausedUuid;
                pausedUuid = null;
                startProfile(uuid);
            }
        }

        @Override
        public void registerStatusCallback(OpenVPNStatusCallback callback) {
            if (callback == null) {
                return;
            }
            synchronized (callbacks) {
                callbacks.add(callback);
            }
            // A new callback receives the cached last state at once instead of waiting for the
            // next change; if that call fails, the callback is dropped again.
            send(callback, lastState, lastLogMessage, lastResId, lastLevel);
        }

        @Override
        public void unregisterStatusCallback(OpenVPNStatusCallback callback) {
            if (callback == null) {
                return;
            }
            synchronized (callbacks) {
                for (int i = callbacks.size() - 1; i >= 0; i--) {
                    // Compared by binder because each incoming call can bring a new proxy object
                    // for the same remote callback; the loop runs backwards so a removal does not
                    // shift entries still to be checked.
                    if (callbacks.get(i).asBinder() == callback.asBinder()) {
                        callbacks.remove(i);
                    }
                }
            }
        }

        @Override
        public Intent prepareVpn() {
            // Null when the app already holds VPN consent; otherwise the client must start the
            // returned intent itself.
            return VpnService.prepare(ExternalApiService.this);
        }

        @Override
        public boolean protect(ParcelFileDescriptor clientSocketFD) throws RemoteException {
            IOpenVPNService service = vpnService;
            // Checked before the try, so a null descriptor returns false without reaching the
            // close.
            if (clientSocketFD == null) {
                return false;
            }
            try {
                // The descriptor received here is closed in finally whether or not protect
                // succeeds, so protect must use the fd number before this method returns.
                return service != null && service.protect(clientSocketFD.getFd());
            } finally {
                try {
                    clientSocketFD.close();
                } catch (IOException ignored) {
                }
            }
        }
    };

    /** Adds a profile from config text; false (nothing added) when the config has no remote. */
    private boolean add(String name, String config) {
        // The same remote check as the file importer, so both ways in refuse the same configs.
        if (config == null || ConfigConverter.parseRemote(config) == null) {
            return false;
        }
        VpnProfile profile = new VpnProfile(name);
        profile.config = config;
        ProfileManager manager = ProfileManager.getInstance(this);
        manager.addProfile(profile);
        manager.saveProfile(this, profile);
        manager.saveProfileList(this);
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        VpnStateManager.addStateListener(this);
        // The START_SERVICE action is the binding that IOpenVPNService names; BIND_AUTO_CREATE
        // creates OpenVPNService if it is not running.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        VpnStateManager.removeStateListener(this);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level, Intent intent) {
        // NOPROCESS means there is no VPN process, so no profile counts as connected any more.
        if (state.equals("NOPROCESS")) {
            connectedUuid = null;
        }
        lastState = state;
        lastLogMessage = logMessage;
        lastResId = localizedResId;
        lastLevel = level;
        List<OpenVPNStatusCallback> targets;
        // A snapshot is taken under the lock and the remote calls are made outside it. A slow
        // callback then does not block register or unregister, and send can remove dead callbacks
        // without disturbing this loop.
        synchronized (callbacks) {
            targets = new ArrayList<>(callbacks);
        }
        for (OpenVPNStatusCallback callback : targets) {
            send(callback, state, logMessage, localizedResId, level);
        }
    }

    @Override
    public void setConnectedVpn(String uuid) {
        connectedUuid = uuid;
    }

    /** One state to one callback; a callback that can't be reached is dropped. */
    private void send(OpenVPNStatusCallback callback, String state, String logMessage, int resId, ConnectionStatus level) {
        try {
            // Argument order is message, state, level name, then the display text; with resId 0
            // the raw state name is the text, and a null level is sent as UNKNOWN_LEVEL.
            callback.updateStatus(logMessage, state, level != null ? level.name() : ConnectionStatus.UNKNOWN_LEVEL.name(),
                    resId != 0 ? getString(resId) : state);
        } catch (RemoteException e) {
            synchronized (callbacks) {
                callbacks.remove(callback);
            }
        }
    }
}

/*
 * Runs one OpenVPN 3 client session at a time for a stored profile and keeps the rest of the app
 * informed of it. onStartCommand looks the profile up, checks its config with eval_config, passes
 * any credentials and starts a dedicated thread whose connect() call lasts for the session. Engine
 * callbacks on that thread pass through onEngineEvent into VpnStateManager and the notification.
 * The engine and engineThread fields are swapped under the service's monitor. Each path that ends
 * a session, stopVpn or engineEnded, first checks that its engine is still the current one, so a
 * replaced engine never clears its successor or reports its state.
 */
package com.belderio.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import com.belderio.R;
import com.belderio.VpnProfile;
import com.belderio.activities.CredentialsPopup;

import net.openvpn.ovpn3.ClientAPI_Config;
import net.openvpn.ovpn3.ClientAPI_EvalConfig;
import net.openvpn.ovpn3.ClientAPI_Event;
import net.openvpn.ovpn3.ClientAPI_LogInfo;
import net.openvpn.ovpn3.ClientAPI_OpenVPNClient;
import net.openvpn.ovpn3.ClientAPI_ProvideCreds;
import net.openvpn.ovpn3.ClientAPI_Status;
import net.openvpn.ovpn3.ClientAPI_TransportStats;

/**
 * The VPN service. Started with a profile UUID (EXTRA_PROFILE_UUID) it runs the OpenVPN engine on
 * its own thread with the profile's config and credentials, reports each engine event as a state
 * through VpnStateManager and keeps a foreground notification. Bound with START_SERVICE it hands
 * out the IOpenVPNService binder (stopVpn).
 */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "com.belderio.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "com.belderio.profileUUID";
    static final String NOTIFICATION_CHANNEL = "openvpn_newstat";
    static final int NOTIFICATION_ID = 1;

    /**
     * Volatile because the engine thread reads it in event() and engineEnded while the main thread
     * replaces it; null means no session is running.
     */
    private volatile Engine engine;
    /**
     * Set and cleared only together with engine under the service's monitor, so stopVpn can tell
     * whether it is running on the engine's own thread.
     */
    private Thread engineThread;
    private VpnProfile profile;

    /**
     * Both calls delegate to the service, so a stopVpn arriving here runs on a binder thread and
     * takes the join path, not the engine-thread path.
     */
    private final IOpenVPNService.Stub binder = new IOpenVPNService.Stub() {
        @Override
        public boolean stopVpn(boolean replaceConnection) {
            return OpenVPNService.this.stopVpn(replaceConnection);
        }

        @Override
        public boolean protect(int fd) {
            return OpenVPNService.this.protect(fd);
        }
    };

    /** The engine, with its callbacks turned into states and log lines. */
    private class Engine extends ClientAPI_OpenVPNClient {
        /**
         * Set by stopVpn before stop(); engineEnded sees it and leaves the teardown to stopVpn, so
         * it is not done twice.
         */
        volatile boolean stopRequested = false;
        /** Set by stopVpn: the engine's thread reports NOPROCESS after its last event. */
        volatile boolean reportEnd = false;

        @Override
        public void event(ClientAPI_Event event) {
            // Checked before the engine comparison, so even a stopped engine's final DISCONNECTED
            // stores its counts.
            if (event.getName().equals("DISCONNECTED")) {
                // The session's data counts, which MainActivity logs once the VPN has ended.
                ClientAPI_TransportStats stats = transport_stats();
                // commit() finishes the write before event returns, so the counts are stored
                // before any NOPROCESS that this engine's thread reports afterwards.
                getSharedPreferences("MyPrefsVPN", MODE_PRIVATE).edit()
                        .putLong("upload", stats.getBytesOut())
                        .putLong("download", stats.getBytesIn()).commit();
            }
            if (engine != this) {
                // A stopped engine's last words go to the log only.
                VpnStateManager.logMessage(event.getName() + " " + event.getInfo());
                return;
            }
            onEngineEvent(this, event.getName(), event.getInfo());
        }

        @Override
        public void log(ClientAPI_LogInfo info) {
            // Engine log lines go straight into the shared log, whether or not this engine is
            // still current.
            VpnStateManager.logMessage(info.getText());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind with any other action gets VpnService's own binder.
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra gives a null uuid, which getProfileByUuid turns into a
        // null profile.
        String uuid = intent == null ? null : intent.getStringExtra(EXTRA_PROFILE_UUID);
        VpnProfile vp = ProfileManager.getProfileByUuid(this, uuid);
        if (vp == null) {
            // With no profile, the service stops itself only when no session is running, so a
            // stray start leaves a live VPN alone.
            if (engine == null) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        if (engine != null) {
            // With replaceConnection true, the old engine stops without a NOPROCESS report or
            // stopSelf, because a new session follows in this same service.
            stopVpn(true);
        }
        // Set before the engine starts, so its first event and the notification name the right
        // profile.
        profile = vp;

        final Engine client = new Engine();
        ClientAPI_Config config = new ClientAPI_Config();
        config.setContent(vp.config);
        // The config is parsed before any thread or notification exists, so a refused config only
        // has to report NOPROCESS and stop the service.
        ClientAPI_EvalConfig eval = client.eval_config(config);
        if (eval.getError()) {
            VpnStateManager.logMessage("Config of " + vp.getName() + " refused: " + eval.getMessage());
            VpnStateManager.updateState("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED, null);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Credentials are passed only when the profile has a username, and always before connect()
        // runs on the thread below.
        if (VpnProfile.isSet(vp.username)) {
            ClientAPI_ProvideCreds creds = new ClientAPI_ProvideCreds();
            creds.setUsername(vp.username);
            creds.setPassword(vp.password);
            client.provide_creds(creds);
        }

        // The foreground notification exists before the thread starts, so the engine's first
        // nm.notify with the same id only updates it.
        startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.state_connecting)));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // connect() blocks for the whole session and returns when the engine stops,
                // whether through stop() or on its own; an error status is only logged.
                ClientAPI_Status status = client.connect();
                if (status.getError()) {
                    VpnStateManager.logMessage("Engine ended: " + status.getMessage());
                }
                // reportEnd is true only when stopVpn ran on another thread with replaceConnection
                // false; NOPROCESS then follows this engine's DISCONNECTED on the same thread, so
                // listeners get them in that order.
                if (client.reportEnd) {
                    VpnStateManager.updateState("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED, null);
                }
                engineEnded(client);
            }
        }, "OpenVPNClientThread");
        // Both fields are published before start(), so the new thread's first event already finds
        // engine == client and stopVpn can find the thread.
        synchronized (this) {
            engine = client;
            engineThread = thread;
        }
        thread.start();
        return START_NOT_STICKY;
    }

    /**
     * Maps an event name to a level and reports it. Names not listed, such as WAIT or ASSIGN_IP,
     * still get their own string from getStateResource but report UNKNOWN_LEVEL.
     */
    private void onEngineEvent(Engine client, String name, String info) {
        ConnectionStatus level;
        switch (name) {
            case "CONNECTING":
            case "RECONNECTING":
                level = ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
                break;
            case "AUTH":
                level = ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
                break;
            case "CONNECTED":
                level = ConnectionStatus.LEVEL_CONNECTED;
                break;
            case "AUTH_FAILED":
                level = ConnectionStatus.LEVEL_AUTH_FAILED;
                break;
            case "DISCONNECTED":
                level = ConnectionStatus.LEVEL_NOTCONNECTED;
                break;
            default:
                level = ConnectionStatus.UNKNOWN_LEVEL;
        }
        // Read once into a local because a new onStartCommand can replace profile while this event
        // is being handled.
        VpnProfile vp = profile;
        if (name.equals("CONNECTED") && vp != null) {
            ProfileManager.setConnectedProfile(this, vp);
            VpnStateManager.setConnectedVpn(vp.getUuid().toString());
        }
        int resId = VpnStateManager.getStateResource(name);
        // Listeners run inside this call on the engine thread; one of them may call stopVpn, which
        // nulls engine, hence the check below.
        VpnStateManager.updateState(name, info, resId, level, null);
        if (engine == client) {
            // Not when a listener stopped the VPN on this state.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(NOTIFICATION_ID, buildNotification(getString(resId)));
        }

        if (name.equals("AUTH_FAILED") && vp != null) {
            // Started as a new task because a Service has no activity task of its own; the popup
            // receives the profile's UUID.
            Intent popup = new Intent(this, CredentialsPopup.class);
            popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            popup.putExtra(EXTRA_PROFILE_UUID, vp.getUuid().toString());
            startActivity(popup);
        }
    }

    /** The engine's thread ended on its own (not through stopVpn): the service ends too. */
    private void engineEnded(Engine client) {
        synchronized (this) {
            // A replaced engine, or one that stopVpn stopped, leaves the cleanup to whoever
            // stopped it.
            if (client != engine || client.stopRequested) {
                return;
            }
            engine = null;
            engineThread = null;
        }
        ProfileManager.markDisconnected(this);
        VpnStateManager.updateState("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED, null);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Stops the engine. Unless a new connection replaces it, reports "NOPROCESS" and ends the
     * service. Returns whether an engine was running.
     */
    public boolean stopVpn(boolean replaceConnection) {
        Engine old;
        Thread thread;
        boolean reported = false;
        // Read under the monitor so that engine and thread belong to the same session.
        synchronized (this) {
            old = engine;
            thread = engineThread;
        }
        if (old != null) {
            old.stopRequested = true;
            if (thread == Thread.currentThread()) {
                // Called from an engine callback: the thread can't be awaited here.
                synchronized (this) {
                    engine = null;
                    engineThread = null;
                }
                // stop() comes after the fields are cleared, so this engine's later events go only
                // to the log and engineEnded returns early.
                old.stop();
            } else {
                // Set before stop() because the thread may end right after it; with
                // replaceConnection the flag stays false, so no NOPROCESS appears between the two
                // sessions.
                old.reportEnd = !replaceConnection;
                old.stop();
                if (thread != null) {
                    try {
                        // The engine's thread reports its DISCONNECTED, then NOPROCESS, in order.
                        thread.join(2000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    // If the thread is still alive after 2000 ms, reported stays false and
                    // NOPROCESS is reported below instead.
                    reported = old.reportEnd && !thread.isAlive();
                }
            }
            synchronized (this) {
                // Clears the fields only if no new engine was published in the meantime.
                if (engine == old) {
                    engine = null;
                    engineThread = null;
                }
            }
        }
        // Runs even when no engine was running, so the record of the connected profile is always
        // cleared.
        ProfileManager.markDisconnected(this);
        if (!replaceConnection) {
            // The literal: MainActivity compares the state with ==.
            if (!reported) {
                VpnStateManager.updateState("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED, null);
            }
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        return old != null;
    }

    @Override
    public void onRevoke() {
        // On revocation of the VPN permission, the session is stopped fully, with NOPROCESS
        // reported and the service ended.
        stopVpn(false);
    }

    @Override
    public void onDestroy() {
        // Guarded so that a service ending after stopVpn has already run does not report NOPROCESS
        // again.
        if (engine != null) {
            stopVpn(false);
        }
        super.onDestroy();
    }

    /**
     * The foreground notification and every update share one id and channel, so each notify
     * replaces the text; the title is the current profile's name, or the app name when no profile
     * is set.
     */
    private Notification buildNotification(String text) {
        VpnProfile vp = profile;
        return new Notification.Builder(this, NOTIFICATION_CHANNEL)
                .setContentTitle(vp != null ? vp.getName() : getString(R.string.app))
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build();
    }
}

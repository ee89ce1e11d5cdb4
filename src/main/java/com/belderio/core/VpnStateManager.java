/*
 * Holds the last reported VPN state and a bounded log as static state shared by the whole process.
 * updateState stores the state under the class lock, appends it to the log through logMessage and
 * then calls each state listener; logMessage appends a line and calls each log listener. Listeners
 * sit in copy-on-write lists, so one can add or remove itself during a callback without disturbing
 * the loop in progress. A listener added later receives the stored state first, so it does not
 * wait for the next change.
 */
package com.belderio.core;

import android.content.Context;
import android.content.Intent;

import com.belderio.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide VPN state and log. OpenVPNService (and LaunchVPN) report states here; every state
 * listener is called on the reporting thread. The log keeps the state changes and the engine's log
 * lines for LogFragment.
 */
public class VpnStateManager {

    public interface StateListener {
        /**
         * Called on whatever thread reported the state, often the engine thread; the intent may be
         * null.
         */
        void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVpn(String uuid);
    }

    public interface LogListener {
        void newLog(String line);
    }

    /**
     * Once the log grows past this cap, the oldest line is dropped, so at most 1000 lines are
     * kept.
     */
    private static final int MAX_LOG_LINES = 1000;

    /** The last reported state; "NOPROCESS" (this literal) while nothing runs. */
    public static volatile String lastState = "NOPROCESS";
    /**
     * These three fields change only together with lastState, under the class lock.
     */
    private static String lastLogMessage = "";
    private static int lastResId = R.string.state_noprocess;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<LogListener> logListeners = new CopyOnWriteArrayList<>();
    /**
     * A plain list guarded by its own monitor; readers get a copy through getLogLines.
     */
    private static final List<String> logLines = new ArrayList<>();

    /** Registers the context as a state listener when it is one. */
    public static void initialize(Context context) {
        if (context instanceof StateListener) {
            addStateListener((StateListener) context);
        }
    }

    /** Adds the listener and gives it the current state at once. */
    public static void addStateListener(StateListener listener) {
        // A listener that is already registered is neither added again nor sent the current state
        // a second time.
        if (stateListeners.contains(listener)) {
            return;
        }
        stateListeners.add(listener);
        String state;
        String message;
        int resId;
        ConnectionStatus level;
        // The four values are copied under the lock, so the listener sees one consistent state and
        // not a mix of two updates.
        synchronized (VpnStateManager.class) {
            state = lastState;
            message = lastLogMessage;
            resId = lastResId;
            level = lastLevel;
        }
        // Called on the caller's thread, outside the lock.
        listener.updateState(state, message, resId, level, null);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /** Reports a state: remembers it, logs it and calls every listener. */
    public static void updateState(String state, String logMessage, int resId, ConnectionStatus level, Intent intent) {
        // A null message is stored and passed on as empty.
        if (logMessage == null) {
            logMessage = "";
        }
        synchronized (VpnStateManager.class) {
            lastState = state;
            lastLogMessage = logMessage;
            lastResId = resId;
            lastLevel = level;
        }
        // For example, CONNECTED with info "x" logs "CONNECTED x", while an empty message logs the
        // state name alone.
        logMessage(logMessage.length() > 0 ? state + " " + logMessage : state);
        // Listeners run outside the lock, so a listener can report a new state itself from within
        // this loop.
        for (StateListener listener : stateListeners) {
            listener.updateState(state, logMessage, resId, level, intent);
        }
    }

    /** Tells every listener which profile (UUID) is connected. */
    public static void setConnectedVpn(String uuid) {
        for (StateListener listener : stateListeners) {
            listener.setConnectedVpn(uuid);
        }
    }

    public static int getStateResource(String state) {
        // A null state maps to unknown_state, like any name not listed below.
        if (state == null) {
            return R.string.unknown_state;
        }
        switch (state) {
            case "CONNECTING":
                return R.string.state_connecting;
            case "WAIT":
                return R.string.state_wait;
            case "AUTH":
                return R.string.state_auth;
            case "GET_CONFIG":
                return R.string.state_get_config;
            case "ASSIGN_IP":
                return R.string.state_assign_ip;
            case "ADD_ROUTES":
                return R.string.state_add_routes;
            case "CONNECTED":
                return R.string.state_connected;
            case "DISCONNECTED":
                return R.string.state_disconnected;
            case "RECONNECTING":
                return R.string.state_reconnecting;
            case "EXITING":
                return R.string.state_exiting;
            case "RESOLVE":
                return R.string.state_resolve;
            case "TCP_CONNECT":
                return R.string.state_tcp_connect;
            case "AUTH_FAILED":
                return R.string.state_auth_failed;
            case "NOPROCESS":
                return R.string.state_noprocess;
            default:
                // USER_VPN_PERMISSION_CANCELLED lands here on purpose: MainActivity handles it
                // only in its unknown-state branch.
                return R.string.unknown_state;
        }
    }

    /** Appends a line to the log and passes it to the log listeners. */
    public static void logMessage(String line) {
        synchronized (logLines) {
            logLines.add(line);
            if (logLines.size() > MAX_LOG_LINES) {
                // Drops the oldest line, so the 1001st line pushes out the first.
                logLines.remove(0);
            }
        }
        // Log listeners are called outside the lock, on the thread that logged the line.
        for (LogListener listener : logListeners) {
            listener.newLog(line);
        }
    }

    public static List<String> getLogLines() {
        synchronized (logLines) {
            // Returns a copy, so callers can read it while the engine keeps logging.
            return new ArrayList<>(logLines);
        }
    }

    public static void addLogListener(LogListener listener) {
        // A second registration of the same listener is ignored.
        if (!logListeners.contains(listener)) {
            logListeners.add(listener);
        }
    }

    public static void removeLogListener(LogListener listener) {
        logListeners.remove(listener);
    }
}

/*
 * Keeps every VPN profile in a UUID-keyed map that is filled from disk on the first getInstance
 * and changed in memory afterwards. Writes happen only on request: saveProfile writes one
 * profile's file, saveProfileList writes the set of keys, and removeProfile does both for a
 * removal. A new profile therefore needs addProfile, saveProfile and saveProfileList to survive
 * into a new process. The static helpers also record the connected profile in the same
 * preferences.
 */
package com.belderio.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.belderio.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The VPN profiles of the app, one instance per process. Each profile is stored as a serialized
 * file "UUID.vp" in the app's files folder and the list of UUIDs in the "VPNList" preferences, so a
 * new process reads them back. OpenVPNService records the connected profile here on CONNECTED.
 */
public class ProfileManager {
    private static final String PREFS_NAME = "VPNList";
    private static final String KEY_LIST = "vpnlist";
    private static final String KEY_CONNECTED = "lastConnectedProfile";
    private static final String FILE_SUFFIX = ".vp";

    /**
     * Created lazily under the class lock in getInstance, so profiles are loaded once per process.
     */
    private static ProfileManager instance;

    /**
     * Keyed by the UUID string, the same string used for the list preference and for the file
     * name.
     */
    private final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();

    private ProfileManager() {
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.loadProfiles(appContext(context));
        }
        return instance;
    }

    private static Context appContext(Context context) {
        Context app = context.getApplicationContext();
        // Falls back to the given context when it has no application context.
        return app != null ? app : context;
    }

    private static SharedPreferences prefs(Context context) {
        return appContext(context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static File profileFile(Context context, String uuid) {
        return new File(appContext(context).getFilesDir(), uuid + FILE_SUFFIX);
    }

    private void loadProfiles(Context context) {
        // A missing list gives an empty set, so a first run loads nothing.
        Set<String> uuids = prefs(context).getStringSet(KEY_LIST, new HashSet<String>());
        for (String uuid : uuids) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(profileFile(context, uuid)))) {
                VpnProfile profile = (VpnProfile) in.readObject();
                // Keyed by the UUID read from the object, not by the list entry, so each file
                // carries its own key.
                profiles.put(profile.getUuid().toString(), profile);
            } catch (IOException | ClassNotFoundException e) {
                VpnStateManager.logMessage("Could not load profile " + uuid + ": " + e);
            }
        }
    }

    /** A live view of all profiles. */
    public Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    public VpnProfile getProfileByName(String name) {
        // Linear scan: with duplicate names, the first profile in the map's iteration order wins,
        // and a null name matches nothing.
        for (VpnProfile profile : profiles.values()) {
            if (profile.getName() != null && profile.getName().equals(name)) {
                return profile;
            }
        }
        return null;
    }

    public void addProfile(VpnProfile profile) {
        // Replaces any profile with the same UUID; nothing is written to disk until saveProfile
        // and saveProfileList are called.
        profiles.put(profile.getUuid().toString(), profile);
    }

    public void saveProfileList(Context context) {
        // Copies the keys so that the stored set is a snapshot, not the live key view.
        prefs(context).edit().putStringSet(KEY_LIST, new HashSet<>(profiles.keySet())).commit();
    }

    public void saveProfile(Context context, VpnProfile profile) {
        // Writes a full serialized copy to UUID.vp; a failure is only logged, never thrown.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(profileFile(context, profile.getUuid().toString())))) {
            out.writeObject(profile);
        } catch (IOException e) {
            VpnStateManager.logMessage("Could not save profile " + profile.getName() + ": " + e);
        }
    }

    public void removeProfile(Context context, VpnProfile profile) {
        String uuid = profile.getUuid().toString();
        profiles.remove(uuid);
        // The result of the delete is ignored; rewriting the list at once keeps the UUID from
        // being loaded again.
        profileFile(context, uuid).delete();
        saveProfileList(context);
    }

    public static VpnProfile getProfileByUuid(Context context, String uuid) {
        // A null UUID returns null without creating the instance.
        if (uuid == null) {
            return null;
        }
        return getInstance(context).profiles.get(uuid);
    }

    /** Records the connected profile (OpenVPNService on CONNECTED). */
    public static void setConnectedProfile(Context context, VpnProfile profile) {
        // commit() writes synchronously, and runs on the engine thread when called from
        // onEngineEvent.
        prefs(context).edit().putString(KEY_CONNECTED, profile.getUuid().toString()).commit();
    }

    /** Clears the record of the connected profile. */
    public static void markDisconnected(Context context) {
        prefs(context).edit().remove(KEY_CONNECTED).commit();
    }
}

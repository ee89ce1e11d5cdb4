/*
 * Holds one profile's data in public fields, with a UUID fixed when the profile is created. copy
 * duplicates the data under a new identity. isSet and describe are string helpers. writeToParcel
 * and CREATOR must stay in step field by field so that the remote API can pass profiles between
 * processes.
 */
package com.belderio;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

/**
 * One VPN profile: its name, UUID, the imported config text, the credentials and the apps allowed
 * through the VPN. Serializable for ProfileManager's storage, Parcelable for the remote API.
 */
public class VpnProfile implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    /**
     * Drawn at random in the constructor and replaced only when a profile is read from a parcel;
     * ProfileManager looks profiles up by it.
     */
    private UUID uuid;
    public String name;
    public String username = "";
    public String password = "";
    public boolean reloadRequired = false;
    /** The imported config text. */
    public String config = "";
    public HashSet<String> allowedApps = new HashSet<>();

    public VpnProfile(String name) {
        this.name = name;
        this.uuid = UUID.randomUUID();
    }

    public String getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }

    /** A copy under a new name and a new UUID. */
    public VpnProfile copy(String newName) {
        VpnProfile copy = new VpnProfile(newName);
        copy.username = username;
        copy.password = password;
        copy.reloadRequired = reloadRequired;
        copy.config = config;
        // A new set, so changing the copy's allowed apps leaves the original unchanged; the
        // strings themselves are shared.
        copy.allowedApps = new HashSet<>(allowedApps);
        return copy;
    }

    /** True for non-empty data. */
    public static boolean isSet(String data) {
        return data != null && !data.isEmpty();
    }

    /** The name in "[[NAME]]name[[INLINE]]content", otherwise the data itself. */
    public static String describe(String data) {
        if (data != null && data.startsWith("[[NAME]]")) {
            int end = data.indexOf("[[INLINE]]");
            if (end >= 0) {
                // For "[[NAME]]client.ovpn[[INLINE]]..." this returns "client.ovpn"; without an
                // [[INLINE]] marker the whole string is returned.
                return data.substring("[[NAME]]".length(), end);
            }
        }
        return data;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the read order in createFromParcel; a new field must go at the same
        // position in both, and uuid must be non-null here.
        dest.writeString(uuid.toString());
        dest.writeString(name);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeInt(reloadRequired ? 1 : 0);
        dest.writeString(config);
        // The set is turned into a list because Parcel writes string lists; the element order
        // carries no meaning.
        dest.writeStringList(new ArrayList<>(allowedApps));
    }

    public static final Parcelable.Creator<VpnProfile> CREATOR = new Parcelable.Creator<VpnProfile>() {
        @Override
        public VpnProfile createFromParcel(Parcel in) {
            UUID uuid = UUID.fromString(in.readString());
            // The constructor draws a random UUID, which is replaced at once by the UUID from the
            // parcel.
            VpnProfile profile = new VpnProfile(null);
            profile.uuid = uuid;
            profile.name = in.readString();
            profile.username = in.readString();
            profile.password = in.readString();
            profile.reloadRequired = in.readInt() != 0;
            profile.config = in.readString();
            ArrayList<String> apps = new ArrayList<>();
            // Reading into a list and then a set drops any duplicates.
            in.readStringList(apps);
            profile.allowedApps = new HashSet<>(apps);
            return profile;
        }

        @Override
        public VpnProfile[] newArray(int size) {
            return new VpnProfile[size];
        }
    };
}

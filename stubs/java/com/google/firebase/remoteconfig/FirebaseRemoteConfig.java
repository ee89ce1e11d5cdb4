// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (com.google.firebase.remoteconfig;
// the app calls its members by their shrunk names). A plain stand-in, not the library: the
// "server" is the file remote_config.json in the app's files folder, one JSON object of keys and
// values. Fetch-and-activate reads it; with no such file (or bad JSON) the fetch fails and the
// values stay as they were. A missing key gives the default, else "" / 0.
package com.google.firebase.remoteconfig;

import com.belderio.core.ICSOpenVPNApplication;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import remoteconfig.FirebaseRemoteConfigSettings;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfigSettings settings;
    private Map<String, Object> defaults = new HashMap<>();
    private JSONObject activated = new JSONObject();

    /** getInstance */
    public static FirebaseRemoteConfig l() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** setConfigSettingsAsync */
    public void w(FirebaseRemoteConfigSettings configSettings) {
        settings = configSettings;
    }

    /** setDefaultsAsync */
    public void x(Map<String, Object> defaultValues) {
        defaults = new HashMap<>(defaultValues);
    }

    /** fetchAndActivate: reads remote_config.json; the task's listeners run on the main looper. */
    public Task<Boolean> i() {
        File file = new File(ICSOpenVPNApplication.getAppContext().getFilesDir(), "remote_config.json");
        try {
            activated = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            return Tasks.forResult(true);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** getString */
    public String o(String key) {
        if (activated.has(key))
            return activated.optString(key);
        Object value = defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /** getLong */
    public long n(String key) {
        try {
            return Long.parseLong(o(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

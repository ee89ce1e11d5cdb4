// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (com.google.firebase.remoteconfig). A
// plain stand-in, not the library: the "server" is the file remote_config.json in the app's files
// folder, one JSON object of keys and values. Fetch-and-activate reads it; with no such file (or bad JSON) the fetch fails and the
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

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfigSettings settings;
    private Map<String, Object> defaults = new HashMap<>();
    private JSONObject activated = new JSONObject();

    public static FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings configSettings) {
        settings = configSettings;
    }

    /**
     * Returns nothing and keeps a copy at once; the library returns a Task<Void>.
     */
    public void setDefaultsAsync(Map<String, Object> defaultValues) {
        defaults = new HashMap<>(defaultValues);
    }

    /** Reads remote_config.json; the task's listeners run on the main looper. */
    public Task<Boolean> fetchAndActivate() {
        File file = new File(ICSOpenVPNApplication.getAppContext().getFilesDir(), "remote_config.json");
        try {
            activated = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // True on every successful read, while the library's true means newly fetched values
            // were activated.
            return Tasks.forResult(true);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public String getString(String key) {
        if (activated.has(key))
            return activated.optString(key);
        Object value = defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

/*
 * Lazily creates one shared AppSettings object; getInstance is synchronized, so two threads
 * calling it first still get the same instance.
 */
package app.settings;

/**
 * Process-wide app settings holder that the profile list keeps a reference to. The settings
 * themselves live in the "MyPrefsVPN" preferences; nothing is read through this object yet.
 */
public class AppSettings {
    private static AppSettings instance;

    private AppSettings() {
    }

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }
}

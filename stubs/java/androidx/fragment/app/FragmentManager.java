// Stand-in for androidx.fragment.app.FragmentManager (androidx.fragment). It is a stand-in because
// the real AAR does not hold the obfuscated member names the app calls (i() begins a
// transaction); it wraps the platform's android.app.FragmentManager.
package androidx.fragment.app;

public class FragmentManager {
    private final android.app.FragmentManager platformManager;

    public FragmentManager(android.app.FragmentManager platformManager) {
        this.platformManager = platformManager;
    }

    /** Begins a transaction. */
    public r i() {
        return new r(platformManager.beginTransaction());
    }

    public android.app.FragmentManager getPlatformManager() {
        return platformManager;
    }
}

// Stand-in for androidx.fragment.app.FragmentManager (androidx.fragment). A plain stand-in, not the
// library: it wraps the platform's android.app.FragmentManager.
package androidx.fragment.app;

public class FragmentManager {
    private final android.app.FragmentManager platformManager;

    public FragmentManager(android.app.FragmentManager platformManager) {
        this.platformManager = platformManager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(platformManager.beginTransaction());
    }

    /**
     * No such method in androidx; exposes the wrapped platform manager.
     */
    public android.app.FragmentManager getPlatformManager() {
        return platformManager;
    }
}

// Stand-in for androidx.fragment.app.DialogFragment, known to the app by its obfuscated name b
// (androidx.fragment). It is a stand-in because the real AAR does not hold the obfuscated names
// the app calls; it is the platform's android.app.DialogFragment.
package androidx.fragment.app;

public class b extends android.app.DialogFragment {
    public b() {
    }

    public void show(FragmentManager manager, String tag) {
        show(manager.getPlatformManager(), tag);
    }
}

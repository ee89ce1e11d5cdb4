// Stand-in for androidx.fragment.app.Fragment (androidx.fragment). It is a stand-in because the
// real AAR does not hold the obfuscated names the app calls on its fragment classes; fragments
// here are the platform's android.app.Fragment.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
    public Fragment() {
    }
}

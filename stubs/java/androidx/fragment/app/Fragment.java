// Stand-in for androidx.fragment.app.Fragment (androidx.fragment). A plain stand-in, not the
// library: fragments here are the platform's android.app.Fragment.
package androidx.fragment.app;

/**
 * A platform Fragment, unlike androidx's.
 */
public class Fragment extends android.app.Fragment {
    public Fragment() {
    }
}

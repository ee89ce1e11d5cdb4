// Stand-in for androidx.fragment.app.ListFragment (androidx.fragment). It is a stand-in because
// the real AAR does not hold the obfuscated names the app calls; it is the platform's
// android.app.ListFragment.
package androidx.fragment.app;

public class ListFragment extends android.app.ListFragment {
    public ListFragment() {
    }
}

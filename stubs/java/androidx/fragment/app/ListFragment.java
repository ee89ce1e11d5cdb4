// Stand-in for androidx.fragment.app.ListFragment (androidx.fragment). A plain stand-in, not the
// library: it is the platform's android.app.ListFragment.
package androidx.fragment.app;

/**
 * Extends the platform android.app.ListFragment here, unlike androidx, whose ListFragment extends
 * androidx.fragment.app.Fragment.
 */
public class ListFragment extends android.app.ListFragment {
    public ListFragment() {
    }
}

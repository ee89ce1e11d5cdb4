// Stand-in for androidx.fragment.app.DialogFragment (androidx.fragment). A plain stand-in, not the
// library: it is the platform's android.app.DialogFragment.
package androidx.fragment.app;

/**
 * Extends the platform DialogFragment, not androidx's Fragment.
 */
public class DialogFragment extends android.app.DialogFragment {
    public DialogFragment() {
    }

    public void show(FragmentManager manager, String tag) {
        show(manager.getPlatformManager(), tag);
    }
}

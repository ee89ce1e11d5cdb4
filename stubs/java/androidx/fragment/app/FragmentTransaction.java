// Stand-in for androidx.fragment.app.FragmentTransaction (androidx.fragment). A plain stand-in, not
// the library: it wraps the platform's android.app.FragmentTransaction.
package androidx.fragment.app;

public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    public FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** Adds the fragment into the container view. */
    public FragmentTransaction add(int containerId, android.app.Fragment fragment) {
        // Takes a platform android.app.Fragment, where androidx's add takes an androidx Fragment.
        transaction.add(containerId, fragment);
        return this;
    }

    /** Attaches a detached fragment again. */
    public FragmentTransaction attach(android.app.Fragment fragment) {
        transaction.attach(fragment);
        return this;
    }

    /** Detaches the fragment (its view goes, its state stays). */
    public FragmentTransaction detach(android.app.Fragment fragment) {
        transaction.detach(fragment);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }
}

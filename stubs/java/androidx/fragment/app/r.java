// Stand-in for androidx.fragment.app.FragmentTransaction, known to the app by its obfuscated name
// r (androidx.fragment). It is a stand-in because the real AAR does not hold the obfuscated names
// the app calls; it wraps the platform's android.app.FragmentTransaction.
package androidx.fragment.app;

import android.app.FragmentTransaction;

public class r {
    private final FragmentTransaction transaction;

    public r(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** Adds the fragment into the container view. */
    public r b(int containerId, android.app.Fragment fragment) {
        transaction.add(containerId, fragment);
        return this;
    }

    /** Attaches a detached fragment again. */
    public r h(android.app.Fragment fragment) {
        transaction.attach(fragment);
        return this;
    }

    /** Detaches the fragment (its view goes, its state stays). */
    public r m(android.app.Fragment fragment) {
        transaction.detach(fragment);
        return this;
    }

    /** Commits. */
    public int i() {
        return transaction.commit();
    }
}

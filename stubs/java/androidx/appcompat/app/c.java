// Stand-in for androidx.appcompat.app.AppCompatActivity, known to the app by its obfuscated name c
// (androidx.appcompat). It is a stand-in because the real AAR does not hold the obfuscated names
// the app calls (m() fragment manager, x()/G() action bar); it is the platform's
// android.app.Activity with its fragment manager and action bar.
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;

import androidx.fragment.app.FragmentManager;

public class c extends Activity {
    private FragmentManager supportFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (supportFragmentManager == null)
            supportFragmentManager = new FragmentManager(getFragmentManager());
        return supportFragmentManager;
    }

    public FragmentManager m() {
        return getSupportFragmentManager();
    }

    /** The action bar, or null when the window has none. */
    public a x() {
        ActionBar bar = getActionBar();
        return bar == null ? null : new a(bar);
    }

    public a G() {
        return x();
    }
}

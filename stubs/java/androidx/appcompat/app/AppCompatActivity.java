// Stand-in for androidx.appcompat.app.AppCompatActivity (androidx.appcompat). A plain stand-in,
// not the library: it is the platform's android.app.Activity with its fragment manager and action
// bar.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

public class AppCompatActivity extends Activity {
    private FragmentManager supportFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (supportFragmentManager == null)
            supportFragmentManager = new FragmentManager(getFragmentManager());
        return supportFragmentManager;
    }

    /** The action bar, or null when the window has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // A new wrapper each call, unlike AppCompat, which keeps one ActionBar.
        return bar == null ? null : new ActionBar(bar);
    }
}

// Stand-in for androidx.appcompat.app.ActionBar, known to the app by its obfuscated name a, with
// its Tab (a.c) and TabListener (a.d) (androidx.appcompat). It is a stand-in because the real AAR
// does not hold the obfuscated names the app calls; it wraps the platform's android.app.ActionBar
// and its tabs.
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.FragmentTransaction;

import androidx.fragment.app.r;

public class a {
    private final ActionBar bar;

    public a(ActionBar bar) {
        this.bar = bar;
    }

    /** Display home as up. */
    public void u(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Elevation. */
    public void v(float elevation) {
        bar.setElevation(elevation);
    }

    /** Hides the bar. */
    public void l() {
        bar.hide();
    }

    /** Navigation mode (2 = tabs). */
    public void w(int mode) {
        bar.setNavigationMode(mode);
    }

    /** A new tab. */
    public c n() {
        return new c(bar.newTab());
    }

    /** Adds the tab; the first tab added is selected. */
    public void f(c tab) {
        bar.addTab(tab.tab);
    }

    /** A tab of the bar. */
    public static class c {
        final ActionBar.Tab tab;

        c(ActionBar.Tab tab) {
            this.tab = tab;
        }

        /** Text from a string resource. */
        public c h(int textRes) {
            tab.setText(textRes);
            return this;
        }

        /** The listener told when the tab is selected, unselected or reselected. */
        public c g(final d listener) {
            tab.setTabListener(new ActionBar.TabListener() {
                @Override
                public void onTabSelected(ActionBar.Tab t, FragmentTransaction ft) {
                    listener.a(c.this, new r(ft));
                }

                @Override
                public void onTabUnselected(ActionBar.Tab t, FragmentTransaction ft) {
                    listener.b(c.this, new r(ft));
                }

                @Override
                public void onTabReselected(ActionBar.Tab t, FragmentTransaction ft) {
                    listener.c(c.this, new r(ft));
                }
            });
            return this;
        }
    }

    /**
     * Tab listener. The transaction given is committed by the bar after the call.
     */
    public interface d {
        /** Selected. */
        void a(c tab, r ft);

        /** Unselected. */
        void b(c tab, r ft);

        /** Reselected. */
        void c(c tab, r ft);
    }
}

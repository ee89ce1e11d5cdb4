// Stand-in for androidx.appcompat.app.ActionBar, with its Tab and TabListener (androidx.appcompat).
// A plain stand-in, not the library: it wraps the platform's android.app.ActionBar and its tabs.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentTransaction;

/**
 * AppCompat's ActionBar is abstract; this one is a concrete class built on the platform bar.
 */
public class ActionBar {
    public static final int NAVIGATION_MODE_TABS = 2;

    private final android.app.ActionBar bar;

    public ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setElevation(float elevation) {
        bar.setElevation(elevation);
    }

    public void hide() {
        bar.hide();
    }

    public void setNavigationMode(int mode) {
        bar.setNavigationMode(mode);
    }

    public Tab newTab() {
        return new Tab(bar.newTab());
    }

    /** Adds the tab; the first tab added is selected. */
    public void addTab(Tab tab) {
        bar.addTab(tab.tab);
    }

    /** A tab of the bar. */
    public static class Tab {
        final android.app.ActionBar.Tab tab;

        Tab(android.app.ActionBar.Tab tab) {
            this.tab = tab;
        }

        /** Text from a string resource. */
        public Tab setText(int textRes) {
            tab.setText(textRes);
            return this;
        }

        /** The listener told when the tab is selected, unselected or reselected. */
        public Tab setTabListener(final TabListener listener) {
            tab.setTabListener(new android.app.ActionBar.TabListener() {
                @Override
                public void onTabSelected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    // Each callback wraps the platform transaction in a new FragmentTransaction.
                    listener.onTabSelected(Tab.this, new FragmentTransaction(ft));
                }

                @Override
                public void onTabUnselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    listener.onTabUnselected(Tab.this, new FragmentTransaction(ft));
                }

                @Override
                public void onTabReselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    listener.onTabReselected(Tab.this, new FragmentTransaction(ft));
                }
            });
            return this;
        }
    }

    /**
     * Tab listener. The transaction given is committed by the bar after the call.
     */
    public interface TabListener {
        void onTabSelected(Tab tab, FragmentTransaction ft);

        void onTabUnselected(Tab tab, FragmentTransaction ft);

        void onTabReselected(Tab tab, FragmentTransaction ft);
    }
}

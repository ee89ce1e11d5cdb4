// Stand-in for androidx.viewpager.widget.PagerAdapter (androidx.viewpager). A plain stand-in, not
// the library: here the pages are always platform fragments, so the adapter gives them directly (getItem, as the real
// FragmentPagerAdapter does).
package androidx.viewpager.widget;

/**
 * Only getCount and getItem are abstract here, unlike the library, where isViewFromObject is
 * abstract as well.
 */
public abstract class PagerAdapter {
    public abstract int getCount();

    /** A new fragment for the page at this position. */
    public abstract android.app.Fragment getItem(int position);

    public CharSequence getPageTitle(int position) {
        return null;
    }
}

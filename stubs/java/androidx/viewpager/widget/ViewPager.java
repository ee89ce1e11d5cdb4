// Stand-in for androidx.viewpager.widget.ViewPager (androidx.viewpager). A plain stand-in, not the
// library. No swiping: a
// FrameLayout showing the current page, a fragment from the adapter, added into this view's id
// through the activity's (platform) fragment manager; the other pages are detached.
package androidx.viewpager.widget;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {
    private PagerAdapter adapter;
    private int currentItem;
    /** The position shown by the last populate, -1 for none. */
    private int shownItem = -1;
    private final SparseArray<Fragment> pages = new SparseArray<Fragment>();

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the adapter (another one replaces the old pages) and shows the current page. */
    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null && adapter != newAdapter) {
            Activity activity = findActivity();
            if (activity != null && !activity.isDestroyed()) {
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                for (int i = 0; i < pages.size(); i++)
                    ft.remove(pages.valueAt(i));
                ft.commitAllowingStateLoss();
            }
            pages.clear();
            shownItem = -1;
            currentItem = 0;
        }
        adapter = newAdapter;
        populate();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    /** Populate: shows the current page (does nothing when it is already shown). */
    public void populate() {
        // A pager without an id silently shows nothing here, unlike the library's
        // FragmentPagerAdapter, which throws IllegalStateException for a ViewPager with no view
        // id.
        if (adapter == null || adapter.getCount() == 0 || getId() == NO_ID)
            return;
        Activity activity = findActivity();
        if (activity == null || activity.isDestroyed())
            return;
        int count = adapter.getCount();
        if (currentItem >= count)
            currentItem = count - 1;
        if (shownItem == currentItem)
            return;

        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < count; i++) {
            Fragment page = findPage(fm, i);
            if (i == currentItem) {
                if (page == null) {
                    page = adapter.getItem(i);
                    pages.put(i, page);
                    ft.add(getId(), page, pageTag(i));
                } else {
                    ft.attach(page);
                }
            } else if (page != null) {
                ft.detach(page);
            }
        }
        // As the real FragmentPagerAdapter: pages may change after the state was saved.
        ft.commitAllowingStateLoss();
        shownItem = currentItem;
    }

    public void setCurrentItem(int item) {
        if (item < 0)
            item = 0;
        currentItem = item;
        populate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    private String pageTag(int position) {
        return "android:switcher:" + getId() + ":" + position;
    }

    /** Our page, or one the fragment manager restored after the activity was recreated. */
    private Fragment findPage(FragmentManager fm, int position) {
        Fragment page = pages.get(position);
        if (page == null) {
            page = fm.findFragmentByTag(pageTag(position));
            if (page != null)
                pages.put(position, page);
        }
        return page;
    }

    private Activity findActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}

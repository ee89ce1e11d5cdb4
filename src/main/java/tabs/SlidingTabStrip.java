/*
 * Builds a horizontal row of centered, equal-width TextViews, one per adapter page, each titled by
 * getPageTitle and switching the pager to its page on tap. setViewPager rebuilds the whole row
 * each time it is called, and markSelected marks as selected the child whose index equals the
 * pager's current item.
 */
package tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of page titles for a ViewPager, one per page; a tap on a title selects its page.
 */
public class SlidingTabStrip extends LinearLayout {
    /**
     * Read when a tap happens and by markSelected; markSelected is only reached after a non-null
     * pager with an adapter has been set.
     */
    private ViewPager viewPager;

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Old titles are cleared first, so a null pager, or one without an adapter, leaves the
        // strip empty.
        removeAllViews();
        if (pager == null || pager.getAdapter() == null)
            return;
        // Converts 12 dp to pixels: at a density of 2.0 this gives 24 px of padding on every side
        // of each title.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            // Copied into a final local so that each listener keeps its own page index.
            final int position = i;
            TextView title = new TextView(getContext());
            title.setText(pager.getAdapter().getPageTitle(i));
            title.setGravity(Gravity.CENTER);
            title.setPadding(padding, padding, padding, padding);
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                    markSelected();
                }
            });
            // A zero width with weight 1 splits the strip's width evenly, so with three tabs each
            // title gets a third.
            addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        markSelected();
    }

    /**
     * Selection is refreshed only here, after setViewPager and after a tap, by comparing each
     * child's index with the pager's current item.
     */
    private void markSelected() {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setSelected(i == viewPager.getCurrentItem());
    }
}

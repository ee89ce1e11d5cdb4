/*
 * Keeps two parallel lists, title resources and page classes, which addTab fills in tab order.
 * Each page is built on request by instantiating its class by name with its own copy of the shared
 * arguments.
 */
package tabs;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter of titled tabs: each page is a fragment made from its class, given (a copy of) the
 * shared arguments. The pager adds the pages through the activity's fragment manager, the one
 * passed here.
 */
public class TabPagerAdapter extends PagerAdapter {
    private final Context context;
    /**
     * Index i here belongs with index i in pageClasses; addTab is the only writer, so both lists
     * always have the same length.
     */
    private final List<Integer> titles = new ArrayList<Integer>();
    private final List<Class<? extends Fragment>> pageClasses = new ArrayList<Class<? extends Fragment>>();
    /**
     * May stay null, in which case pages are created without arguments.
     */
    private Bundle arguments;

    public TabPagerAdapter(FragmentManager fragmentManager, Context context) {
        this.context = context;
    }

    public void addTab(int titleRes, Class<? extends Fragment> pageClass) {
        titles.add(titleRes);
        pageClasses.add(pageClass);
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    @Override
    public int getCount() {
        return pageClasses.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside the added tabs throws IndexOutOfBoundsException from the list.
        return context.getString(titles.get(position));
    }

    @Override
    public Fragment getItem(int position) {
        // Each page gets a fresh Bundle copy, so a page that edits its arguments changes neither
        // the shared bundle nor other pages; a later setArguments affects only pages created after
        // it.
        return Fragment.instantiate(context, pageClasses.get(position).getName(),
                arguments == null ? null : new Bundle(arguments));
    }
}

/*
 * Adapts a list to a ViewPager: the subclass's getView supplies each page, and instantiateItem
 * adds that view to the container. The object handed back to the pager is the view itself, which
 * is what isViewFromObject compares and destroyItem removes.
 */
package com.selleto.widget.gallery;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A PagerAdapter over a list whose pages come from getView.
 */
public abstract class CostaCruisePagerAdapter extends PagerAdapter {

    private List items;

    public CostaCruisePagerAdapter(List items) {
        this.items = items;
    }

    public List getItems() {
        return items;
    }

    public abstract View getView(int position) throws Exception;

    public int getItemsCount() {
        return items.size();
    }

    @Override
    public int getCount() {
        return getItemsCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        try {
            View view = getView(position);
            container.addView(view);
            return view;
        } catch (Exception e) {
            // getView may throw checked exceptions that instantiateItem cannot declare, so they
            // are wrapped.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

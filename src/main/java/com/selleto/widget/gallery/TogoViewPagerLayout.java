/*
 * A RelativeLayout that hosts a TogoViewPager plus a row of page-indicator views. setup must run
 * before the other methods, because until then pager is null. It swaps any earlier pager inside
 * the vproot child for a new one, inflates one indicator per page into the pages container, and
 * installs a listener. On each page change the listener re-colours the indicators and passes the
 * new position to the callback. goTo turns the pager's scroll flag on only for the jump and back
 * off afterwards.
 */
package com.selleto.widget.gallery;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selleto.costaintouch.R;
import com.selleto.gtap.utils.CallBack;

public class TogoViewPagerLayout extends RelativeLayout {

    View tempView;
    PagerAdapter madapter;
    int count;

    LayoutInflater inflater;

    ViewGroup pages;
    CallBack onscrollCallBack;
    int startPage;

    Activity activity;

    private TogoViewPager pager;

    public TogoViewPagerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public TogoViewPagerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TogoViewPagerLayout(Context context) {
        super(context);
        init(context);
    }

    /**
     * The cast needs an Activity; any other Context makes construction throw ClassCastException.
     */
    private void init(Context context) {
        activity = (Activity) context;
        inflater = LayoutInflater.from(activity);
    }

    public TogoViewPager getPager() {
        return pager;
    }

    public int actualPage() {
        return pager.getCurrentItem();
    }

    public void goTo(int page, boolean anim) {
        pager.setEnableScroll(true);
        pager.setCurrentItem(page, anim);
        pager.setEnableScroll(false);
    }

    public void refresh() {
        madapter.notifyDataSetChanged();
    }

    public void setup(int count, PagerAdapter adapter, final CallBack onscrollCallBack, int startPage, int layoutPageIndicator, final int idDrawableOk, final int idDrawableKo) {
        // Removing the previous pager keeps repeated setup calls from stacking pagers inside
        // vproot.
        if (pager != null)
            ((RelativeLayout) findViewById(R.id.vproot)).removeView(pager);
        pager = new TogoViewPager(activity);
        this.count = count;
        this.madapter = adapter;
        this.startPage = startPage;
        this.onscrollCallBack = onscrollCallBack;
        pages = (ViewGroup) findViewById(R.id.pages);
        pages.removeAllViews();
        // initPages runs before the adapter is set, so the callback for startPage fires before the
        // pager has any pages.
        initPages(layoutPageIndicator, idDrawableOk);
        pager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ((RelativeLayout) findViewById(R.id.vproot)).addView(pager);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setOverscrollMode();
        }
        pager.setAdapter(adapter);
        pager.setCurrentItem(startPage);
        // The listener is attached after setCurrentItem, so the initial selection raises no
        // onPageSelected; initPages has already reported startPage.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageSelected(int position) {
                updatePages(idDrawableOk, idDrawableKo);
                executeCallback(position);
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    protected void executeCallback(int position) {
        if (onscrollCallBack != null)
            onscrollCallBack.execute(position);
    }

    /**
     * With count 3 and startPage 1, three indicators are inflated and the second gets
     * idDrawableOk. startPage must be below count, or getChildAt returns null. With count 0 no
     * indicators are made, but the callback still fires.
     */
    private void initPages(int layouPageIndicator, int idDrawableOk) {
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                inflater.inflate(layouPageIndicator, pages);
            }
            pages.getChildAt(startPage).setBackgroundResource(idDrawableOk);
        }
        executeCallback(startPage);
    }

    public void updatePages(int idDrawableOk, int idDrawableKo) {
        // Page index count has no indicator, so the row is hidden there; for example with count 3
        // it is hidden on page 3.
        if (actualPage() == count) {
            pages.setVisibility(INVISIBLE);
        } else {
            pages.setVisibility(VISIBLE);
        }
        // Only the indicator at the current index gets idDrawableOk, so when the row is hidden on
        // page count, every indicator gets idDrawableKo.
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (i == pager.getCurrentItem()) {
                pages.getChildAt(i).setBackgroundResource(idDrawableOk);
            } else {
                pages.getChildAt(i).setBackgroundResource(idDrawableKo);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void setOverscrollMode() {
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public void setPagerOnTouchListener(View.OnTouchListener onTouchListener) {
        pager.setOnTouchListener(onTouchListener);
    }

}

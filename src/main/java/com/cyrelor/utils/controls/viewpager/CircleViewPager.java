/*
 * Wraps a ViewPager and a row of dot indicators inflated from one layout, and keeps the dots in
 * step with the visible page. Every constructor runs init, which inflates the layout and looks up
 * both views. initPager must then be called with the adapter: it adds one CircleWhiteView per
 * page, marks the first as selected, and installs a listener that reselects the dot on each page
 * change.
 */
package com.cyrelor.utils.controls.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyrelor.utils.R;

public class CircleViewPager extends LinearLayout {
    private ViewPager mViewPager;
    private ViewGroup mContainer;

    public CircleViewPager(Context context) {
        super(context);
        init();
    }

    public CircleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.circle_view_pager_layout, this);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mContainer = (ViewGroup) findViewById(R.id.container);
    }

    public void initPager(PagerAdapter adapter) {
        // Keeps up to five pages on each side of the current one alive, so nearby pages are not
        // rebuilt while swiping.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setAdapter(adapter);
        // The dot count is read once here, so pages added to the adapter later get no dot. A
        // second call appends another full set of dots.
        initContainer(adapter.getCount());
        setActiveIndicator(0);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                setActiveIndicator(position);
            }
        });
    }

    public void setCurrentItem(int index){
        mViewPager.setCurrentItem(index, true);
    }

    /**
     * Removes the dots from layout entirely; paging keeps working and the hidden dots are still
     * updated.
     */
    public void hideCircles() {
        mContainer.setVisibility(View.GONE);
    }

    private void initContainer(int count) {
        for (int i = 0; i < count; i++) {
            CircleWhiteView cv = new CircleWhiteView(getContext());
            mContainer.addView(cv);
        }
    }

    /**
     * Selects only the child at position and clears the rest, so a position past the last dot
     * leaves every dot unselected.
     */
    private void setActiveIndicator(int position) {
        int count = mContainer.getChildCount();

        for (int i = 0; i < count; i++) {
            View v = mContainer.getChildAt(i);
            if (v instanceof CircleWhiteView)
                ((CircleWhiteView) v).setCircleSelected(i == position);
        }
    }


}

/*
 * A ScrollView whose scrolling can be turned off with setScrollingEnabled; while off it neither
 * takes a gesture on a down event nor intercepts touches from its children.
 */
package com.cyrelor.utils.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollViewWithDisableOption extends ScrollView
{
	/**
	 * Starts true, so the view scrolls like a plain ScrollView until disabled.
	 */
	private boolean mScrollable = true;

	public ScrollViewWithDisableOption(Context context)
	{
		super(context);
	}

	public ScrollViewWithDisableOption(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScrollViewWithDisableOption(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ScrollViewWithDisableOption(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void setScrollingEnabled(boolean enabled)
	{
		mScrollable = enabled;
	}

	public boolean isScrollable()
	{
		return mScrollable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// Returning false for the down event means the view does not claim the gesture, so
				// it gets none of the later move events and does not scroll.
				return mScrollable ? super.onTouchEvent(ev) : mScrollable;
			default:
				return super.onTouchEvent(ev);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Don't do anything with intercepted touch events if
		// we are not scrollable
		if (!mScrollable) return false;
		else return super.onInterceptTouchEvent(ev);
	}
}

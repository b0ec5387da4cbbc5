/*
 * A RelativeLayout action bar that passes left and right button clicks on to an
 * IActionBarContainer host and offers helpers to change its buttons. The button fields are not
 * assigned here, so callers must set them before any setter below runs. Clicks are dropped while
 * no container is set.
 */
package com.cyrelor.utils.controls.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * Class representing SWAG style action bar.
 */
public class SWAGActionBar extends RelativeLayout
{
	/**
	 * Receives the click callbacks. While it is null, both listeners do nothing.
	 */
	public IActionBarContainer container;

	public Button drawerButton;

	public Button leftFuncButton;

	public Button rightFuncButton;

	public SWAGActionBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Navigation button listener.
	 */
	public OnClickListener leftButtonClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (container != null)
			{
				container.onLeftButtonClicked();
			}
		}
	};

	/**
	 * Right navigation button listener.
	 */
	public OnClickListener rightButtonClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (container != null)
			{
				container.onRightButtonClicked();
			}
		}
	};

	public void setLeftButtonText(int resourceId)
	{
		leftFuncButton.setText(resourceId);
	}

	/**
	 * A null Boolean fails with NullPointerException when it is unboxed for setEnabled.
	 */
	public void enableRightButton(Boolean isEnabled)
	{
		rightFuncButton.setEnabled(isEnabled);
	}

	public void setDrawerButtonVisible(boolean p_val)
	{
		// GONE removes the button from layout entirely, so neighbouring views can take its space.
		drawerButton.setVisibility(p_val ? View.VISIBLE : View.GONE);
	}

	public void setLeftButtonVisible(boolean p_val)
	{
		leftFuncButton.setVisibility(p_val ? View.VISIBLE : View.GONE);
	}
}

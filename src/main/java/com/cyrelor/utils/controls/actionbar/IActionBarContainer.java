/*
 * Callback contract through which an action bar reports left and right button taps to the screen
 * that hosts it.
 */
package com.cyrelor.utils.controls.actionbar;

public interface IActionBarContainer
{
	void onLeftButtonClicked();
	
	void onRightButtonClicked();
}

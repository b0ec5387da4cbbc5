/*
 * Single-method callback that tells its implementer about a back-button click.
 */
package com.cyrelor;

public interface IBackButtonClicked {
	public void onBackButtonClicked();
}

/*
 * Operations a drawer-hosting activity offers to the code that drives it.
 */
package com.cyrelor.utils.activities;

public interface IDrawerActivity {

    void switchDrawer();

    void canCancelCurrentRequest(boolean cancel);

    void onBackPressed();

    void onContactUsClicked();
}

/*
 * Touch listener that counts taps landing in the top band of a TextView, sized by its top compound
 * drawable. It calls the abstract onActionTriggered after five taps that fall within one second of
 * the first.
 */
package com.cyrelor.utils.controls;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public abstract class CheatOnLogoTouchListener implements View.OnTouchListener {

    private final static long  INTERVAL_FOR_CHECK = 1000;
    private final static int   COUNT_FOR_TRIGGERING = 5;
    private final static int   DRAWABLE_TOP = 1;

    private long startMillis = 0;
    private int  count = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (isTapByTopDrawable(v, event)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    long currentMillis = System.currentTimeMillis();
                    // A new series starts on the first tap, or once more than 1000 ms have passed
                    // since the series began. Taps at 0, 200, 400, 600 and 800 ms reach five and
                    // trigger; a tap at 1200 ms restarts the count at one.
                    if (startMillis == 0 || currentMillis - startMillis > INTERVAL_FOR_CHECK) {
                        startMillis = currentMillis;
                        count = 1;
                    } else {
                        count++;
                    }
                    if (count >= COUNT_FOR_TRIGGERING) {
                        // Both values are reset, so the next tap starts a fresh series.
                        startMillis = 0;
                        count = 0;
                        onActionTriggered();
                    }
                    // Down events in the band are consumed; all other events return false.
                    return true;
            }
        }

        return false;
    }

    private boolean isTapByTopDrawable(View v, MotionEvent event) {
        boolean result = false;
        Drawable rightDrawable = null;
        if (v instanceof TextView) {

            rightDrawable = ((TextView) v).getCompoundDrawables()[DRAWABLE_TOP];
            if (rightDrawable != null) {
                final Rect bounds = rightDrawable.getBounds();
                final int drawableHeight = bounds.width();
                final float yTap = event.getY();
                // The band runs from the top edge to the top padding plus the drawable's bounds
                // width. With padding 16 and width 96, taps with y up to 112 count.
                final int   yTD = v.getPaddingTop() + drawableHeight;
                result =  yTap <= yTD;
            }
        }
        return result;
    }

    public abstract void onActionTriggered();
}

/*
 * Puts a clear button in the right compound-drawable slot of an EditText. The single method
 * manageClearButton keeps that button in step with the text, the enabled state and the hideImageX
 * flag; init, the text watcher, setEnabled and hideImageX all call it. A touch listener treats a
 * finger lifted over the button's area as a request to empty the field. The left, top and bottom
 * drawables are kept on every update.
 */
package com.cyrelor.utils.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.cyrelor.utils.R;

/**
 * EditText that shows a clear "x" at its right end while it holds text and is enabled. Tapping
 * the "x" empties the field.
 */
public class ClearableEditText extends EditText {

    private Drawable imgX;
    private boolean hideClearButton = false;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        imgX = getResources().getDrawable(R.drawable.clear_button);
        // Bounds must be set because setCompoundDrawables draws the drawable with its own bounds,
        // unlike the IntrinsicBounds variant.
        imgX.setBounds(0, 0, imgX.getIntrinsicWidth(), imgX.getIntrinsicHeight());
        // Text set from XML arrived before the watcher below, so the button is set once here.
        manageClearButton();

        addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                manageClearButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Slot 2 is the right drawable; only a lifted finger on it clears.
                if (getCompoundDrawables()[2] == null || event.getAction() != MotionEvent.ACTION_UP)
                    return false;
                // Example: width 500, right padding 20 and an icon 40 wide, so touches with x
                // above 440 clear the field. Touches elsewhere return false, so normal cursor
                // handling still runs.
                if (event.getX() > getWidth() - getPaddingRight() - imgX.getIntrinsicWidth()) {
                    // Emptying the text fires the watcher, which removes the button again.
                    setText("");
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Hides the "x" for good, e.g. for a field the user may not change.
     */
    public void hideImageX(boolean hide) {
        hideClearButton = hide;
        manageClearButton();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        manageClearButton();
    }

    private void manageClearButton() {
        // Called from setEnabled, which the TextView constructor may run before init.
        if (imgX == null)
            return;
        Drawable[] drawables = getCompoundDrawables();
        // All three conditions must hold to show the button. With hideClearButton set, neither
        // text nor setEnabled(true) brings it back until hideImageX(false) is called.
        boolean show = !hideClearButton && isEnabled() && getText().length() > 0;
        setCompoundDrawables(drawables[0], drawables[1], show ? imgX : null, drawables[3]);
    }
}

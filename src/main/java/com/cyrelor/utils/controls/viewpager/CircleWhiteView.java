/*
 * Draws one fixed-size white dot whose opacity tells whether it stands for the current page;
 * callers switch it with setCircleSelected, which also repaints.
 */
package com.cyrelor.utils.controls.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Page indicator dot: a white circle, solid for the page on screen and faint for the others.
 */
public class CircleWhiteView extends View {

    private static final int DIAMETER_DP = 8;
    private static final int MARGIN_DP = 4;
    /** Alpha of the dot of a page that is not on screen. */
    private static final int UNSELECTED_ALPHA = 90;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int diameter;
    private final int margin;

    public CircleWhiteView(Context context) {
        super(context);
        // Converts dp to pixels: at density 2 the 8 dp dot becomes 16 px and the 4 dp margin 8 px,
        // so the view measures 16 + 2 × 8 = 32 px square.
        float density = context.getResources().getDisplayMetrics().density;
        diameter = Math.round(DIAMETER_DP * density);
        margin = Math.round(MARGIN_DP * density);
        paint.setColor(Color.WHITE);
        setCircleSelected(false);
    }

    public void setCircleSelected(boolean selected) {
        setSelected(selected);
        // Alpha runs from 0 to 255, where 255 is opaque; setSelected also keeps the view's own
        // selected state in step for anything that reads it.
        paint.setAlpha(selected ? 255 : UNSELECTED_ALPHA);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs and always asks for the dot plus a margin on each side.
        setMeasuredDimension(diameter + 2 * margin, diameter + 2 * margin);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the diameter and the dot sits at the view's centre, so the margin
        // stays empty all round.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, diameter / 2f, paint);
    }
}

/*
 * Shows a picture through an image matrix that fitImage resets to fit and centre whenever the
 * picture, the view size or the zoom setting changes. Pinches scale the matrix around the fingers
 * and drags translate it, both only with zoom on. After each change, applyMatrix shifts the matrix
 * so the picture keeps its place. scale tracks the zoom relative to the fitted size and is reset
 * together with it.
 */
package com.cyrelor.utils.outresourcedlibraries;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that fits its picture centred in the view. With zoom enabled, pinching zooms between
 * the fitted size and MAX_SCALE times it, and a zoomed picture can be dragged without leaving an
 * uncovered edge. A single tap goes to the click callback.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    /** Null while the ImageView constructor runs, which may already set the picture. */
    private Matrix matrix;
    /** Zoom relative to the fitted size. */
    private float scale = 1f;
    private boolean zoomEnabled;
    private View.OnClickListener clickCallback;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        // The MATRIX scale type makes the view draw with the matrix passed to setImageMatrix
        // instead of its own scaling.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the combined zoom to the range 1 to MAX_SCALE: at scale 3.5 a factor of
                // 1.5 would give 5.25, which is capped to 4.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // The step applied is the ratio actually allowed, here 4 / 3.5 ≈ 1.14.
                float factor = newScale / scale;
                scale = newScale;
                // Scales around the pinch's focus point so the picture stays under the fingers.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector go on to report taps and scrolls.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (clickCallback != null)
                    clickCallback.onClick(TouchImageView.this);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At the fitted size the picture already fits the view, so drags are ignored.
                if (!zoomEnabled || scale <= 1f)
                    return false;
                // distanceX is the previous position minus the new one, hence the negation.
                matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
        // Does nothing until the view is sized and has a picture; setImageDrawable and
        // onSizeChanged call it again later.
        fitImage();
    }

    public void enableZoom(boolean enable) {
        zoomEnabled = enable;
        // Turning zoom off returns to the fitted picture.
        if (!enable)
            fitImage();
    }

    public void setClickCallback(View.OnClickListener callback) {
        clickCallback = callback;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // The superclass constructor may call this before init has run, which is why fitImage
        // tolerates a null matrix.
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomEnabled)
            scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always consumes the event so both detectors receive the whole gesture.
        return true;
    }

    /**
     * Scales the picture to fit the view, keeping its proportions, and centres it.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            return;
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        // The smaller ratio fits both sides: a 1000×500 picture in a 400×400 view gets min(0.4,
        // 0.8) = 0.4 and becomes 400×200.
        float fit = Math.min(getWidth() / width, getHeight() / height);
        matrix.setScale(fit, fit);
        // Centres what is left over: (400 − 200) / 2 = 100 px down and 0 across.
        matrix.postTranslate((getWidth() - width * fit) / 2f, (getHeight() - height * fit) / 2f);
        scale = 1f;
        setImageMatrix(matrix);
    }

    /**
     * Keeps a picture narrower than the view centred, and a wider one covering the view, then
     * shows the matrix.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return;
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The picture's on-screen rectangle under the current matrix.
        matrix.mapRect(bounds);
        // The correction is worked out separately for each axis from that rectangle.
        matrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
                correction(bounds.top, bounds.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float correction(float start, float end, float size) {
        // A picture that fits on this axis is centred: 200 px wide starting at 30 in a 400 px view
        // moves by 100 − 30 = 70.
        if (end - start <= size)
            return (size - (end - start)) / 2f - start;
        // A larger picture leaving a gap at its start is pulled back to 0.
        if (start > 0)
            return -start;
        // A larger picture leaving a gap at its end is pushed to the far edge; otherwise it stays
        // where it is.
        if (end < size)
            return size - end;
        return 0;
    }
}

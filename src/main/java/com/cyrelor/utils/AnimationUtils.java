/*
 * Animates a row open or shut by changing its layout height on every frame and requesting a new
 * layout, so the rows below slide along with it instead of jumping. expandAnimation measures the
 * content to find its target height, while collapseAnumation starts from the height already
 * measured. Both pass that pixel height to getDuration. Both end with the height back at
 * WRAP_CONTENT, so the view can size itself freely afterwards.
 */
package com.cyrelor.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Height animations for the expandable rows of the history and review lists. The duration follows
 * the height, one millisecond per density-independent pixel.
 */
public class AnimationUtils {

    /**
     * Grows the view from 0 to the height its content needs, and leaves it VISIBLE.
     */
    public static void expandAnimation(final View view) {
        // Measuring at the parent's exact width lets wrapped text count its real number of lines.
        // A parent that is not laid out yet reports width 0 and gets an unspecified width instead.
        int parentWidth = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
        view.measure(parentWidth > 0 ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // The height is set to 1 before the view turns VISIBLE, so its first layout already
        // matches the start of the animation rather than its full size.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The end restores WRAP_CONTENT so the row can still change its content later.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT : Math.max(1, (int) (targetHeight * interpolatedTime));
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // A content height of 0 gives a duration of 0, so the view opens at once.
        animation.setDuration(getDuration(view, targetHeight));
        view.startAnimation(animation);
    }

    /**
     * Shrinks the view from its height to 0, then makes it GONE.
     */
    public static void collapseAnumation(final View view) {
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // GONE takes the view out of layout first, so the height can safely return to
                // WRAP_CONTENT for the next expand.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // The height falls linearly: for a 200 px view at time 0.25 it is 200 - 50 =
                    // 150 px.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // collapseAnumation uses the last measured height, so a view that was never laid out
        // collapses in 0 ms.
        animation.setDuration(getDuration(view, initialHeight));
        view.startAnimation(animation);
    }

    /**
     * Pixels divided by density, cast down to whole milliseconds: 300 px at density 2.0 gives 150
     * ms, and 301 px at density 3.0 gives 100 ms.
     */
    private static long getDuration(View view, int height) {
        return (long) (height / view.getContext().getResources().getDisplayMetrics().density);
    }
}

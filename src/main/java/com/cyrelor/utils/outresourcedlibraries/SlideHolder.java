/*
 * Slides the second child sideways over the first with translationX, keeping opened, offset and
 * the running animator in step. open, close and toggle all go through slideTo, which animates
 * offset toward 0 or the menu width. Layout snaps offset to the current state whenever nothing is
 * moving. onInterceptTouchEvent claims taps on the uncovered content and qualifying horizontal
 * drags; onTouchEvent then moves the content and, on release, either settles it with slideTo or
 * closes it. The listener hears only of slides that finish without being cancelled.
 */
package com.cyrelor.utils.outresourcedlibraries;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Drawer container. The first child is the menu, laid at the left edge with its own width; the
 * second is the content, which slides right by the menu's width to uncover it. While open, a tap
 * on the uncovered content closes the menu. With touch interception allowed, the content can also
 * be dragged open from the left edge and dragged closed.
 */
public class SlideHolder extends FrameLayout {

    public interface OnSlideListener {
        void onSlideCompleted(boolean opened);
    }

    /** Time of a full open or close at speed 1. */
    private static final int SLIDE_DURATION_MS = 300;

    /** Width of the left strip where a drag may start opening the menu. */
    private static final int EDGE_DP = 24;

    /**
     * Divides the slide duration, so values above 1 shorten it.
     */
    private float speed = 1.0f;
    private OnSlideListener onSlideListener;
    private boolean allowInterceptTouch = true;

    /** The state the holder is in or is moving to. */
    private boolean opened;
    /** Current shift of the content, from 0 (closed) to the menu width (open). */
    private float offset;
    /**
     * The running slide, or null; while it is set, layout leaves offset alone and no drag can
     * start.
     */
    private ValueAnimator animator;

    /**
     * Distance in pixels a finger must move before a move counts as a drag.
     */
    private final int touchSlop;
    /**
     * The finger position and the offset at ACTION_DOWN; every move is measured from these.
     */
    private float downX;
    private float downY;
    private float downOffset;
    /**
     * True while the finger is moving the content; layout does not snap the offset meanwhile.
     */
    private boolean dragging;

    public SlideHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Multiplies the slide speed; 2 slides twice as fast.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setOnSlideListener(OnSlideListener listener) {
        onSlideListener = listener;
    }

    /**
     * Allows or forbids opening and closing the menu by dragging the content.
     */
    public void setAllowInterceptTouch(boolean allow) {
        allowInterceptTouch = allow;
    }

    public boolean isOpened() {
        return opened;
    }

    public void toggle() {
        if (opened)
            close();
        else
            open();
    }

    public boolean open() {
        // Already open or still opening, since slideTo sets opened before it animates.
        if (opened)
            return false;
        slideTo(true);
        return true;
    }

    /**
     * Returns false when the menu was already closed (or closing).
     */
    public boolean close() {
        if (!opened)
            return false;
        slideTo(false);
        return true;
    }

    private View getMenu() {
        return getChildAt(0);
    }

    private View getContent() {
        return getChildAt(1);
    }

    private int getMenuWidth() {
        return getMenu() != null ? getMenu().getWidth() : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-applies the offset for the current state, for example once the menu's width is known
        // after the first layout or after a size change, unless a slide or a drag owns the offset.
        if (animator == null && !dragging)
            setOffset(opened ? getMenuWidth() : 0);
    }

    private void setOffset(float value) {
        offset = value;
        if (getContent() != null)
            getContent().setTranslationX(value);
        // The menu is hidden while fully covered so it takes no touches.
        if (getMenu() != null)
            getMenu().setVisibility(value > 0 || opened ? VISIBLE : INVISIBLE);
    }

    private void slideTo(final boolean open) {
        // The state flips at once, before the animation, so an open or close called mid-slide
        // reverses it.
        opened = open;
        // The cancelled slide's listener records the cancel and so skips both the final snap and
        // the callback.
        if (animator != null)
            animator.cancel();
        // The menu is shown before sliding so it is already visible as the content moves off it.
        if (getMenu() != null)
            getMenu().setVisibility(VISIBLE);

        float target = open ? getMenuWidth() : 0;
        // At least 1, so an unmeasured menu of width 0 does not divide by zero.
        int menuWidth = Math.max(getMenuWidth(), 1);
        // Scaled by the distance left to travel: with a 200 px menu, offset 50, opening at speed
        // 1, the slide takes 300 × 150 / 200 = 225 ms.
        long duration = (long) (SLIDE_DURATION_MS * Math.abs(target - offset) / menuWidth / speed);

        // Starts from the current offset, so a reversed or interrupted slide continues from where
        // the content is.
        final ValueAnimator slide = ValueAnimator.ofFloat(offset, target);
        slide.setDuration(duration);
        slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        slide.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the field only if no newer slide has already replaced this one.
                if (animator == slide)
                    animator = null;
                if (!cancelled) {
                    // Snaps to the exact end, using the menu width as it is now.
                    setOffset(open ? getMenuWidth() : 0);
                    if (onSlideListener != null)
                        onSlideListener.onSlideCompleted(open);
                }
            }
        });
        animator = slide;
        slide.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downOffset = offset;
                // Each gesture counts as a tap until a move proves otherwise.
                dragging = false;
                // Touches on the uncovered content of an open holder belong to the holder.
                return opened && ev.getX() >= offset;
            case MotionEvent.ACTION_MOVE:
                // No drag starts while a slide runs or while dragging is disallowed.
                if (!allowInterceptTouch || animator != null)
                    return false;
                float dx = ev.getX() - downX;
                // A move is horizontal when it is past the slop and more sideways than vertical:
                // dx 30 and dy 10 with a slop of 16 qualifies.
                boolean horizontal = Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY);
                // The edge strip is 24 dp wide, so at density 2 the press must land before x = 48
                // px.
                boolean fromEdge = downX < EDGE_DP * getResources().getDisplayMetrics().density;
                // When closed, only a rightward drag from the edge opens; when open, any leftward
                // drag closes.
                if (horizontal && ((!opened && dx > 0 && fromEdge) || (opened && dx < 0))) {
                    dragging = true;
                    // Needs a menu child; it is shown so it is visible beneath the moving content.
                    getMenu().setVisibility(VISIBLE);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claims the gesture only when open, so its later events come here and can close
                // the menu.
                return opened;
            case MotionEvent.ACTION_MOVE:
                // A touch claimed at ACTION_DOWN on the uncovered content becomes a drag once it
                // passes the slop, if dragging is allowed.
                if (!dragging && allowInterceptTouch && Math.abs(ev.getX() - downX) > touchSlop)
                    dragging = true;
                // The offset follows the finger from where it was at DOWN, clamped to the range 0
                // to the menu width: downOffset 200 with the finger moved 80 px left gives 120.
                if (dragging)
                    setOffset(Math.max(0, Math.min(getMenuWidth(), downOffset + ev.getX() - downX)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // With a 200 px menu, an offset above 100 opens and anything else closes.
                    dragging = false;
                    // The holder settles on the side the content was dragged past half way.
                    slideTo(offset > getMenuWidth() / 2f);
                } else if (opened) {
                    // A tap without a drag on an open holder closes it.
                    close();
                }
                return true;
            default:
                return true;
        }
    }
}

/*
 * Watches every gesture that passes through the layout without ever taking it, and calls
 * performClick when the gesture ends as a short, still, single-finger press that began over no
 * clickable descendant. onInterceptTouchEvent keeps the down position and the tapCandidate flag
 * across the events of one gesture. At ACTION_DOWN it asks hasClickableChildAt, which walks the
 * child tree, whether the press belongs to a child. Later events can only clear the flag, and
 * ACTION_UP reads it and then resets it.
 */
package pl.taltalia.android.utlis.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports a tap to its click listener even when a child, such as a WebView
 * or a VideoView, takes the touch. Drags, pinches, long presses and taps on children that have
 * their own click listener are not reported. The touch still goes to the child.
 */
public class TapAwareRelativeLayout extends RelativeLayout {

    /**
     * Distance in pixels, scaled for the display, that a finger may drift on either axis before
     * the gesture stops counting as a tap.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean tapCandidate;

    public TapAwareRelativeLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public TapAwareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public TapAwareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Sees every touch of a gesture that a child handles and never takes it over. When no child
     * takes the touch, the layout's own click handling reports the tap.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // A press over any descendant with a click listener starts no candidate, so that
                // tap is left to the child alone.
                tapCandidate = !hasClickableChildAt(this, downX, downY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Each axis is checked on its own: with a slop of 16, a drift of 10 px right and
                // 20 px down ends the candidate because of the vertical 20.
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    tapCandidate = false;
                }
                break;
            // A second finger makes the gesture a pinch or other multi-touch gesture, and a cancel
            // means the gesture was taken away, so neither can end in a tap.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                tapCandidate = false;
                break;
            case MotionEvent.ACTION_UP:
                // The press must also be shorter than the long-press timeout: with a timeout of
                // 500 ms, a press held for 600 ms gives no click.
                if (tapCandidate
                        && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
                    performClick();
                }
                // Cleared after every up, so the next gesture starts only from its own
                // ACTION_DOWN.
                tapCandidate = false;
                break;
            default:
                break;
        }
        // Returning false means the layout never intercepts, so the child keeps receiving the
        // whole gesture.
        return false;
    }

    // x and y are in the group's own coordinates.
    private static boolean hasClickableChildAt(ViewGroup group, float x, float y) {
        // Every visible child whose bounds contain the point is checked, from the last index down,
        // even where another child covers it.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            // Moves the point into the child's coordinates: with x 50, no scroll and child left
            // 30, childX is 20.
            float childX = x + group.getScrollX() - child.getLeft();
            float childY = y + group.getScrollY() - child.getTop();
            // The right and bottom edges are exclusive, so a point exactly at the child's width is
            // outside it.
            if (childX < 0 || childY < 0 || childX >= child.getWidth() || childY >= child.getHeight()) {
                continue;
            }
            // A nested group counts when any of its own descendants under the point has a click
            // listener, found by recursing with the child-local coordinates.
            if (child.hasOnClickListeners()
                    || child instanceof ViewGroup && hasClickableChildAt((ViewGroup) child, childX, childY)) {
                return true;
            }
        }
        return false;
    }
}

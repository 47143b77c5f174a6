/*
 * Wraps a GestureDetector: the owner passes every MotionEvent to handleTouchEvent, and the
 * detector reports single taps and qualifying flings to the listener. A fling counts only along
 * its dominant axis, and only if it moved at least 100 px along that axis at a speed of at least
 * 100 px per second.
 */
package com.atm.photoapps;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns touches into swipes and taps. A fling right to left is 3 (forward), left to right 4
 * (back), upward 1 and downward 2.
 */
public class SwipeDetector {

    public interface OnSwipeListener {
        void onSwipe(int direction);

        void onTap();
    }

    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_MIN_VELOCITY = 100;

    private final GestureDetector gestureDetector;
    private final OnSwipeListener listener;

    public SwipeDetector(Context context, OnSwipeListener listener) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the gesture; if onDown returned false, GestureDetector
                // would not report the tap or fling that follows.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                SwipeDetector.this.listener.onTap();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Without the start event no distance can be measured, so the fling is ignored.
                if (e1 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // The larger displacement decides the axis, and a tie counts as vertical; for
                // example dx = -150 and dy = 40 is horizontal, passes the distance check, and
                // reports 3 if the horizontal speed is high enough.
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_MIN_VELOCITY) {
                        return false;
                    }
                    SwipeDetector.this.listener.onSwipe(dx < 0 ? 3 : 4);
                } else {
                    if (Math.abs(dy) < SWIPE_MIN_DISTANCE || Math.abs(velocityY) < SWIPE_MIN_VELOCITY) {
                        return false;
                    }
                    SwipeDetector.this.listener.onSwipe(dy < 0 ? 1 : 2);
                }
                return true;
            }
        });
    }

    public boolean handleTouchEvent(MotionEvent event) {
        // Returns the detector's own result, true when the event was consumed.
        return this.gestureDetector.onTouchEvent(event);
    }
}

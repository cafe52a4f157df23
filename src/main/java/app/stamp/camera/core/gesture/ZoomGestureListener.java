/*
 * Turns the callbacks of a GestureDetector into calls on one ZoomGestureCallback. Every handler
 * returns false, so the detector's caller never sees a gesture reported as consumed.
 */
package app.stamp.camera.core.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Reports a GestureDetector's gestures to a ZoomGestureCallback: a double tap is a zoom, a
 * sideways fling a swipe, and an up or down fling a zoom the view does not handle, whose scale is
 * the ratio of the end height to the start height (above 1.0 for a downward fling).
 */
public class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {

    public final ZoomGestureCallback callback;

    public ZoomGestureListener(ZoomGestureCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        callback.onZoom(true);
        // Every double tap reports true, because no zoom state is kept here.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The fling is ignored when the detector has no start event.
        if (e1 == null) {
            return false;
        }
        // When both speeds are equal, the fling counts as vertical.
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            callback.onSwipe(true);
        } else if (e1.getY() > 0) {
            // The check on the start height guards the division. A fling from y 200 to y 300 gives
            // a scale of 1.5, and one that starts at y 0 is dropped.
            callback.unhandledZoom(e2.getY() / e1.getY(), e2.getX(), e2.getY());
        }
        return false;
    }

    /**
     * What the gallery does with each gesture.
     */
    public abstract static class ZoomGestureCallback {
        protected abstract void onZoom(boolean zoomed);

        protected abstract void onSwipe(boolean swiped);

        public abstract void unhandledZoom(float scale, float x, float y);
    }
}

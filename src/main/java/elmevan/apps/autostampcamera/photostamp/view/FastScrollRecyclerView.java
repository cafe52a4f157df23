/*
 * Ties a RecyclerView to its FastScroller. Vertical scrolling shows the thumb, every draw paints
 * the thumb over the list, and each touch reaches the scroller first. While the scroller holds a
 * drag, the list's own scrolling gets none of the gesture.
 */
package elmevan.apps.autostampcamera.photostamp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The gallery grid: a RecyclerView with a FastScroller drag thumb at its right edge.
 */
public class FastScrollRecyclerView extends RecyclerView {

    public final FastScroller fastScroller;

    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fastScroller = new FastScroller(this);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // A purely horizontal scroll leaves the thumb as it is.
        if (dy != 0) {
            fastScroller.show();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Drawn after super.draw, so the thumb is painted over the children.
        fastScroller.draw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // The scroller sees every gesture first. When it claims one, which is a down on the
        // visible thumb, the list's interception is skipped and the rest of the gesture comes to
        // onTouchEvent.
        return fastScroller.onTouchEvent(e) || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // While a drag lasts, the scroller handles every event, including the up that ends the
        // drag.
        if (fastScroller.isDragging) {
            return fastScroller.onTouchEvent(e);
        }
        return super.onTouchEvent(e);
    }
}

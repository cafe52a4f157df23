/*
 * Draws a draggable scroll thumb for a FastScrollRecyclerView and maps the thumb's place to list
 * positions. show raises alpha to 255 and posts hideRunnable for 1500 ms later, which fades alpha
 * to 0 over 300 ms through setAlpha. draw paints the thumb at the height thumbTop gives.
 * onTouchEvent starts a drag only on a down over the visible thumb, scrolls the list on each move
 * and restarts the fade on release.
 */
package elmevan.apps.autostampcamera.photostamp.view;

import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import app.stamp.dialog.ScrollerAnimListener;

/**
 * The drag thumb of a FastScrollRecyclerView. It shows at the right edge while the list scrolls,
 * dragging it scrolls the list, and it fades out a moment after the last scroll.
 */
public class FastScroller {

    public final FastScrollRecyclerView recyclerView;
    public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int thumbWidth;
    public final int thumbHeight;
    /**
     * Thumb opacity from 0 to 255. At 0 the thumb is hidden, so draw paints nothing and a touch
     * cannot start a drag.
     */
    public int alpha = 0;
    /**
     * Set when a fade starts; show cancels the running fade only while this is set.
     */
    public boolean isAnimating = false;
    public boolean isDragging = false;
    public ObjectAnimator fadeAnimator;

    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // A fade that falls due during a drag is skipped. The end of the drag calls show,
            // which posts a new one.
            if (isDragging) {
                return;
            }
            isAnimating = true;
            // Animates from the current alpha rather than from 255, and reaches the field through
            // setAlpha by the property name "alpha".
            fadeAnimator = ObjectAnimator.ofInt(FastScroller.this, "alpha", alpha, 0);
            fadeAnimator.setDuration(300);
            fadeAnimator.addListener(new ScrollerAnimListener(FastScroller.this));
            fadeAnimator.start();
        }
    };

    public FastScroller(FastScrollRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        float density = recyclerView.getResources().getDisplayMetrics().density;
        // Sizes are in dp: at density 2 the thumb is 16 by 96 pixels.
        thumbWidth = (int) (8 * density);
        thumbHeight = (int) (48 * density);
        thumbPaint.setColor(0xFF888888);
    }

    // Used by the fade animator.
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        // Redraws the list, because the thumb is painted during the list's draw pass.
        recyclerView.invalidate();
    }

    /**
     * Shows the thumb at once and schedules its fade.
     */
    public void show() {
        if (fadeAnimator != null && isAnimating) {
            fadeAnimator.cancel();
        }
        setAlpha(255);
        // Removing the old callback first keeps a single pending hide, so steady scrolling pushes
        // the fade to 1.5 s after the last call.
        recyclerView.removeCallbacks(hideRunnable);
        recyclerView.postDelayed(hideRunnable, 1500);
    }

    public float thumbTop() {
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        // When the content fits, there is no range to scroll. The thumb stays at the top, and the
        // division below is never by zero.
        if (range <= 0) {
            return 0;
        }
        // The offset's share of the range places the thumb's top within the height left after the
        // thumb. For example, a 1000 px list with a 96 px thumb and an offset at half the range
        // puts the top at 452.
        return (recyclerView.getHeight() - thumbHeight) * recyclerView.computeVerticalScrollOffset() / (float) range;
    }

    public void draw(Canvas canvas) {
        if (alpha == 0) {
            return;
        }
        thumbPaint.setAlpha(alpha);
        float top = thumbTop();
        canvas.drawRect(recyclerView.getWidth() - thumbWidth, top, recyclerView.getWidth(), top + thumbHeight, thumbPaint);
    }

    /**
     * A touch that starts on the visible thumb drags it; the list follows the thumb's place.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float top = thumbTop();
                // The hit area reaches three thumb widths in from the right edge (48 px at density
                // 2), wider than the drawn thumb, but covers only the thumb's vertical span.
                isDragging = alpha > 0 && ev.getX() >= recyclerView.getWidth() - 3 * thumbWidth
                        && ev.getY() >= top && ev.getY() <= top + thumbHeight;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDragging && recyclerView.getAdapter() != null && recyclerView.getHeight() > 0) {
                    // The finger's share of the view height, clamped to 0..1, picks the position.
                    // For example, 101 items and y 250 in a 1000 px view scroll to item 25.
                    float fraction = Math.max(0f, Math.min(1f, ev.getY() / recyclerView.getHeight()));
                    recyclerView.scrollToPosition((int) (fraction * (recyclerView.getAdapter().getItemCount() - 1)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    isDragging = false;
                    show();
                    // The up or cancel that ends a drag is consumed and restarts the fade timer.
                    return true;
                }
                break;
        }
        // Other events are claimed only while a drag lasts.
        return isDragging;
    }
}

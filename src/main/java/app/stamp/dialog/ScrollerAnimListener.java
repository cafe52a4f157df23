/*
 * Clears FastScroller.isAnimating when an animation finishes or is cancelled, so the flag is reset
 * however the animation stops.
 */
package app.stamp.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import elmevan.apps.autostampcamera.photostamp.view.FastScroller;

public class ScrollerAnimListener extends AnimatorListenerAdapter {
    public final FastScroller scroller;

    public ScrollerAnimListener(FastScroller scroller) {
        this.scroller = scroller;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);
        // A cancelled animator also receives onAnimationEnd afterwards, so the flag is cleared
        // either way.
        scroller.isAnimating = false;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        scroller.isAnimating = false;
    }
}

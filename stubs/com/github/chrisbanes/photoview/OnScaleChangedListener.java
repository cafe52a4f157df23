package com.github.chrisbanes.photoview;

/**
 * Stand-in for PhotoView's OnScaleChangedListener (com.github.chrisbanes:PhotoView is not served
 * here): told of each scale change of a PhotoView.
 */
public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}

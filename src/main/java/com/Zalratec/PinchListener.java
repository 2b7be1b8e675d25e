/*
 * Feeds pinch steps into the view's scale field, then turns that scale into a new zoom at the end.
 * The reader is told when the gesture begins and ends.
 */
package com.Zalratec;

import android.view.ScaleGestureDetector;

/**
 * Pinch zoom in the page view: while pinching, onDraw scales the canvas by scale; at the end zoom
 * takes it on, never below minZoom, and relayout folds it into the layout.
 */
public class PinchListener implements ScaleGestureDetector.OnScaleGestureListener {
    private final PDFPageView view;

    public PinchListener(PDFPageView view) {
        this.view = view;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        view.reader.onScaleBegin(view.zoom);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        view.scale *= detector.getScaleFactor();
        view.invalidate();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        float zoom = Math.max(view.minZoom, view.zoom * view.scale);
        // scale becomes the ratio actually applied, and view.zoom still holds the old zoom here.
        // Example: zoom 1, a pinch to scale 0.5 and minZoom 0.8 end with zoom 0.8 and scale 0.8.
        view.scale = zoom / view.zoom;
        view.zoom = zoom;
        view.relayout(false);
        view.invalidate();
        view.reader.onScaleEnd(zoom);
    }
}

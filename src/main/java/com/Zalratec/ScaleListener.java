/*
 * Applies pinch steps straight to widget.zoomScale, keeps the starting zoom in baseZoom and holds
 * fitPageMode set for the whole gesture.
 */
package com.Zalratec;

import android.view.ScaleGestureDetector;

/**
 * Pinch zoom in the scroll view: while pinching, onDraw scales the canvas by zoomScale / baseZoom;
 * at the end the pages are laid out again at zoomScale.
 */
public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
    private final PageWidget widget;

    public ScaleListener(PageWidget widget) {
        this.widget = widget;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        widget.fitPageMode = true;
        // baseZoom is the zoom at the start. Example: start 1, then factors 1.1 and 1.2 give
        // zoomScale 1.32, drawn 1.32 times as large.
        widget.baseZoom = widget.zoomScale;
        widget.reader.onScaleBegin(widget.zoomScale);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        widget.zoomScale *= detector.getScaleFactor();
        widget.invalidate();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // fitPageMode is cleared before refresh runs and before the reader hears the final zoom.
        widget.fitPageMode = false;
        widget.refresh();
        widget.invalidate();
        widget.reader.onScaleEnd(widget.zoomScale);
    }
}

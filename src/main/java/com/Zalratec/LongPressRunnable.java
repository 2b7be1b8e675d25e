/*
 * Adds the scroll offset to the stored touch-down point, which is in view coordinates, converts
 * the result to page coordinates and sets a zero-size selection there.
 */
package com.Zalratec;

/**
 * A long press in the page view: the selection starts at the touch point.
 */
public class LongPressRunnable implements Runnable {
    private final PDFPageView view;

    public LongPressRunnable(PDFPageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        float pageX = view.toPageX(view.downX + view.getScrollX());
        float pageY = view.toPageY(view.downY + view.getScrollY());
        view.setSelectionRect(pageX, pageY, pageX, pageY);
    }
}

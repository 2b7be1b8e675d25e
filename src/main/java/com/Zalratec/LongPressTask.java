/*
 * Adds the scroll offset to the touch-down point to get content coordinates, stops the renders
 * under way, picks the page holding y and makes a zero-size selection at that point on it.
 */
package com.Zalratec;

/**
 * A long press in the scroll view: the page under the finger becomes the one that the selection
 * works on, and the selection starts at the touch point.
 */
public class LongPressTask implements Runnable {
    private final PageWidget widget;

    public LongPressTask(PageWidget widget) {
        this.widget = widget;
    }

    @Override
    public void run() {
        int y = widget.downY + widget.getScrollY();
        widget.cancelRendering();
        widget.currentPage = widget.findPageIndex(y);
        float pageX = widget.toPageX(widget.downX + widget.getScrollX());
        float pageY = widget.toPageY(y);
        widget.selectRegion(pageX, pageY, pageX, pageY);
    }
}

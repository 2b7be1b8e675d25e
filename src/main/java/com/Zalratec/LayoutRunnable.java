/*
 * Unlike the scroll view's AfterLayoutTask, mGotoPosition here is a page number passed to
 * goToPage, and the flag is cleared first so the jump happens once.
 */
package com.Zalratec;

/**
 * Runs on the UI thread once the page view has its pages: lays them out, takes the page-mode
 * background, goes to the saved page, starts rendering the pages near it and redraws.
 */
public class LayoutRunnable implements Runnable {
    private final PDFPageView view;

    public LayoutRunnable(PDFPageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        PDFReader reader = view.reader;
        // Lays out with the view's current size, whether or not onSizeChanged has already done so.
        view.onLayoutReady(view.getViewWidth(), view.getViewHeight());
        view.setColor(reader.bgColor);
        if (reader.mSetGotoPosition) {
            reader.mSetGotoPosition = false;
            view.goToPage(reader.mGotoPosition);
        }
        view.preloadPages();
        view.invalidate();
    }
}

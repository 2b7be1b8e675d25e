/*
 * Consumes the reader's one-shot goto request, clearing mSetGotoPosition so later layouts don't
 * jump back, and turns the stored ratio into a scroll offset; with no request the view starts at
 * -topOverscroll, with the band above page one in sight.
 */
package com.Zalratec;

/**
 * Runs on the UI thread once the scroll view has its pages: goes to the saved place (a scroll ratio
 * in ten-thousandths, as saveState writes it) or to the top with the title band, starts rendering
 * the pages in sight and redraws.
 */
public class AfterLayoutTask implements Runnable {
    private final PageWidget widget;

    public AfterLayoutTask(PageWidget widget) {
        this.widget = widget;
    }

    @Override
    public void run() {
        PDFReader reader = widget.reader;
        int y = -widget.topOverscroll;
        if (reader.mSetGotoPosition) {
            reader.mSetGotoPosition = false;
            int maxScroll = Math.max(0, widget.getContentHeight() - widget.getViewHeight());
            // Example: content 5000 px, view 1000 px and ratio 2500 give 4000 × 0.25 = 1000; the
            // max only lifts results below -topOverscroll.
            y = Math.max(y, (int) (maxScroll * (reader.mGotoPosition / 10000f)));
        }
        widget.scrollTo(0, y);
        widget.updatePageRendering();
        widget.invalidate();
    }
}

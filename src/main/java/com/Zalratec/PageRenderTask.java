/*
 * The extraction runs on the render queue, after any page renders queued before it.
 */
package com.Zalratec;

import com.artifex.mupdf.TextWord;

/**
 * Reads the words of the scroll view's current page on the render queue, then redraws.
 */
public class PageRenderTask extends BaseRenderTask {
    private final PageWidget widget;
    private final PageRenderParams params;

    public PageRenderTask(PageWidget widget, PageRenderParams params) {
        this.widget = widget;
        this.params = params;
    }

    @Override
    protected void doInBackground() {
        TextWord[][] words = params.widget.extractTextWords();
        // A task cancelled during extraction keeps its words off the widget, so stale words don't
        // replace newer ones.
        if (!isCancelled()) {
            widget.textWords = words;
            widget.postInvalidate();
        }
    }
}

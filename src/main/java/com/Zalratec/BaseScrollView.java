/*
 * Android's size callback and the reader's own both end in onLayoutReady, so a subclass lays its
 * pages out in one place, whichever reports the size.
 */
package com.Zalratec;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

/**
 * The main view that shows the document: PageWidget in scroll mode, PDFPageView in page mode.
 * The reader calls some of its members under names of their own, each joined here to the view's.
 */
public abstract class BaseScrollView extends View {

    public BaseScrollView(Context context) {
        super(context);
    }

    public abstract void setViewSize(int width, int height);

    /**
     * Called once the view's size is known, and again when it changes.
     */
    protected abstract void onLayoutReady(int width, int height);

    public abstract void clear();

    /**
     * OpenBookTask calls this on the UI thread, after it has set mPageArray and mPageCount.
     */
    public abstract void setPages(PageItem[] pages);

    public abstract void saveState(Bundle outState);

    /**
     * Whether the view is at the document's start: the scroll view scrolled fully into its title
     * band, the page view scrolled fully to the left.
     */
    public abstract boolean isDocumentTop();

    public abstract void goToPage(int page);

    public abstract void relayoutAndRedraw(boolean changedFontSize);

    public abstract void exitSelectMode();

    public abstract void setBitmap(Bitmap bitmap);

    public abstract int getCurrentPage();

    /**
     * The band above the first page that scrolling may enter; only the scroll view has one.
     */
    public void setTopOverscroll(int height) {
    }

    /**
     * Like setTopOverscroll, it does nothing unless a subclass overrides it.
     */
    public void setBottomOverscroll(int height) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Every size change, the first one from 0×0 included, reaches onLayoutReady; the old size
        // is not passed on.
        onLayoutReady(w, h);
    }

    public void onViewSizeChanged(int width, int height) {
        // Takes the same path as onSizeChanged, so onLayoutReady can run twice for one size.
        onLayoutReady(width, height);
    }

    public void gotoPage(int page) {
        goToPage(page);
    }

    public void setSelectBitmap(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public void setTitleHeight(int height) {
        // The title height becomes the top band that AfterLayoutTask scrolls into when there is no
        // saved place.
        setTopOverscroll(height);
    }

    public void setBottomHeight(int height) {
        setBottomOverscroll(height);
    }

    public void fillInfo(Bundle outState) {
        saveState(outState);
    }

    /**
     * The reader has taken the mode on; each page drawn is rendered again in it.
     */
    public void setNightMode(boolean nightMode) {
        // Only a redraw: PageItem.drawPage compares each page's mode with reader.isNightMode and
        // queues a new render, so nothing is released here.
        invalidate();
    }

    /**
     * The background around the pages.
     */
    public void setColor(int color) {
        // LayoutRunnable calls this with reader.bgColor for page mode.
        setBackgroundColor(color);
    }
}

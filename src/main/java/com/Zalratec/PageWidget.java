/*
 * Shows a document's pages as one vertical column that scrolls and zooms, with text selection and
 * search-hit highlighting on top. applyZoom stacks the pages top to bottom with a scaled gap
 * between them. computeScroll and updatePageRendering use findPageIndex to find the visible pages,
 * start load tasks for them and a prefetch margin, and release pages outside that margin. onDraw
 * paints each page inside the clip, then the search hits and the selection. onTouchEvent either
 * drags the view, clamped by scrollByLimited and tracked in a top overscroll area by
 * beginOverscroll, applyOverscroll and releaseOverscroll, or, while selecting, moves a selection
 * handle through selectRegion. Page-to-view conversions use the scale and position of the page at
 * currentPage, and almost every entry point does nothing until reader.openBookComplete is set.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Scroller;

import com.artifex.mupdf.TextWord;
import com.artifex.mupdf.fitz.StructuredText;

import java.util.ArrayList;
import java.util.List;

public class PageWidget extends BaseScrollView {

    private static String TAG = "ZLAndroidWidget";

    // Selection of text
    private static String copySelectKey = "COPYSELECT";
    /**
     * Word rectangles grouped by text line, as built by extractTextWords. onDraw draws a selection
     * only when this and selectionRect are both non-null, and cancelRendering clears it.
     */
    TextWord textWords[][];
    // /////////////View info//////////////////////

    private int viewHeight = 0;
    private int viewWidth = 0;

    boolean fitPageMode = false;
    /**
     * Subtracted from a dragged handle's touch y in ACTION_MOVE, so the selection point is taken
     * 50 pixels above the touch point.
     */
    float selectionOffset = 50;

    float zoom = 1.0f;
    /**
     * Layout zoom handed to applyZoom. In fitPageMode onDraw also scales the canvas by zoomScale /
     * baseZoom, and scrollByLimited uses it for the horizontal scroll limit.
     */
    float zoomScale = 1;
    float baseZoom = 1.0f;

    /**
     * Base gap in pixels between pages. applyZoom multiplies it by the zoom into scaledGap, puts
     * half the scaled gap above the first page, and findPageIndex counts half a gap on each side
     * of a page as part of that page.
     */
    private int pageGap = 10; // 10px
    private int scaledGap = pageGap;
    private int scaledPageGap = pageGap;


    /**
     * Reused by onDraw on every page pass instead of allocating a Rect per page.
     */
    private Rect clipBounds = new Rect();

    // /////////////Selection//////////////////////

    // Cut&Paste
    private SelectMode mode = SelectMode.Viewing;

    boolean snapEnabled = true;

    private SelectionOverlay selectionOverlay = null;
    private Rect viewRect = null;//Rect of PageWidget

    private String selectedText = null;
    private int touchSlop;
    private VelocityTracker velocityTracker;
    private int maxFlingVelocity;
    private int minFlingVelocity;

    /**
     * View-relative position of the last ACTION_DOWN, used for the touch-slop tests and passed to
     * reader.onSingleTap.
     */
    int downX;
    int downY;
    private int lastTouchX;
    private int lastTouchY;

    private SelectionHandle startHandle = null;
    private SelectionHandle endHandle = null;
    private SelectionHandle activeHandle = null;

    private PointF selectionStart = null;
    private PointF selectionEnd = null;
    public Bitmap handleImage = null;

    private RectF selectionRect = null;

    // /////////////Pages//////////////////////
    private PageItem[] mPageArray;

    /**
     * Page used by selection, text extraction and the toPage/toView conversions. It is separate
     * from pageNumber, which setCurrentPage clamps and goToPage scrolls to.
     */
    int currentPage = -1;

    int pageNumber = -1;

    Scroller scroller;
    /**
     * Height of the area above the document that the view can scroll into, since the lowest scroll
     * y is -topOverscroll.
     */
    int topOverscroll = 0;
    private int bottomOverscroll = 0;
    /**
     * Current pull offset, kept within [-topOverscroll, 0] by applyOverscroll and clampOverscroll.
     */
    float overscrollOffset = 0;
    int dragDistance = 0;
    float dragStartOffset = 0;

    /**
     * Scroll y seen on the previous computeScroll step. The difference from it is the dy passed to
     * applyOverscroll during a fling.
     */
    float scrollAnchor = 0;

    private BaseRenderTask renderTask;
    /**
     * Number of pages before the first visible page and after the last one that are still loaded.
     */
    private int prefetchRange = 2;

    /**
     * Makes reader.notifyCanDisplay fire only on the first draw after the book is open.
     */
    boolean displayNotified = false;
    private boolean isDragging = false;
    private int activePointerId = -1;
    boolean overscrollActive = false;

    /**
     * Posted 100 ms after ACTION_DOWN when not selecting. It is removed once a drag starts, on
     * cancel, and when a second pointer goes down.
     */
    private Runnable pendingLongPress = new LongPressTask(this);
    private boolean isMultiTouch = false;
    /**
     * Set on ACTION_DOWN only if no fling was running, so a touch that stops a fling is not
     * reported as a tap. It is cleared once the finger moves touchSlop away.
     */
    private boolean tapCandidate = false;
    /**
     * Index of the current hit counted across all pages' hit lists joined in page order. hitCount
     * is the total, and hitPage is the page that holds the hit.
     */
    int hitIndex = 0;
    int hitCount = 0;
    private int hitPage = 0;
    private RectF hitRect = new RectF();
    /**
     * One list of hit RectFs per page in unscaled page coordinates, or null for a page with no
     * list. Null as a whole when there is no search.
     */
    List[] searchHits = null;
    AsyncTask searchTask = null;
    PDFReader reader;
    DocumentCodec mCodec;

    /**
     * The detectors are built before init and receive every touch event ahead of this widget's own
     * handling in onTouchEvent.
     */
    public PageWidget(PDFReader reader, DocumentCodec codec) {
        super(reader.myActivity);
        this.reader = reader;
        this.mCodec = codec;
        scaleListener = new ScaleListener(this);
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        gestureListener = new GestureListener(this);
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        init();
    }

    // Extract characters and rectangles
    protected TextWord[][] extractTextWords() {
        // Builds an array of text lines for the page at currentPage, each line an array of
        // TextWords. Every non-space character becomes its own TextWord, and lines with no such
        // characters are dropped. If the page handle has no page, stext is null, getBlocks throws,
        // and the catch returns null.
        TextWord[][] result = null;
        try {
            // The codec is opened and locked before the page is read, then unlocked and closed in
            // reverse order in the finally, so it is released even when extraction throws.
            mCodec.beginAccess();
            mCodec.lock();
            PageHandle p = mPageArray[currentPage].getHandle();
            StructuredText stext = (p.page != null)
                    ? p.page.toStructuredText()
                    : null;
            ArrayList<TextWord[]> lines = new ArrayList<TextWord[]>();
            TextWord word;
            StructuredText.TextBlock[] blocks = stext.getBlocks();

            for (StructuredText.TextBlock b : blocks) {
                for (StructuredText.TextLine l : b.lines) {
                    ArrayList<TextWord> words = new ArrayList<TextWord>();
                    word = new TextWord();
                    for (StructuredText.TextChar c : l.chars) {
                        // every non-space character becomes its own word
                        if (c.c != 0x20) {
                            word.add(c);
                            words.add(word);
                            word = new TextWord();
                        }
                    }
                    if (word.text.length() > 0)
                        words.add(word);
                    if (words.size() > 0)
                        lines.add(words.toArray(new TextWord[words.size()]));
                }
            }
            result = lines.toArray(new TextWord[lines.size()][]);
        } catch (Throwable e) {
            // leave the result null on failure
        } finally {
            mCodec.unlock();
            mCodec.endAccess();
        }
        return result;
    }

    /**
     * Rectangle selection
     *
     * @param x0 - left
     * @param y0 - top
     * @param x1 - right
     * @param y1 - bottom
     */
    public void selectRegion(float x0, float y0, float x1, float y1) {
        // Orders the two points by y only, so the lower-y point becomes left and top. For example
        // (100, 200, 50, 80) gives RectF(50, 80, 100, 200), while (100, 80, 50, 200) is kept with
        // left greater than right.
        if (y0 <= y1) {
            selectionRect = new RectF(x0, y0, x1, y1);
        } else {
            selectionRect = new RectF(x1, y1, x0, y0);
        }
        // A new render task starts only when none is active. cancelRendering nulls the field so
        // that a later call can start another.
        if (renderTask == null) {
            PageRenderParams params = new PageRenderParams(this, mCodec);
            renderTask = new PageRenderTask(this, params);
            renderTask.execute();
        }
        // postInvalidate rather than invalidate, so this works from a thread other than the UI
        // thread.
        postInvalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void init() {
        if (selectionOverlay == null) {
            selectionOverlay = new SelectionOverlay();
        }
        startHandle = new SelectionHandle();
        endHandle = new SelectionHandle();
        viewRect = new Rect();
        scroller = new Scroller(getContext());
        // Without a context the slop and fling limits fall back to fixed pixel values instead of
        // density-scaled ones.
        if (getContext() != null) {
            final ViewConfiguration configuration = ViewConfiguration.get(getContext());
            touchSlop = configuration.getScaledTouchSlop();
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        } else {
            touchSlop = 10;
            minFlingVelocity = 0;
            maxFlingVelocity = 20;
        }
    }

    /**
     * Despite its name, this does not animate. It stops any running fling, so the next
     * computeScroll cannot move the view back to the scroller's position, then jumps at once with
     * scrollBy.
     */
    public final void smoothScrollBy(int dx, int dy) {
        if (scroller.isFinished() == false) {
            scroller.abortAnimation();
        }
        scrollBy(dx, dy);
    }

    // /////////////View size controls//////////////////////
    @Override
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;

        // The overlay gets the same size so it can lay out selection and hit drawing.
        if (selectionOverlay != null)
            selectionOverlay.setViewSize(viewWidth, viewHeight);
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    @Override
    public void setTopOverscroll(int height) {

        this.topOverscroll = height;
    }

    @Override
    public void setBottomOverscroll(int height) {
        bottomOverscroll = height;
    }


    // /////////////View and Rendering

    @Override
    protected void onLayoutReady(int w, int h) {

        // The size is stored even before the book opens. Relayout and redraw wait until it has
        // opened.
        setViewSize(w, h);
        if (reader.openBookComplete) {
            refresh();
            invalidate();
        }
    }

    /**
     * Returns the page whose band [top - gap/2, bottom + gap/2) contains scrollY. Example with a
     * gap of 10, page 0 from 5 to 505 and page 1 from 515: 508 gives 0 and 512 gives 1. It returns
     * -2 if a page slot is null, -1 if the book is not open, the last page past the last band, and
     * 0 otherwise, as for a negative scrollY in the top overscroll.
     */
    final int findPageIndex(int scrollY) {


        int prevy = 0;
        if (reader.openBookComplete) {
            for (int i = 0; i < reader.getPageCnt(); i++) {
                PageItem page = getPage(i);
                if (page == null) {
                    return -2;
                } else if (scrollY >= page.getTop() - scaledGap / 2 && scrollY < page.getBottom() + scaledGap / 2) {
                    return i;
                }
                prevy = page.getBottom() + scaledGap / 2;
            }
            if (scrollY > prevy)
                return reader.getPageCnt() - 1;
        } else {
            return -1;
        }
        return 0;
    }

    /**
     * Bottom of the last page plus the bottom overscroll, or -1 when there is no last page.
     */
    public int getContentHeight() {
        PageItem page = getPage(reader.getPageCnt() - 1);

        if (page == null) {
            return -1;
        }
        return page.getBottom() + bottomOverscroll;
    }

    @Override
    public void computeScroll() {

        // Each frame of a fling scrolls to the scroller's position. If the scroller passes above
        // -topOverscroll, or the view bottom goes past the last page's bottom, the fling is
        // aborted and the position clamped.
        if (reader.openBookComplete) {
            if (scroller.computeScrollOffset()) {
                int topLimit = topOverscroll;

                float scrollY, dy;
                if (scroller.getCurrY() < -topLimit || scroller.getCurrY() + getViewHeight() > mPageArray[reader.getPageCnt() - 1].getBottom()) {
                    scroller.abortAnimation();
                    // When the content is shorter than the view and the scroller is below 0, the
                    // top limit drops to 0. Example: content 800, view 1000, currY 50 gives
                    // max(min(50, -200), 0) = 0, not the -100 a top overscroll of 100 would allow.
                    topLimit = getViewHeight() > getContentHeight() && scroller.getCurrY() > 0 ? 0 : topLimit;
                    scrollY = Math.max(Math.min(scroller.getCurrY(), getContentHeight() - getViewHeight()), -topLimit);
                    scrollTo(scroller.getCurrX(), (int) scrollY);
                    dy = scrollY - scrollAnchor;
                } else {
                    scrollY = scroller.getCurrY();
                    dy = scrollY - scrollAnchor;
                    scrollTo(scroller.getCurrX(), scroller.getCurrY());
                }

                invalidate();

                // dy is the distance moved since the last frame, measured from scrollAnchor. The
                // anchor is updated only after the overscroll and the reader have been told.
                applyOverscroll(scroller.getCurrX(), dy);
                reader.onScroll(getScrollRatio());
                scrollAnchor = scrollY;
            } else {
                // Scroll end
                reader.onScrollEnd(getScrollRatio());
            }

            // Update page index and trigger render task if needed
            if (!fitPageMode) {
                // Samples the document at a point that moves down the view with the scroll ratio:
                // the top edge at the start of the document, the middle at ratio 0.5, the bottom
                // edge at the end.
                setCurrentPage(findPageIndex((int) (getScrollY() + getViewHeight() * getScrollRatio())));

                updatePageRendering();
            }

            // Runs on every computeScroll, but acts only once no drag or fling is in progress.
            releaseOverscroll();
        }
    }

    void updatePageRendering() {

        // endY is clamped to the content height, so the last visible page is found even when the
        // view reaches past the document's end.
        int startY = getScrollY();
        int endY = Math.min(getViewHeight() + startY, getContentHeight());
        int firstPage = findPageIndex(startY);
        int lastPage = findPageIndex(endY);

        // Nothing is loaded or released while a fling moves faster than 500, so pages that fly
        // past are not loaded. A later computeScroll tries again once it slows.
        if (!scroller.isFinished() && scroller.getCurrVelocity() > 500) {
            return;
        }

        for (int i = 0; i < reader.getPageCnt(); i++) {
            PageItem page = mPageArray[i];
            if (page == null)
                continue;

            // Example: visible pages 4 to 5 with prefetchRange 2 load pages 2 to 7 and release
            // every other page that has state. Release is skipped in fitPageMode.
            if (i >= firstPage - prefetchRange && i <= lastPage + prefetchRange) {
                // Only pages in state NONE get a load task, so a page that is loading or loaded is
                // not started again.
                if (page.getState() == RenderState.NONE) {
                    page.setNightMode(reader.isNightMode);
                    page.getLoadTask().execute();
                }
            } else {
                if (!fitPageMode && page.getState() != RenderState.NONE) {
                    // release page
                    page.release();
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until the book is open, and the display notice is sent once, on the
        // first open draw.
        if (reader.openBookComplete) {
            if (!displayNotified) {
                displayNotified = true;

                reader.notifyCanDisplay();
            }

            // Draw Pages
            float zoom = 1;
            // Only fitPageMode scales the whole canvas. Otherwise pages are drawn at the size
            // applyZoom gave them.
            if (fitPageMode) {
                zoom = zoomScale / baseZoom;
                canvas.scale(zoom, zoom);
            }
            for (int i = 0; i < reader.getPageCnt(); i++) {
                PageItem page = mPageArray[i];
                int canvasSaveCount;
                Rect clip;

                // The clip is read again on each pass because restoreToCount at the end undoes the
                // page clip from the previous page.
                canvas.getClipBounds(clipBounds);
                if (page == null || !page.getBounds().intersect(clipBounds)) {
                    continue;
                }
                // The save count is kept so the page and overlays below can clip freely, then be
                // undone by restoreToCount.
                canvasSaveCount = canvas.save();
                canvas.clipRect(clipBounds);
                canvas.clipRect(page.getBounds(), Region.Op.INTERSECT);

                // Outside fitPageMode the page gets the visible part of itself as clip, the clip
                // after intersecting with its bounds. In fitPageMode it gets null.
                if (!fitPageMode) {
                    // keep full tiling on screen
                    canvas.getClipBounds(clipBounds);
                    clip = clipBounds;
                } else {
                    clip = null;
                }

                page.draw(canvas, clip, null);

                if (searchHits != null && searchHits[i] != null) {
                    if (page.isLoaded()) {
                        // Hit rectangles are in page units, so the overlay maps them with the page
                        // scale and the page's top-left in content space.
                        float scale = page.getScale();

                        // Translate and scale matching to canvas coordinates
                        selectionOverlay.setTransform(scale, page.getLeft(), page.getTop());
                        // hit index in page if current hit is in this page
                        int selHit = -1;
                        // selHit turns the global hitIndex into an index within this page's list.
                        // Example: hit lists of sizes [3, null, 2], hitIndex 4 on page 2 give
                        // range (3, 5) and selHit 1. -1 highlights nothing.
                        if (hitPage == i) {
                            Pair r = getHitRange(i);

                            if (r != null) {
                                if (hitIndex >= (Integer) r.first && hitIndex < (Integer) r.second) {
                                    selHit = hitIndex - (Integer) r.first;
                                }
                            }
                        }

                        // Draw rectangles in this page
                        selectionOverlay.drawSearchHits(canvas, searchHits[i], selHit);
                    }
                }

                canvas.restoreToCount(canvasSaveCount);
            }

            // A selection is drawn only on the page at currentPage, using its scale and position.
            if (selectionRect != null && textWords != null) {
                PageItem page = getPage(currentPage);

                if (page != null) {
                    float scale = page.getScale();
                    // Selection regions use the page scale and position, as the handles do

                    selectionOverlay.setTransform(scale, page.getLeft(), page.getTop());

                    // selectedText is reset on every draw and filled again only when drawSelection
                    // reports a selection, so ACTION_UP sees the text from the last frame drawn.
                    selectedText = "";
                    if (selectionOverlay.drawSelection(canvas, textWords, selectionRect)) {
                        setMode(SelectMode.Selecting);

                        PointF sel0 = selectionOverlay.getStartPoint();
                        PointF sel1 = selectionOverlay.getEndPoint();

                        // selectionStart takes the overlay's top-left, not its start point.
                        // showSelectionMenu builds the menu rectangle from it and from the end
                        // point.
                        selectionStart = selectionOverlay.getTopLeft();
                        selectionEnd = selectionOverlay.getEndPoint();

                        selectedText = selectionOverlay.getSelectedText();

                        // While one handle is dragged, the fixed handle's isBefore test on the new
                        // start point decides whether the handles trade places. If it passes, the
                        // end handle gets sel0 and the start handle gets sel1. Page and view
                        // positions are always set together so hitTest and drawing agree.
                        if (activeHandle != null) {
                            if (activeHandle.equals(startHandle)) {
                                if (endHandle.isBefore(sel0.x, sel0.y)) {
                                    endHandle.setPagePosition(sel0.x, sel0.y);
                                    endHandle.setViewPosition(toViewX(sel0.x), toViewY(sel0.y));
                                    startHandle.setPagePosition(sel1.x, sel1.y);
                                    startHandle.setViewPosition(toViewX(sel1.x), toViewY(sel1.y));
                                } else {
                                    startHandle.setPagePosition(sel0.x, sel0.y);
                                    startHandle.setViewPosition(toViewX(sel0.x), toViewY(sel0.y));
                                    endHandle.setPagePosition(sel1.x, sel1.y);
                                    endHandle.setViewPosition(toViewX(sel1.x), toViewY(sel1.y));
                                }
                            } else { // activeHandle == endHandle
                                if (startHandle.isBefore(sel0.x, sel0.y)) {
                                    startHandle.setPagePosition(sel0.x, sel0.y);
                                    startHandle.setViewPosition(toViewX(sel0.x), toViewY(sel0.y));
                                    endHandle.setPagePosition(sel1.x, sel1.y);
                                    endHandle.setViewPosition(toViewX(sel1.x), toViewY(sel1.y));
                                } else {
                                    endHandle.setPagePosition(sel0.x, sel0.y);
                                    endHandle.setViewPosition(toViewX(sel0.x), toViewY(sel0.y));
                                    startHandle.setPagePosition(sel1.x, sel1.y);
                                    startHandle.setViewPosition(toViewX(sel1.x), toViewY(sel1.y));
                                }
                            }
                        } else {
                            // With no handle being dragged, as for a new selection, the start
                            // handle is placed at sel0 and the end handle at sel1.
                            startHandle.setPagePosition(sel0.x, sel0.y);
                            startHandle.setViewPosition(toViewX(sel0.x), toViewY(sel0.y));
                            endHandle.setPagePosition(sel1.x, sel1.y);
                            endHandle.setViewPosition(toViewX(sel1.x), toViewY(sel1.y));
                        }
                        // Draw drag handles at the end points
                        drawSelectionHandles(canvas);
                    }
                }
            }

            // Called after the pages and overlays, so whatever BaseScrollView.onDraw paints lands
            // on top of them.
            super.onDraw(canvas);
        }
    }

    @Override
    public void clear() {
        // Every page is released before the array is dropped. The loop goes by the reader's page
        // count, not the array length.
        if (mPageArray != null) {
            for (int i = 0; i < reader.getPageCnt(); i++) {
                mPageArray[i].release();
            }
        }
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        mPageArray = null;
        // The fling is both aborted and force-finished, so isFinished is true afterwards.
        scroller.abortAnimation();
        scroller.forceFinished(true);
    }

    @Override
    public void setPages(PageItem[] pages) {
        // A new page set always starts at zoom 1 outside fitPageMode.
        fitPageMode = false;
        zoomScale = 1;
        try {
            this.mPageArray = pages;
            for (int i = 0; i < reader.getPageCnt(); i++) {
                // Each page gets the view size and half the base gap before applyZoom lays it out.
                this.mPageArray[i].setViewSize(getViewWidth(), getViewHeight(), pageGap / 2);
            }
            applyZoom(zoomScale);
            // 返回文档比例
            reader.notifyScrollThumbRatio((float) getViewHeight() / (float) getContentHeight());
        } catch (NullPointerException e) {
            // On a null page or array the stack trace is printed and AfterLayoutTask is not
            // posted.
            e.printStackTrace();
            return;
        }

        // Queued on the UI thread, so it runs after this call returns, not inside it.
        reader.myActivity.runOnUiThread(new AfterLayoutTask(this));
    }

    // 多页面的scale
    public void applyZoom(float newZoom) {
        // Adjust scaledGap
        scaledPageGap = (int) (pageGap * newZoom);
        scaledGap = (int) (pageGap * newZoom);
        int x = 0, y = 0;
        x += scaledPageGap / 2;
        y += scaledGap / 2;

        for (int i = 0; i < reader.getPageCnt(); i++) {
            PageItem page = mPageArray[i];
            page.layout(2, getViewWidth(), getViewHeight(), pageGap / 2, newZoom);
            page.setPosition(new Point(x, y));
            y += page.getHeight() + scaledGap;
        }
    }

    public void refresh() {
        // Keeps the same relative spot of the page at the top of the view across a relayout.
        // Example: top 1000, height 500, scrollY 1250 gives ry 0.5. After the page is relaid out
        // at top 2000 with height 1000, y is 2500, before clamping to the content end and to
        // -topOverscroll.
        reader.cancelRenderQueue();
        int index = findPageIndex(getScrollY());

        if (index >= 0 && index < reader.getPageCnt()) {
            PageItem index_page = mPageArray[index];

            // Get current view ratios
            float ry = (float) (getScrollY() - index_page.getTop()) / (float) index_page.getHeight();
            float rx = (float) (getScrollX()) / (float) index_page.getWidth();

            // index_page is the same object applyZoom lays out again, so the reads after this line
            // see its new top, width and height.
            applyZoom(zoomScale);

            reader.notifyScrollThumbRatio((float) getViewHeight() / (float) getContentHeight());

            // Apply ratios to zoomed page
            int x = (int) (rx * index_page.getWidth());
            int y = Math.min((int) (index_page.getTop() + ry * index_page.getHeight()), getContentHeight() - getViewHeight());

            y = Math.max(y, -topOverscroll);
            scrollTo(x, y);
        }

    }

    private void ensureVelocityTracker() {
        // Obtained lazily on each touch event. ACTION_UP and clear recycle it and null the field.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    public boolean fling(int velocityX, int velocityY) {
        // Only vertical speeds of at least 550 start a fling. x is bounded to [0, zoomed width
        // minus view width] and y is unbounded, leaving computeScroll to clamp y.
        if (!fitPageMode && Math.abs(velocityY) >= 550) {
            int overscrollY = Math.max((int) (getViewWidth() * zoomScale) - viewWidth, 0);
            scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, overscrollY, Integer.MIN_VALUE, Integer.MAX_VALUE);
            // Anchoring at the start y makes the first computeScroll dy measure from where the
            // fling began.
            scrollAnchor = scroller.getStartY();
            invalidate();
        }
        return false;
    }

    final float getScrollRatio() {
        // A ratio of scroll y to the largest scroll y. Example: content 3000, view 1000 and
        // scrollY 500 give 0.25. It is 0 when the content fits the view, and negative inside the
        // top overscroll.
        int maxScroll = Math.max(0, getContentHeight() - getViewHeight());
        return maxScroll == 0 ? 0 : (float) getScrollY() / (float) maxScroll;
    }


    /**
     * Clamps the move so x stays in [0, zoomed width - view width] and y in [-topOverscroll,
     * content - view height], then moves and reports the clamped move to the overscroll. Example:
     * maxY 2000, y 1990, dy 30 becomes dy 10. It always returns false.
     */
    public boolean scrollByLimited(float dx, float dy, boolean fling) {
        // The reader is told the ratio from before this move.
        reader.onScroll(getScrollRatio());
        int minX, maxX;
        int minY, maxY;
        int x = getScrollX();
        int y = getScrollY();

        minX = 0;

        minY = -topOverscroll;

        maxX = Math.max((int) (viewWidth * zoomScale) - viewWidth, 0);

        // The vertical limit is the content height, already laid out at zoomScale, less the view
        // height, and it never goes below 0.
        maxY = Math.max(getContentHeight() - getViewHeight(), 0);

        if (x + dx < minX) {

            dx = minX - x;
        }
        if (x + dx > maxX) {

            dx = maxX - x;
        }
        if (y + dy > maxY) {

            dy = maxY - y;
        }
        if (y + dy < minY) {

            dy = minY - y;
        }
        if (fling) {

            smoothScrollBy((int) dx, (int) dy);
        } else {


            scrollBy((int) dx, (int) dy);
        }
        applyOverscroll((int) dx, (int) dy);
        return false;
    }

    void beginOverscroll() {
        // Records where the pull starts. applyOverscroll then adds each later dy to dragDistance.
        dragDistance = 0;
        dragStartOffset = overscrollOffset;
        overscrollActive = true;
    }

    void applyOverscroll(float dx, float dy) {
        if (overscrollActive) {
            // Compound assignment truncates the float dy to int. The offset is the start plus the
            // total distance, clamped to [-topOverscroll, 0]. Example: topOverscroll 200, start 0
            // and a total of -50 give -50, while a total of +30 gives 0.
            dragDistance += dy;
            dy = Math.min(Math.max(dragStartOffset + dragDistance, -topOverscroll), 0);
            Bundle touchInfo = new Bundle();
            touchInfo.putFloat("touch_x", dx);
            touchInfo.putFloat("touch_y", dy);
            touchInfo.putFloat("touch_ratio", getScrollRatio());
            reader.onScrollInfo(touchInfo);
            overscrollOffset = dy;
        }
    }

    void clampOverscroll() {
        // Pins overscrollOffset back into [-topOverscroll, 0] once a pull ends.
        if (overscrollOffset >= 0)
            overscrollOffset = 0;
        if (overscrollOffset <= -topOverscroll)
            overscrollOffset = -topOverscroll;
    }

    void releaseOverscroll() {
        if (overscrollActive) {
            float pullUpDownThresh;
            boolean scrollFinished = scroller.isFinished();
            // Integer division, so a topOverscroll of 201 gives a threshold of 100.
            pullUpDownThresh = topOverscroll / 2;
            // Settles the pull only when the finger is up and no fling runs, so computeScroll can
            // call this every frame without cutting a fling short.
            if (!isDragging && scrollFinished) {
                float left;
                int y = getScrollY();
                // Past the threshold, left follows the drag capped at topOverscroll. Example:
                // threshold 100 with start 0 and a distance of 150 gives 150. Below it, left is
                // the start minus the clamped distance, so a distance of 40 gives -40.
                if (Math.abs(dragDistance) > pullUpDownThresh) {
                    if (dragDistance > 0) {
                        // pull down
                        left = Math.abs((dragStartOffset + Math.min(dragDistance, topOverscroll)));
                    } else if (dragDistance < 0) {
                        // pull up
                        left = dragStartOffset + Math.max(dragDistance, -topOverscroll);
                    } else {
                        left = 0;
                    }
                } else {
                    left = dragStartOffset - Math.max(Math.min(dragDistance, topOverscroll), -topOverscroll);

                }
                // Strictly inside the top overscroll area, left is applied as a real, limited
                // scroll. Elsewhere it only updates the overscroll offset.
                if (y < 0 && y > -topOverscroll) {
                    scrollByLimited(0, left, false);
                } else {
                    applyOverscroll(0, left);
                }

                overscrollActive = false;
                clampOverscroll();
            }
        }
    }

    private ScaleGestureDetector.OnScaleGestureListener scaleListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    private GestureDetector gestureDetector;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (reader.openBookComplete) {
            // The scale and gesture detectors and the base class see each event before the switch
            // below.
            scaleDetector.onTouchEvent(ev);
            gestureDetector.onTouchEvent(ev);
            super.onTouchEvent(ev);
            int pointerIndex;
            int x, y, xDiff, yDiff, lastDiffX, lastDiffY;

            int action = ev.getAction();
            ensureVelocityTracker();
            velocityTracker.addMovement(ev);
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) ev.getX();
                    downY = (int) ev.getY();
                    activePointerId = ev.getPointerId(0);
                    isMultiTouch = false;

                    // While selecting, a touch either grabs the start or end handle, testing in
                    // content coordinates by adding the scroll, or grabs neither.
                    if (isSelecting()) {
                        hideSelectMenu();

                        // Check for handles
                        if (startHandle.hitTest(downX + getScrollX(), downY + getScrollY())) {
                            // Near start handle
                            activeHandle = startHandle;
                        } else if (endHandle.hitTest(downX + getScrollX(), downY + getScrollY())) {
                            // Near end handle
                            activeHandle = endHandle;
                        } else {
                            activeHandle = null;
                        }
                    } else {
                        tapCandidate = scroller.isFinished();
                        // Not selecting, a press may become a tap, or a long press after 100 ms.
                        postDelayed(pendingLongPress, 100);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    pointerIndex = ev.findPointerIndex(activePointerId);
                    // Moves are ignored once a second pointer has gone down, or when the active
                    // pointer is missing from the event.
                    if (pointerIndex == -1 || isMultiTouch)
                        break;

                    y = (int) ev.getY(pointerIndex);
                    x = (int) ev.getX(pointerIndex);

                    if (isSelecting() && activeHandle != null) {
                        // The touch is turned into content coordinates, lifted by selectionOffset,
                        // then into page coordinates. The other handle's stored page position
                        // stays fixed.
                        x += getScrollX();
                        y += getScrollY();
                        y -= selectionOffset;

                        if (activeHandle.equals(startHandle)) {
                            selectRegion(toPageX(x), toPageY(y), endHandle.getPageX(), endHandle.getPageY());
                        } else {
                            selectRegion(startHandle.getPageX(), startHandle.getPageY(), toPageX(x), toPageY(y));
                        }
                        break;
                    } else {
                        // Tap detection uses the primary pointer, while the drag uses the active
                        // pointer.
                        if (Math.abs(ev.getX() - downX) >= touchSlop || Math.abs(ev.getY() - downY) >= touchSlop) {
                            tapCandidate = false;
                        }
                        yDiff = downY - y;
                        xDiff = downX - x;
                        if (!isDragging) {
                            // A drag starts only past touchSlop. At that point the parent may no
                            // longer intercept, the long press is cancelled, and the last-touch
                            // point is reset, so the first scroll delta is 0.
                            if (Math.abs(yDiff) > touchSlop || Math.abs(xDiff) > touchSlop) {
                                ViewParent parent = getParent();
                                if (parent != null) {
                                    parent.requestDisallowInterceptTouchEvent(true);
                                }
                                removeCallbacks(pendingLongPress);
                                isDragging = true;
                                beginOverscroll();
                                lastTouchY = y;
                                lastTouchX = x;
                            }
                        }
                        // A finger moving up gives a positive delta and scrolls the content down
                        // the page.
                        lastDiffY = lastTouchY - y;
                        lastDiffX = lastTouchX - x;
                        lastTouchY = y;
                        lastTouchX = x;
                        if (isDragging) {
                            reader.onScrollBegin(getScrollRatio());
                            scrollByLimited(lastDiffX, lastDiffY, false);
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:

                    if (isSelecting()) {
                        // Lifting after a selection shows the menu if any text is selected, and
                        // otherwise leaves select mode.
                        if (selectedText.length() > 0) {
                            showSelectionMenu(selectedText);
                        } else {
                            exitSelectMode();
                        }
                        if (isDragging) {
                            isDragging = false;
                        }
                        postInvalidate();


                    } else if (isDragging) {
                        // The velocity unit is 2000, so values are in pixels per two seconds,
                        // capped at maxFlingVelocity.
                        velocityTracker.computeCurrentVelocity(2000, maxFlingVelocity);
                        int initialVelocityY, initialVelocityX;
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {

                            initialVelocityY = (int) velocityTracker.getYVelocity(activePointerId);
                        } else {
                            initialVelocityY = (int) velocityTracker.getYVelocity();
                        }
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                            initialVelocityX = (int) velocityTracker.getXVelocity(activePointerId);
                        } else {
                            initialVelocityX = (int) velocityTracker.getXVelocity();
                        }

                        // Velocities are negated because the content scrolls against the finger.
                        // Slow releases only report the scroll end.
                        if (Math.abs(initialVelocityY) > minFlingVelocity) {
                            cancelRendering();
                            if (isSelecting())
                                exitSelectMode();
                            fling(-initialVelocityX, -initialVelocityY);
                        } else {
                            // Scroll end
                            reader.onScrollEnd(getScrollRatio());
                        }
                        activePointerId = -1;
                        isDragging = false;
                    } else {
                        // A tap is reported only for a single-pointer touch that stayed within the
                        // slop and did not stop a fling.
                        if (!isMultiTouch && tapCandidate) {
                            // Generate click Event
                            reader.onSingleTap(downX, downY);
                        }
                    }

                    // The tracker is recycled at the end of each gesture, and
                    // ensureVelocityTracker obtains a new one on the next touch event.
                    if (velocityTracker != null) {
                        velocityTracker.clear();
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    releaseOverscroll();
                    break;

                case MotionEvent.ACTION_CANCEL:
                    removeCallbacks(pendingLongPress);
                    isDragging = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    removeCallbacks(pendingLongPress);
                    isMultiTouch = true;
                    break;
                default:
                    break;
            }
            // Returning true consumes the whole gesture. Returning false before the book opens
            // means Android sends no further events of that gesture here.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void saveState(Bundle outState) {
        if (!reader.openBookComplete) {
            outState.putInt("Position", 0);
        } else {
            float position = getScrollRatio();
            // The ratio is stored as an int scaled by 10000, so a ratio of 0.25 is saved as 2500.
            outState.putInt("Position", (int) (position * 10000));
        }
    }

    @Override
    public boolean isDocumentTop() {
        // True only at exactly -topOverscroll, the top of the overscroll area, not at scroll y 0.
        return getScrollY() == -topOverscroll;
    }

    @Override
    public void goToPage(int pagenum) {
        if (reader.openBookComplete) {
            try {
                // Rendering and any selection are dropped first, because selection coordinates
                // belong to the previous page.
                cancelRendering();
                if (isSelecting()) {
                    exitSelectMode();
                }
                setCurrentPage(pagenum);
                // Example: page top 1005, scaledGap 10 and topOverscroll 100 give 900, then
                // clamped to [-topOverscroll, content - view height]. An empty page array throws
                // and is reported to the reader.
                int py = mPageArray[pageNumber].getTop() - scaledGap / 2;
                py -= topOverscroll; // Skip overscroll
                int ymin = -topOverscroll;
                int ref = Math.max(getContentHeight() - getViewHeight(), 0);
                py = Math.min(py, ref);
                py = Math.max(py, ymin);
                scrollTo(0, py);
                postInvalidate();
            } catch (ArrayIndexOutOfBoundsException e) {
                reader.reportException(e);
            }
        }
    }

    @Override
    public void relayoutAndRedraw(boolean changedFontSize) {
        postInvalidate();
    }

    // 当前pageNumber
    @Override
    public int getCurrentPage() {
        // pageNumber starts at -1, which is reported as page 0.
        if (pageNumber < 0) {
            return 0;
        }
        return pageNumber;
    }

    // 设置select mode
    public void setMode(SelectMode selectMode) {

        mode = selectMode;
    }

    /**
     * 退出select:隐藏menu, 复原到viewMode
     */
    @Override
    public void exitSelectMode() {

        // Clears the rectangle and text but keeps textWords, which only cancelRendering clears.
        selectionRect = null;
        selectedText = "";
        setMode(SelectMode.Viewing);
        reader.hideSelectMenu();
        postInvalidate();
    }

    public void cancelRendering() {
        if (renderTask != null) {
            renderTask.cancel();
            renderTask = null;
        }

        // Dropping the words stops onDraw drawing a selection until textWords is set again.
        textWords = null;
    }

    public boolean isSelecting() {
        return mode == SelectMode.Selecting;

    }

    public void showSelectionMenu(String text) {
        // The rectangle is in view coordinates, because the scroll is subtracted. It stays empty
        // when no selection points are known.
        Rect rect = new Rect();
        if (selectionStart != null && selectionEnd != null) {
            rect.top = (int) (toViewY(selectionStart.y) - getScrollY());
            rect.left = (int) toViewX(selectionStart.x) - getScrollX();
            rect.bottom = (int) (toViewY(selectionEnd.y) - getScrollY());
            rect.right = (int) toViewX(selectionEnd.x) - getScrollX();
        }
        reader.showSelectMenu(rect, text);
    }

    /***
     * Hide select menu
     */
    public void hideSelectMenu() {
        reader.hideSelectMenu();
    }

    public boolean isSnapEnabled() {
        return snapEnabled;
    }

    private void drawSelectionHandles(Canvas canvas) {
        if (mode == SelectMode.Selecting) {
            startHandle.draw(canvas);
            endHandle.draw(canvas);

        }
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        handleImage = bitmap;
        if (startHandle != null && endHandle != null) {
            startHandle.setBitmap(bitmap);
            endHandle.setBitmap(bitmap);
        }
    }

    /**
     * Inverse of toViewX. Example: scale 2 and page left 10 turn view x 110 into page x 50, and
     * toViewX turns 50 back into 110. With no current page it returns 0.
     */
    final float toPageX(float x) {
        PageItem page = getPage(currentPage);

        if (page == null) {
            return 0;
        } else {

            float scale = page.getScale();
            return (x - page.getLeft()) / scale;
        }
    }

    float toPageY(float y) {
        PageItem page = getPage(currentPage);

        if (page == null) {
            return 0;
        } else {

            float scale = page.getScale();
            return (y - page.getTop()) / scale;
        }
    }

    private float toViewX(float x) {
        PageItem page = getPage(currentPage);

        if (page == null) {
            return 0;
        } else {

            return page.getScale() * x + page.getLeft();
        }
    }

    private float toViewY(float y) {
        PageItem page = getPage(currentPage);

        if (page == null) {
            return 0;
        } else {

            return page.getScale() * y + page.getTop();
        }
    }

    private PageItem getPage(int pageIndex) {

        PageItem page = null;
        try {
            // An out-of-range index, including currentPage -1, gives null instead of throwing.
            page = mPageArray[pageIndex];
        } catch (ArrayIndexOutOfBoundsException e) {
        }

        return page;

    }

    @MainThread
    public void setCurrentPage(int pageNum) {
        int pn = pageNumber;
        // Clamps to [0, page count - 1]. With 10 pages, 12 becomes 9. The reader's page toast
        // fires only when the page actually changes.
        if (pageNum <= 0) {
            pageNumber = 0;
        } else if (pageNum >= reader.getPageCnt()) {
            pageNumber = reader.getPageCnt() - 1;
        } else {
            pageNumber = pageNum;
        }
        if (pn != pageNumber) {
            reader.setPageToast(pageNumber, reader.getPageCnt());
        }

    }

    public void startSearch(String text) {
        int pageCount = mCodec.getPageCount();

        if (pageCount > 0) {
            // Any earlier search is stopped, which also resets the find result and the hits,
            // before a new task runs on the shared render executor.
            stopSearch();
            searchTask = new SearchTask(this, text);
            searchTask.executeOnExecutor(BaseRenderTask.getExecutor());
        }
    }

    void stopSearch() {
        reader.setFindResult(-1, -1);
        if (searchTask != null) {
            // cancel(true) allows the running search thread to be interrupted.
            searchTask.cancel(true);
        }
        searchHits = null;
        invalidate();
    }

    private Pair getHitRange(int page) {
        Pair range = null;
        // Gives the [first, end) global hit indices for one page by summing the sizes of the lists
        // before it. The page's own list must be non-null, as onDraw checks.
        if (page >= searchHits.length)
            range = null;
        else {
            int hitLine = 0;
            // Determine hit range
            for (int i = 0; i < page; i++) {
                if (searchHits[i] != null)
                    hitLine += searchHits[i].size();
            }
            range = Pair.create(hitLine, hitLine + searchHits[page].size());
        }
        return range;
    }


    // Return page index
    private int findHitPage(int hit, RectF rect) {
        // Walks the lists until one holds the global index hit, copies that rectangle into rect,
        // and returns its page. It returns -1 without hits and searchHits.length when no list
        // holds the index.
        int pi = -1;
        if (searchHits != null) {
            int hitLine = 0;
            for (pi = 0; pi < searchHits.length; pi++) {
                if (searchHits[pi] != null) {
                    int end = hitLine + searchHits[pi].size();
                    if (hitLine <= hit && end > hit) {
                        rect.set((RectF) searchHits[pi].get(hit - hitLine));
                        break;
                    }
                    hitLine = end;
                }
            }
        }
        return pi;
    }

    public void previousHit() {
        if (hitCount > 0) {
            // Wraps from the first hit to the last.
            hitIndex--;
            if (hitIndex < 0) {
                hitIndex = hitCount - 1;
            }
            hitPage = findHitPage(hitIndex, hitRect);
            PageItem page = mPageArray[hitPage];
            float scale = page.getScale();
            Point pagePos = page.getPosition();
            // Turns the copied hit into content coordinates with the page scale and position,
            // changing the shared hitRect in place.
            hitRect.left *= scale;
            hitRect.top *= scale;
            hitRect.right *= scale;
            hitRect.bottom *= scale;
            hitRect.offset(pagePos.x, pagePos.y);
            RectF viewRect = new RectF(0, 0, getViewWidth(), getViewHeight());
            viewRect.offset(getScrollX(), getScrollY());
            if (!viewRect.contains(hitRect)) {
                // A hit not fully visible is scrolled so its bottom-right sits 20% in from the
                // view's bottom-right. Example: view height 1000, scrollY 0 and hit bottom 1500
                // give dy = 1500 - 800 = 700.
                float dx = hitRect.right - (viewRect.right - viewRect.width() * 0.2f);
                float dy = hitRect.bottom - (viewRect.bottom - viewRect.height() * 0.2f);
                scrollByLimited(dx, dy, false);
            }
            invalidate();
        }
    }

    public void nextHit() {
        if (hitCount > 0) {
            hitIndex++;
            // Wraps from the last hit back to the first.
            if (hitIndex >= hitCount)
                hitIndex = 0;
            scrollToHit();
            invalidate();
        }
    }

    // Scroll view to match search hit
    final void scrollToHit() {
        // Like previousHit, but it lines up the hit's top-left 20% in from the view's top-left.
        // Example: view height 1000, scrollY 0 and hit top 1500 give dy = 1500 - 200 = 1300,
        // before scrollByLimited clamps it.
        hitPage = findHitPage(hitIndex, hitRect);
        PageItem page = mPageArray[hitPage];
        float scale = page.getScale();
        Point pagePos = page.getPosition();
        hitRect.left *= scale;
        hitRect.top *= scale;
        hitRect.right *= scale;
        hitRect.bottom *= scale;
        hitRect.offset(pagePos.x, pagePos.y);
        RectF viewRect = new RectF(0, 0, getViewWidth(), getViewHeight());
        viewRect.offset(getScrollX(), getScrollY());
        if (!viewRect.contains(hitRect)) {
            float dx = hitRect.left - (viewRect.left + viewRect.width() * 0.2f);
            float dy = hitRect.top - (viewRect.top + viewRect.height() * 0.2f);
            scrollByLimited(dx, dy, false);
        }
    }



}

/*
 * A horizontally paged document viewer: each page gets a slot one view width wide (times zoom),
 * laid side by side. Dragging scrolls within bounds, and on release the view snaps to the current,
 * next or previous page. setPages and relayout compute every PageItem's offset and margins.
 * computeScroll drives Scroller animations and, once idle, preloadPages renders the current page
 * and its neighbours and releases the rest. In Selecting mode, touch moves a handle through
 * setSelectionRect, which starts one word-loading task; onDraw then draws pages, then the
 * selection and handles from pageWords. Most methods expect reader.openBookComplete and a filled
 * mPageArray.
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
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.Scroller;

import com.artifex.mupdf.TextWord;

public class PDFPageView extends BaseScrollView {

    private final String TAG = "PDFPageView";
    PDFReader reader;
    private ScaleGestureDetector scaleDetector;
    private ScaleGestureDetector.OnScaleGestureListener scaleListener;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    private GestureDetector gestureDetector;
    private VelocityTracker velocityTracker;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private int viewHeight = 0;
    private int viewWidth = 0;
    Scroller scroller;
    private int scrollDuration = 500;
    float pageGap = 50;
    private DocumentCodec mCodec;
    PageItem[] mPageArray;
    float minZoom = 1.0f;
    /**
     * Multiplies each page's horizontal margin and slot width in relayout; onLayoutReady and
     * setPages reset it to 1.
     */
    float zoom = 1.0f;
    /**
     * When not 1, onDraw scales the canvas about the view centre; relayout uses it to re-anchor
     * the scroll position and then resets it to 1.
     */
    float scale = 1.0f;
    // When flinging, if fraction of view is displaying this page, change
    // current page
    private float pageSwitchFraction = 0.05f;
    /**
     * Minimum total gap in pixels around a page; half of it is passed to each PageItem as its
     * fitting margin.
     */
    private int margin = 10;
    /**
     * Index that snapping, selection and the page/screen coordinate conversions all refer to;
     * setCurrentPage keeps it within 0 to pageCnt - 1.
     */
    int currentPage = 0;

    /**
     * Non-null once setSelectionRect has started a word-loading task; no further task starts until
     * cancelTextTask or setPages sets it back to null.
     */
    private AsyncTask textTask;

    /**
     * Time of the previous smoothScrollBy call, used to choose between an animated scroll and an
     * immediate jump.
     */
    private long lastScrollTime;
    private ViewMode mode = ViewMode.Viewing;
    boolean ready = true;
    /**
     * Guards showSelectMenu and hideSelectMenu so the reader gets one show per hide.
     */
    boolean selectMenuShown = false;
    private SelectionOverlay selector = null;
    private Rect tmpRect = null;
    private String selectedText = null;

    /**
     * Marker to indicate the start of the selected text.
     */
    private SelectionHandle startMarker = null;
    /**
     * Marker to indicate the end of the selected text.
     */
    private SelectionHandle endMarker = null;
    /**
     * Handle picked on ACTION_DOWN while selecting; null means no handle is being dragged, which
     * lets drawSelection open the menu.
     */
    private SelectionHandle activeMarker = null;

    /**
     * Selection start and end in page coordinates as reported by the overlay; showSelectMenu
     * converts them into the menu anchor rectangle.
     */
    private PointF selectionStart = null;
    private PointF selectionEnd = null;
    public Bitmap bitmap = null;
    /**
     * Selection in page coordinates; setSelectionRect orders it by y only, so left may exceed
     * right.
     */
    private RectF selectionRect = null;

    /**
     * Reused on every draw; onDraw overwrites it with the cropped bounds inside the page loop, so
     * it is re-read for each page.
     */
    Rect clipBounds = new Rect();
    /**
     * Once set, reader.notifyCanDisplay is not called again from onDraw.
     */
    boolean notified = false;

    /**
     * True once movement passes touchSlop; while it is set preloadPages releases nothing, and
     * ACTION_UP runs the page snapping.
     */
    private boolean dragging = false;

    private int activePointerId = -1;

    /**
     * Posted 100 ms after a down that is not in selection mode; removed when a drag starts, on
     * cancel, or when a second pointer goes down.
     */
    private Runnable longPressTask = new LongPressRunnable(this);

    /**
     * Set by a second pointer and cleared on the next ACTION_DOWN; it stops move scrolling and
     * single taps for the rest of the gesture.
     */
    private boolean multiTouch = false;
    /**
     * True only if the down landed while the scroller was idle and the finger then stayed within
     * touchSlop; ACTION_UP then reports a single tap.
     */
    private boolean tapPending = false;

    /**
     * Wires pinch and tap detectors to this view, then init creates the selection helpers, the
     * scroller and the touch thresholds.
     */
    public PDFPageView(PDFReader reader, DocumentCodec codec) {
        super(reader.myActivity);
        this.reader = reader;
        mCodec = codec;
        scaleListener = new PinchListener(this);
        scaleDetector = new ScaleGestureDetector(this.getContext(), scaleListener);
        gestureListener = new TapListener(this);
        gestureDetector = new GestureDetector(this.getContext(), gestureListener);
        init();
    }

    /**
     * Fetches the text words of currentPage, holding the codec lock around the call; finally
     * releases lock and text access in reverse order, and any Throwable yields null.
     */
    protected TextWord[][] loadPageWords() {
        try {
            mCodec.beginTextAccess();
            mCodec.lock();
            return mCodec.getTextWords(currentPage);
        } catch (Throwable e) {
            return null;
        } finally {
            mCodec.unlock();
            mCodec.endTextAccess();
        }
    }

    /**
     * Replace the previous selection with a new area.
     */
    public void setSelectionRect(float x1, float y1, float x2, float y2) {
        // Swaps whole points rather than single coordinates, so each x stays with its y: dragging
        // from (100,300) to (50,200) gives the rect (50,200,100,300).
        if (y1 <= y2)
            selectionRect = new RectF(x1, y1, x2, y2);
        else
            selectionRect = new RectF(x2, y2, x1, y1);

        // Words are loaded once per selection; later handle moves only replace the rect and
        // redraw.
        if (textTask == null) {
            textTask = new TextWordTask(this);
            textTask.execute(new Void[0]);
        }
        // onDraw recomputes the selected words and handle positions from the new rect.
        this.invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void init() {
        // An existing overlay is kept across calls; the handles, rect and scroller are always
        // recreated.
        if (selector == null) {
            selector = new SelectionOverlay();
        }

        startMarker = new SelectionHandle();
        endMarker = new SelectionHandle();

        tmpRect = new Rect();
        scroller = new Scroller(getContext());

        // Without a context, fixed fallback thresholds are used instead of the device's scaled
        // values.
        if (getContext() != null) {
            ViewConfiguration configuration = ViewConfiguration.get(getContext());
            touchSlop = configuration.getScaledTouchSlop();
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        } else {
            touchSlop = 10;
            minFlingVelocity = 0;
            maxFlingVelocity = 20;
        }
        // On API levels above GINGERBREAD_MR1 the view is drawn through a software layer.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Distance in pixels a move must exceed to start a drag; reaching it also cancels a pending
     * tap.
     */
    private int touchSlop;

    /**
     * More than 250 ms since the previous call animates the scroll with the scroller's default
     * duration; closer calls, as during a drag, abort any animation and jump at once, so the
     * content follows the finger.
     */
    public final void smoothScrollBy(int dx, int dy) {
        if (AnimationUtils.currentAnimationTimeMillis() - lastScrollTime > 250) {
            scroller.startScroll(getScrollX(), getScrollY(), dx, dy);
            invalidate();
        } else {
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            scrollBy(dx, dy);
        }
        lastScrollTime = AnimationUtils.currentAnimationTimeMillis();
        postInvalidate();
    }

    @Override
    public void setViewSize(int w, int h) {
        // The size is forwarded to the selection overlay so it knows the drawing area.
        viewWidth = w;
        viewHeight = h;
        if (selector != null)
            selector.setViewSize(viewWidth, viewHeight);
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    /**
     * Relayouts twice: the first call moves the scroll to the left band edge of the page under the
     * old position and resets scale to 1; the second recomputes the same layout and keeps that
     * position. A NullPointerException is reported to the reader instead of propagating.
     */
    @Override
    @MainThread
    protected void onLayoutReady(int w, int h) {
        setViewSize(w, h);
        try {
            if (reader.openBookComplete) {
                zoom = 1f;
                relayout(true);
                relayout(false);

                // Reopens the selection menu after a layout change when text is still selected.
                if (isSelecting() && selectedText.length() > 0) {
                    showSelectMenu(selectedText);
                }
                reader.setPageToast(currentPage, reader.getPageCnt());
                this.invalidate();
            }
        } catch (NullPointerException ex) {
            reader.reportException(ex);
        }
    }

    // Returns the page under x, -2 if a page is missing, -1 if none.
    private int pageAtX(int x) {
        // Each page claims x from pageLeft - marginX/2 up to pageRight + marginX/2, exclusive, and
        // pages are scanned in order; e.g. pageLeft 5, pageRight 715, marginX 10 gives page 0 for
        // x in 0..719.
        if (reader.openBookComplete) {
            for (int i = 0; i < reader.getPageCnt(); ++i) {
                PageItem pageItem = mPageArray[i];
                if (pageItem == null) {
                    return -2;
                }
                if (x < pageItem.getPageLeft() - pageItem.getMarginX() / 2) {
                } else if (x < pageItem.getPageRight() + pageItem.getMarginX() / 2)
                    return i;
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Right edge of the last page, excluding its trailing half margin; needs a non-empty page
     * array.
     */
    public int getTotalWidth() {
        return mPageArray[reader.getPageCnt() - 1].getPageRight();
    }

    @Override
    public void computeScroll() {
        if (reader.openBookComplete) {
            // Advances the animation; the remaining branches run every frame while it is active.
            boolean isScrolling = scroller.computeScrollOffset();

            PageItem pageItem = mPageArray[currentPage];
            if (isScrolling) {
                int prev = 0;
                int next = getTotalWidth();
                // Normally the whole document bounds the animation; while selecting it is held to
                // the current page's band so the selection's page stays in view.
                if (isSelecting()) {
                    prev = pageItem.getPageLeft() - pageItem.getMarginX() / 2;
                    next = pageItem.getPageRight() + pageItem.getMarginX() / 2;
                }
                // The right-hand test allows half a margin of slack beyond next, but the clamp
                // pulls to next - viewWidth; e.g. selecting with band 720..1440, width 720, currX
                // 800: 800 + 720 > 1445, so scroll clamps to 720.
                if (scroller.getCurrX() < prev || scroller.getCurrX() + getViewWidth() > next + pageItem.getMarginX() / 2) {
                    //not allow to display the divider gap between pages.
                    scroller.abortAnimation();
                    scrollTo(Math.max(Math.min(scroller.getCurrX(), next - getViewWidth()), prev), scroller.getCurrY());
                } else {
                    scrollTo(scroller.getCurrX(), scroller.getCurrY());
                }
                postInvalidate();  // Keep on drawing until the animation has finished.
                // Keeps the reader's scroll fraction in step with the animation.
                reader.onScroll(getScrollFraction());
            } else {
                // Rendering of nearby pages only starts once the scroller has stopped.
                preloadPages();
            }
        }
    }

    /**
     * Starts rendering the current page, then the next, then the previous, each only if its state
     * is NONE and with night mode set first. Afterwards, unless dragging, every page outside that
     * range whose state is not NONE is released; render errors are reported and the release pass
     * still runs.
     */
    final void preloadPages() {
        int startPage = Math.max(0, currentPage - 1);
        int endPage = Math.min(reader.getPageCnt() - 1, currentPage + 1);
        try {
            if (mPageArray[currentPage].getRenderState() == RenderState.NONE) {
                mPageArray[currentPage].setNightMode(reader.isNightMode);
                mPageArray[currentPage].getRenderTask().start();
            }
            if (endPage > currentPage && mPageArray[endPage].getRenderState() == RenderState.NONE) {
                mPageArray[endPage].setNightMode(reader.isNightMode);
                mPageArray[endPage].getRenderTask().start();
            }
            if (startPage < currentPage && mPageArray[startPage].getRenderState() == RenderState.NONE) {
                mPageArray[startPage].setNightMode(reader.isNightMode);
                mPageArray[startPage].getRenderTask().start();
            }
        } catch (Throwable ex) {
            reader.reportException(ex);
        }
        for (int i = 0; i < reader.getPageCnt(); ++i) {
            if (mPageArray[i] != null && !dragging && mPageArray[i].getRenderState() != RenderState.NONE) {
                if (i < startPage || i > endPage) {
                    mPageArray[i].release();
                }
            }
        }
    }

    /**
     * Draw a page on canvas.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (reader.openBookComplete) {
            // Translating to the view centre in content coordinates, scaling, and translating back
            // keeps the centre point fixed during a pinch.
            if (scale != 1f) {
                canvas.translate(getViewWidth() / 2 + getScrollX(), getViewHeight() / 2 + getScrollY());
                canvas.scale(scale, scale);
                canvas.translate(-getViewWidth() / 2 - getScrollX(), -getViewHeight() / 2 - getScrollY());
            }
            for (int i = 0; i < mPageArray.length; i++) {
                PageItem pageItem = mPageArray[i];
                canvas.getClipBounds(clipBounds);
                if (pageItem != null && pageItem.getBounds().intersect(clipBounds)) {
                    int saved = canvas.save();
                    canvas.clipRect(clipBounds);
                    canvas.clipRect(pageItem.getBounds(), Region.Op.INTERSECT);
                    Rect cropBound = null;
                    // Crop bounds are passed only when no scroll animation is running; during an
                    // animation drawPage gets null.
                    if (!scroller.computeScrollOffset()) {
                        canvas.getClipBounds(clipBounds);
                        cropBound = clipBounds;
                    }
                    boolean displayed = pageItem.drawPage(canvas, cropBound, null);
                    canvas.restoreToCount(saved);
                    // The first page that reports being displayed triggers a single notification
                    // to the reader.
                    if (displayed && !notified) {
                        notified = true;
                        reader.notifyCanDisplay();
                    }
                }
            }

            // The selection is drawn only once a rect exists and the words of the current page are
            // loaded, using that page's scale and top-left as the transform.
            if (selectionRect != null && pageWords != null) {
                PageItem pageItem = mPageArray[currentPage];
                float targetScale = pageItem.getScale();
                selector.setPageTransform(targetScale, pageItem.getPageLeft(), pageItem.getPageTop());
                // Cleared every frame and refilled only when the overlay reports a selection, so
                // an empty result leaves it empty.
                selectedText = "";
                /**
                 * Draw a selected area on canvas.
                 */
                if (selector.drawSelection(canvas, pageWords, selectionRect)) {
                    // setMode calls reader.enterSelectMode only on the transition into Selecting,
                    // not on every frame.
                    setMode(ViewMode.Selecting);
                    PointF startPoint = selector.getStartHandlePoint();
                    PointF endPoint = selector.getSelectionEnd();
                    selectionStart = selector.getSelectionStart();
                    selectionEnd = selector.getSelectionEnd();
                    selectedText = selector.getSelectedText();
                    // While a handle is dragged, the two markers either take the overlay's start
                    // and end points directly or exchange them, depending on isBeyond of the other
                    // marker; screen positions are set alongside page positions each time.
                    if (activeMarker != null) {
                        if (activeMarker.equals(startMarker)) {
                            if (endMarker.isBeyond(startPoint.x, startPoint.y)) {
                                endMarker.setPagePosition(startPoint.x, startPoint.y);
                                endMarker.setScreenPosition(toScreenX(startPoint.x), toScreenY(startPoint.y));
                                startMarker.setPagePosition(endPoint.x, endPoint.y);
                                startMarker.setScreenPosition(toScreenX(endPoint.x), toScreenY(endPoint.y));
                            } else {
                                startMarker.setPagePosition(startPoint.x, startPoint.y);
                                startMarker.setScreenPosition(toScreenX(startPoint.x), toScreenY(startPoint.y));
                                endMarker.setPagePosition(endPoint.x, endPoint.y);
                                endMarker.setScreenPosition(toScreenX(endPoint.x), toScreenY(endPoint.y));
                            }
                        } else {
                            if (startMarker.isBeyond(startPoint.x, startPoint.y)) {
                                startMarker.setPagePosition(startPoint.x, startPoint.y);
                                startMarker.setScreenPosition(toScreenX(startPoint.x), toScreenY(startPoint.y));
                                endMarker.setPagePosition(endPoint.x, endPoint.y);
                                endMarker.setScreenPosition(toScreenX(endPoint.x), toScreenY(endPoint.y));
                            } else {
                                endMarker.setPagePosition(startPoint.x, startPoint.y);
                                endMarker.setScreenPosition(toScreenX(startPoint.x), toScreenY(startPoint.y));
                                startMarker.setPagePosition(endPoint.x, endPoint.y);
                                startMarker.setScreenPosition(toScreenX(endPoint.x), toScreenY(endPoint.y));
                            }
                        }
                    } else {
                        startMarker.setPagePosition(startPoint.x, startPoint.y);
                        startMarker.setScreenPosition(toScreenX(startPoint.x), toScreenY(startPoint.y));
                        endMarker.setPagePosition(endPoint.x, endPoint.y);
                        endMarker.setScreenPosition(toScreenX(endPoint.x), toScreenY(endPoint.y));
                    }

                    // Handles are drawn after the highlighted text, and this may open the
                    // selection menu.
                    drawSelection(canvas);
                }
            }

            super.onDraw(canvas);
        }
    }

    /**
     * Words of currentPage used for selection; null until loaded, and cleared by cancelTextTask
     * and setPages.
     */
    TextWord[][] pageWords;

    @Override
    public void clear() {
        if (mPageArray != null) {
            for (int i = 0; i < reader.getPageCnt(); i++) {
                if (mPageArray[i] != null)
                    mPageArray[i].release();
            }
            mPageArray = null;
        }
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        if (scroller != null) {
            scroller.abortAnimation();
            scroller.forceFinished(true);
        }
    }

    @Override
    public void setPages(PageItem[] pages) {
        scale = 1;
        zoom = 1;
        selectionRect = null;
        selectedText = "";
        pageWords = null;
        textTask = null;
        setMode(ViewMode.Viewing);
        try {
            this.mPageArray = pages;
            int halfMarginH = margin / 2;
            for (int i = 0; i < mPageArray.length; i++) {
                // A forced quit stops layout partway and skips the UI-thread follow-up.
                if (reader.forceQuit.get())
                    return;
                PageItem pageItem = mPageArray[i];
                pageItem.setViewSize(getViewWidth(), getViewHeight(), halfMarginH);
                pageItem.fitToView(1, getViewWidth(), getViewHeight(), halfMarginH, 1f);
                int marginX = Math.max(margin, getViewWidth() - pageItem.getContentWidth());
                if (marginX % 2 != 0)
                    marginX += 1;
                int marginY = Math.max(margin, getViewHeight() - pageItem.getContentHeight());
                if (marginY % 2 != 0)
                    marginY += 1;
                int offsetX = marginX / 2 + getViewWidth() * i;
                int offsetY = marginY / 2;
                pageItem.setOffset(new Point(offsetX, offsetY));

                pageItem.setMarginX(marginX);
                pageItem.setMarginY(marginY);
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            return;
        }
        // The remaining layout work is posted to the activity's UI thread.
        reader.myActivity.runOnUiThread(new LayoutRunnable(this));
    }

    /**
     * Cancels queued renders, finds the page under scrollX, and does nothing if pageAtX returns -1
     * or -2. It records the view centre relative to that page and refits every page at the current
     * zoom, scaling marginX and slot width by zoom but not marginY. The scroll then goes to the
     * page's left band edge or keeps the centre point.
     */
    public void relayout(boolean resetPage) {
        reader.cancelRenderQueue();
        int position = pageAtX(getScrollX());
        if ((position >= 0 && position < reader.getPageCnt())) {
            int x = getScrollX() + getViewWidth() / 2 - mPageArray[position].getPageLeft();
            int y = getScrollY() + getViewHeight() / 2 - mPageArray[position].getPageTop();
            for (int i = 0; i < reader.getPageCnt(); i++) {
                PageItem pageItem = mPageArray[i];
                pageItem.fitToView(1, getViewWidth(), getViewHeight(), margin / 2, zoom);
                int marginX = (int) (Math.max(margin, getViewWidth() - pageItem.getContentWidth()) * zoom);
                if (marginX % 2 != 0)
                    marginX += 1;
                int marginY = Math.max(margin, getViewHeight() - pageItem.getContentHeight());
                if (marginY % 2 != 0)
                    marginY += 1;
                int offsetX = (int) (marginX / 2 + getViewWidth() * zoom * i);
                int offsetY = marginY / 2;
                pageItem.setOffset(new Point(offsetX, offsetY));

                pageItem.setMarginX(marginX);
                pageItem.setMarginY(marginY);
            }
            int moveX;
            int moveY;
            if (resetPage) {
                moveX = mPageArray[position].getPageLeft() - mPageArray[position].getMarginX() / 2;
                moveY = 0;
                scrollTo(moveX, moveY);
            } else {
                // The recorded offset is multiplied by the pending pinch scale so the point under
                // the view centre stays centred: x 360, scale 2, width 720 gives pageLeft + 360.
                moveX = (int) (mPageArray[position].getPageLeft() + x * scale - getViewWidth() / 2);
                moveY = (int) (mPageArray[position].getPageTop() + y * scale
                        - getViewHeight() / 2);
                scrollTo(moveX, moveY);

            }
            // scale is reset only when a page was found under the scroll position.
            scale = 1;
        }
    }

    private void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * Scroll position as a fraction of the scrollable width, or 1 when everything fits; total 2160
     * and width 720 give a range of 1440, so scrollX 720 yields 0.5.
     */
    private float getScrollFraction() {
        int totalWidth = Math.max(0, getTotalWidth() - getViewWidth());
        return totalWidth == 0 ? 1f : (float) getScrollX() / totalWidth;
    }

    /**
     * Clamps the step to 0 .. totalWidth - viewWidth + marginX/2, or to the current page's band
     * while selecting, and vertically to 0 .. bottom (never below 0), then scrolls. It always
     * returns false.
     */
    public boolean scrollWithinBounds(float dx, float dy) {
        reader.onScroll(getScrollFraction());
        reader.cancelRenderQueue();
        PageItem pageItem = mPageArray[currentPage];
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        int right = getTotalWidth() - getViewWidth() + pageItem.getMarginX() / 2;
        int left = 0;
        if (isSelecting()) {
            left = pageItem.getPageLeft() - pageItem.getMarginX() / 2;
            right = pageItem.getPageRight() - getViewWidth() + pageItem.getMarginX() / 2;
        }
        int bottom = Math.max(pageItem.getOffset().y + pageItem.getScaledHeight() - getViewHeight(), 0);
        if (scrollX + dx < left)
            dx = left - scrollX;
        if (scrollX + dx > right)
            dx = right - scrollX;
        if (scrollY + dy > bottom) {
            dy = bottom - scrollY;
        }
        // The top bound is applied inline: a step that would pass 0 becomes -scrollY.
        smoothScrollBy((int) dx, (int) (scrollY + dy < 0 ? (dy = 0 - scrollY) : dy));
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!reader.openBookComplete)
            return false;
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        super.onTouchEvent(ev);
        final int action = ev.getAction();
        ensureVelocityTracker();
        velocityTracker.addMovement(ev);
        try {
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) ev.getX();
                    downY = (int) ev.getY();
                    activePointerId = ev.getPointerId(0);
                    multiTouch = false;
                    if (isSelecting()) {
                        hideSelectMenu();
                        // Handle hit tests are in content coordinates, hence the scroll offset
                        // added to the view-relative touch point.
                        if (startMarker.contains(downX + getScrollX(), downY + getScrollY())) {
                            activeMarker = startMarker;
                        } else if (endMarker.contains(downX + getScrollX(), downY + getScrollY())) {
                            activeMarker = endMarker;
                        } else {
                            activeMarker = null;
                        }
                    } else {
                        // A down that interrupts a running animation is not a tap; the animation
                        // stops and jumps straight to its final position.
                        tapPending = scroller.isFinished();
                        if (!scroller.isFinished()) {
                            scroller.abortAnimation();
                            scroller.forceFinished(true);
                            scrollTo(scroller.getFinalX(), scroller.getFinalY());
                            postInvalidate();
                        }
                        postDelayed(longPressTask, 100);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only the pointer that started the gesture is followed, and nothing moves
                    // after a second pointer has touched.
                    final int pointerIndex = ev.findPointerIndex(activePointerId);
                    if (pointerIndex != -1 && !multiTouch) {
                        final int y = (int) ev.getY(pointerIndex);
                        final int x = (int) ev.getX(pointerIndex);
                        if (isSelecting() && activeMarker != null) {
                            int dragx = x + getScrollX();
                            // The drag point used for the handle is 50 pixels above the finger.
                            int dragy = y + getScrollY() - (50);
                            // The dragged handle supplies one corner of the selection and the
                            // other handle's page position the other.
                            if (activeMarker.equals(startMarker)) {
                                this.setSelectionRect(toPageX(dragx), toPageY(dragy),
                                        endMarker.getPageX(), endMarker.getPageY());
                            } else {
                                this.setSelectionRect(startMarker.getPageX(),
                                        startMarker.getPageY(), toPageX(dragx), toPageY(dragy));
                            }
                        } else {

                            if (Math.abs(ev.getX() - downX) >= touchSlop
                                    || Math.abs(ev.getY() - downY) >= touchSlop) {
                                tapPending = false;
                            }

                            int deltaY = downY - y;
                            int deltaX = downX - x;
                            // Crossing the slop starts a drag: the parent stops intercepting, the
                            // long press is cancelled, and the first step is reduced by the slop
                            // so the content does not jump; moving 40 px with slop 16 scrolls 24.
                            if (!dragging && (Math.abs(deltaY) > touchSlop
                                    || Math.abs(deltaX) > touchSlop)) {
                                ViewParent parent = getParent();
                                if (parent != null) {
                                    parent.requestDisallowInterceptTouchEvent(true);
                                }
                                removeCallbacks(longPressTask);
                                dragging = true;
                                if (deltaY > 0) {
                                    deltaY -= touchSlop;
                                } else {
                                    deltaY += touchSlop;
                                }
                                if (deltaX > 0) {
                                    deltaX -= touchSlop;
                                } else {
                                    deltaX += touchSlop;
                                }
                            }
                            // Moving the reference point to the current position makes each later
                            // step incremental.
                            if (dragging) {
                                downY = y;
                                downX = x;
                                reader.onScrollBegin(getScrollFraction());
                                scrollWithinBounds(deltaX, deltaY);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    removeCallbacks(longPressTask);
                    dragging = false;
                    break;
                case MotionEvent.ACTION_UP:
                    if (isSelecting()) {
                        if (selectedText.length() > 0) {
                            showSelectMenu(selectedText);
                        } else {
                            exitSelectMode();
                        }
                        invalidate();
                    } else if (dragging) {
                        // Velocity is in pixels per second, capped at the maximum fling velocity.
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        float velocityX = velocityTracker.getXVelocity();
                        reader.onScrollEnd(getScrollFraction());
                        PageItem pageItem = mPageArray[currentPage];
                        // If the view's right edge has passed the current band and a next page
                        // exists, it advances when the next page fills at least pageSwitchFraction
                        // of the width (36 px of 720) or on a fast leftward fling. Otherwise it
                        // scrolls back so the right edge meets the band.
                        if (getScrollX() + getViewWidth() >= pageItem.getPageRight() + pageItem.getMarginX() / 2 && currentPage < reader.getPageCnt() - 1) {
                            if (getScrollX() + getViewWidth() * (1 - pageSwitchFraction) >= pageItem.getPageRight() + pageItem.getMarginX() / 2 || velocityX < -minFlingVelocity) {
                                setCurrentPage(currentPage + 1);
                                PageItem nextItem = mPageArray[currentPage];
                                cancelTextTask();
                                if (isSelecting())
                                    exitSelectMode();
                                scroller.startScroll(getScrollX(), getScrollY(), nextItem.getPageLeft() - nextItem.getMarginX() / 2 - getScrollX(), 0, scrollDuration);
                            } else {
                                scroller.startScroll(getScrollX(), getScrollY(), pageItem.getPageRight() + pageItem.getMarginX() / 2 - getViewWidth() - getScrollX(), 0, scrollDuration);
                            }
                        } else if (getScrollX() < pageItem.getPageLeft() - pageItem.getMarginX() / 2 && currentPage > 0) {
                            if (getScrollX() <= pageItem.getPageLeft() - pageItem.getMarginX() / 2 - getViewWidth() * pageSwitchFraction || velocityX > minFlingVelocity) {
                                setCurrentPage(currentPage - 1);
                                PageItem previousItem = mPageArray[currentPage];
                                cancelTextTask();
                                if (isSelecting())
                                    exitSelectMode();
                                scroller.startScroll(getScrollX(), getScrollY(), previousItem.getPageRight() + previousItem.getMarginX() / 2 - getViewWidth() - getScrollX(), 0, scrollDuration);
                            } else {
                                scroller.startScroll(getScrollX(), getScrollY(), pageItem.getPageLeft() - pageItem.getMarginX() / 2 - getScrollX(), 0, scrollDuration);
                            }
                        }
                        activePointerId = -1;
                        dragging = false;
                        postInvalidate();
                    } else if (!multiTouch && tapPending) {
                        reader.onSingleTap(downX, downY);
                    }
                    // The tracker is recycled after each gesture; ensureVelocityTracker obtains a
                    // new one on the next event.
                    if (velocityTracker != null) {
                        velocityTracker.clear();
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    removeCallbacks(longPressTask);
                    multiTouch = true;
                    break;
                // Lifting one of several fingers while selecting finishes the selection the same
                // way as ACTION_UP.
                case MotionEvent.ACTION_POINTER_UP:
                    if (isSelecting()) {
                        if (selectedText.length() > 0) {
                            showSelectMenu(selectedText);
                        } else {
                            exitSelectMode();
                        }
                        invalidate();
                    }
                    break;
            }
        } catch (Throwable ex) {
            reader.reportException(ex);
            return false;
        }
        return true;
    }

    @Override
    public void saveState(Bundle bundle) {
        // Only the page index is saved, under the key "Position".
        bundle.putInt("Position", currentPage);
    }

    @Override
    public boolean isDocumentTop() {
        // A horizontal scroll of 0 counts as the document top.
        return getScrollX() == 0;
    }

    public ViewMode getMode() {
        return mode;
    }

    public void setMode(ViewMode mode) {
        // The reader is told only on entering Selecting; leaving is reported by exitSelectMode
        // itself.
        if (this.mode != mode && mode == ViewMode.Selecting)
            reader.enterSelectMode();
        this.mode = mode;
    }

    @Override
    public void exitSelectMode() {
        selectionRect = null;
        selectedText = "";
        selectMenuShown = false;
        setMode(ViewMode.Viewing);
        reader.exitSelectMode();
        postInvalidate();
    }

    /**
     * Cancels the task with interruption and drops the loaded words, so a later setSelectionRect
     * starts loading again.
     */
    public void cancelTextTask() {
        if (textTask != null) {
            textTask.cancel(true);
            textTask = null;
        }
        pageWords = null;
    }

    public boolean isSelecting() {
        return mode == ViewMode.Selecting;
    }

    /**
     * Anchors the menu in view coordinates (content position minus scroll) from the selection's
     * start to its end; if either point is unknown an empty rect is sent. Repeated calls do
     * nothing until hideSelectMenu.
     */
    public void showSelectMenu(String selectedText) {
        if (!selectMenuShown) {
            selectMenuShown = true;
            Rect rect = new Rect();
            if (selectionStart != null && selectionEnd != null) {
                rect.top = (int) (toScreenY(selectionStart.y) - getScrollY());
                rect.left = (int) toScreenX(selectionStart.x) - getScrollX();
                rect.bottom = (int) (toScreenY(selectionEnd.y) - getScrollY());
                rect.right = (int) toScreenX(selectionEnd.x) - getScrollX();
            }
            reader.showSelectMenu(rect, selectedText);
        }
    }

    public void hideSelectMenu() {
        if (selectMenuShown) {
            selectMenuShown = false;
            reader.hideSelectMenu();
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Draws both handles, then opens the menu automatically once no handle is being dragged.
     */
    private void drawSelection(Canvas canvas) {
        if (mode == ViewMode.Selecting) {
            startMarker.draw(canvas);
            endMarker.draw(canvas);

            if (!selectMenuShown && activeMarker == null) {
                showSelectMenu(selectedText);
            }
        }
    }

    /**
     * Last down point, or the last drag position while dragging, in view coordinates.
     */
    int downX;
    int downY;

    @Override
    public void setBitmap(Bitmap bitmap) {
        // The same bitmap is passed to both handles when they exist.
        this.bitmap = bitmap;
        if (startMarker != null && endMarker != null) {
            startMarker.setBitmap(bitmap);
            endMarker.setBitmap(bitmap);
        }
    }

    /**
     * Converts content coordinates to the current page's unscaled space: left 730, scale 2 and x
     * 930 give 100.
     */
    float toPageX(float x) {
        PageItem pageItem = mPageArray[currentPage];
        float scale = pageItem.getScale();
        return (x - pageItem.getPageLeft()) / scale;
    }

    float toPageY(float y) {
        PageItem pageItem = mPageArray[currentPage];
        float scale = pageItem.getScale();
        return (y - pageItem.getPageTop()) / scale;
    }

    /**
     * Inverse of toPageX, giving content coordinates without the scroll offset: 730 + 2 * 100 =
     * 930.
     */
    private float toScreenX(float pageX) {
        PageItem pageItem = mPageArray[currentPage];
        float scale = pageItem.getScale();
        return (pageItem.getPageLeft() + scale * pageX);
    }

    private float toScreenY(float pageY) {
        PageItem pageItem = mPageArray[currentPage];
        float scale = pageItem.getScale();
        return pageItem.getPageTop() + scale * pageY;
    }

    @Override
    public void goToPage(int page) {
        if (reader.openBookComplete) {
            try {
                cancelTextTask();
                if (isSelecting())
                    exitSelectMode();
                setCurrentPage(page);
                int x = mPageArray[currentPage].getPageLeft() - mPageArray[currentPage].getMarginX() / 2 + 1;
                int y = 0;
                scrollTo(x, y);
                postInvalidate();
            } catch (ArrayIndexOutOfBoundsException ex) {
                reader.reportException(ex);
            }
        }
    }

    @Override
    public void relayoutAndRedraw(boolean resetPage) {
        relayout(true);
        postInvalidate();
    }

    @MainThread
    public void setCurrentPage(int currentPage) {
        int oldPage = this.currentPage;
        if (currentPage <= 0)
            this.currentPage = 0;
        else if (currentPage >= reader.getPageCnt())
            this.currentPage = reader.getPageCnt() - 1;
        else
            this.currentPage = currentPage;
        if (oldPage != this.currentPage)
            reader.setPageToast(this.currentPage, reader.getPageCnt());
    }

    @Override
    public int getCurrentPage() {
        return currentPage;
    }
}

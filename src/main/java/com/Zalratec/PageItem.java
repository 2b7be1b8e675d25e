/*
 * A view lays a page out with layout, which sets its scale and content size from the view size,
 * and places it with setPosition; drawPage then draws whatever bitmap is there. Rendering goes
 * through getLoadTask on the render queue, moving state from NONE to RENDERING to RENDERED. The
 * queue thread writes the bitmap and state that the UI thread reads. release cancels the task and
 * drops the bitmap, and layout calls it whenever the scale changes. Several getters and setters
 * only forward to another under a second name.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

/**
 * One page of the document: its unscaled size, its scale and size fitted to a view, its place in
 * the view's content and its rendered bitmap.
 */
public class PageItem {
    private final PDFReader reader;
    private final int index;
    /**
     * In points, unscaled; never changed after construction.
     */
    private final PointF size;
    /**
     * 0 until the first layout, so the first layout with a nonzero scale always calls release.
     */
    private float scale = 0;
    private int contentWidth;
    private int contentHeight;
    /**
     * Replaced, not copied, by setPosition, so the caller's Point is the one held.
     */
    private Point position = new Point();
    private int marginX;
    private int marginY;
    /**
     * The mode that the held bitmap was rendered in, compared with reader.isNightMode on each
     * draw.
     */
    private boolean nightMode = false;
    /**
     * Written on the render thread and read on the UI thread; volatile, so the new bitmap is seen
     * without locks.
     */
    private volatile Bitmap bitmap = null;
    private volatile RenderState state = RenderState.NONE;
    /**
     * Only the last task made is kept; release cancels that one.
     */
    private BaseRenderTask task = null;
    private final Paint blankPaint = new Paint();

    public PageItem(PDFReader reader, int index, PointF size) {
        this.reader = reader;
        this.index = index;
        this.size = size;
    }

    public PointF getSize() {
        return size;
    }

    /**
     * Until a view lays the page out, it fills the view's width.
     */
    public void setViewSize(int viewWidth, int viewHeight, int halfMargin) {
        // Example: a view 1080 px wide, halfMargin 20 and a page 612 pt wide give scale 1040 / 612
        // ≈ 1.699 and content width round(612 × 1.699) = 1040.
        layout(2, viewWidth, viewHeight, halfMargin, 1f);
    }

    /**
     * Mode 1 fits the whole page into the view, mode 2 fits its width; the result is then zoomed.
     * The view keeps halfMargin free on each side. A page whose scale changes is released, to be
     * rendered again at the new scale.
     */
    public void layout(int mode, int viewWidth, int viewHeight, int halfMargin, float zoom) {
        // The width fit comes first; mode 1 then takes the smaller of it and the height fit, so
        // the page fits both ways. Any other mode, 2 included, fits the width only.
        float fit = (viewWidth - 2 * halfMargin) / size.x;
        if (mode == 1) {
            fit = Math.min(fit, (viewHeight - 2 * halfMargin) / size.y);
        }
        float newScale = fit * zoom;
        // Compared exactly: any change drops the bitmap, so one rendered at the old scale is not
        // drawn into the new bounds.
        if (newScale != scale) {
            release();
        }
        scale = newScale;
        // At least 1 px, so renderPage never asks createBitmap for a zero side.
        contentWidth = Math.max(1, Math.round(size.x * scale));
        contentHeight = Math.max(1, Math.round(size.y * scale));
    }

    public void fitToView(int mode, int viewWidth, int viewHeight, int halfMargin, float zoom) {
        layout(mode, viewWidth, viewHeight, halfMargin, zoom);
    }

    public float getScale() {
        return scale;
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    public void setOffset(Point offset) {
        setPosition(offset);
    }

    public Point getPosition() {
        return position;
    }

    public Point getOffset() {
        return getPosition();
    }

    public int getLeft() {
        return position.x;
    }

    public int getPageLeft() {
        return getLeft();
    }

    public int getTop() {
        return position.y;
    }

    public int getPageTop() {
        return getTop();
    }

    public int getPageRight() {
        return position.x + contentWidth;
    }

    public int getBottom() {
        return position.y + contentHeight;
    }

    public int getHeight() {
        return contentHeight;
    }

    public int getScaledHeight() {
        return getHeight();
    }

    public int getContentHeight() {
        return getHeight();
    }

    public int getWidth() {
        return contentWidth;
    }

    public int getContentWidth() {
        return getWidth();
    }

    /**
     * A new Rect each call, so that callers may change it.
     */
    public Rect getBounds() {
        return new Rect(getLeft(), getTop(), getPageRight(), getBottom());
    }

    public int getMarginX() {
        return marginX;
    }

    public void setMarginX(int marginX) {
        this.marginX = marginX;
    }

    public void setMarginY(int marginY) {
        this.marginY = marginY;
    }

    /**
     * The mode that the next rendering uses.
     */
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public boolean isLoaded() {
        return bitmap != null;
    }

    public RenderState getState() {
        return state;
    }

    public RenderState getRenderState() {
        return getState();
    }

    /**
     * A task that renders the page on the render queue, then redraws the main view.
     */
    public BaseRenderTask getLoadTask() {
        // Stored before it is returned, so release can cancel it even before it is queued.
        task = new BaseRenderTask() {
            @Override
            public void execute() {
                // state turns RENDERING when the task is queued, not when it starts, so a queued
                // page already counts as in progress.
                state = RenderState.RENDERING;
                super.execute();
            }

            @Override
            protected void doInBackground() {
                try {
                    // contentWidth, contentHeight, scale and nightMode are read when the task runs
                    // on the queue, not when it was made, so the render uses the layout of that
                    // moment.
                    Bitmap rendered = reader.mCodec.renderPage(index, contentWidth, contentHeight,
                            scale, nightMode);
                    // A task released while it was rendering drops its result here, so it can't
                    // refill a page that release cleared.
                    if (isCancelled()) {
                        return;
                    }
                    bitmap = rendered;
                } catch (Throwable e) {
                    reader.reportException(e);
                }
                // Reached after a failure too, so such a page counts as RENDERED and, having no
                // bitmap, is drawn blank.
                state = RenderState.RENDERED;
                BaseScrollView view = reader.getMainView();
                if (view != null) {
                    // postInvalidate, because this runs on the queue thread and invalidate belongs
                    // on the UI thread.
                    view.postInvalidate();
                }
            }
        };
        return task;
    }

    public BaseRenderTask getRenderTask() {
        return getLoadTask();
    }

    public void release() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        bitmap = null;
        // Back to NONE, so the page reads as not rendered again.
        state = RenderState.NONE;
    }

    public PageHandle getHandle() {
        // Loads the page on each call; nothing is cached.
        return new PageHandle(reader.mCodec.loadPage(index));
    }

    /**
     * Draws the bitmap into the page's bounds, or a blank page while there is none; true once the
     * bitmap is drawn. A bitmap of the other night mode than the reader's is rendered again.
     */
    public boolean drawPage(Canvas canvas, Rect crop, Paint paint) {
        Bitmap shown = bitmap;
        // Example: a page rendered in day mode after the reader has switched to night sets
        // nightMode true and queues a new render, while the old bitmap is still drawn this frame.
        // execute sets state to RENDERING, so the next frames don't queue it again.
        if (state == RenderState.RENDERED && nightMode != reader.isNightMode) {
            setNightMode(reader.isNightMode);
            getLoadTask().execute();
        }
        // The bitmap was read once at the top, so one arriving mid-draw can't change this branch.
        if (shown == null) {
            blankPaint.setColor(reader.isNightMode ? Color.BLACK : Color.WHITE);
            canvas.drawRect(getBounds(), blankPaint);
            return false;
        }
        // A null source rectangle scales the whole bitmap into the page's bounds.
        canvas.drawBitmap(shown, null, getBounds(), paint);
        return true;
    }

    public boolean draw(Canvas canvas, Rect crop, Paint paint) {
        return drawPage(canvas, crop, paint);
    }
}

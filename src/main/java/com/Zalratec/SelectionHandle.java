/*
 * Keeps one handle's point twice: in page units for text order and in view pixels for touches and
 * drawing. The two are set separately, so the caller keeps them in step. Touch tests use the host
 * bitmap's size, or a fixed size until one is set.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A handle at one end of a text selection: its point on the page and in the view, where the
 * host's handle bitmap (doAction 31) hangs below the point.
 */
public class SelectionHandle {
    /**
     * The handle's size in view pixels while the host has given no bitmap.
     */
    private static final int DEFAULT_SIZE = 40;
    private float pageX;
    private float pageY;
    private float viewX;
    private float viewY;
    /**
     * Null until setBitmap is called. While null, nothing is drawn, but hitTest still answers
     * using DEFAULT_SIZE.
     */
    private Bitmap bitmap = null;

    public void setPagePosition(float x, float y) {
        pageX = x;
        pageY = y;
    }

    public void setViewPosition(float x, float y) {
        viewX = x;
        viewY = y;
    }

    public void setScreenPosition(float x, float y) {
        setViewPosition(x, y);
    }

    public float getPageX() {
        return pageX;
    }

    public float getPageY() {
        return pageY;
    }

    /**
     * Whether a touch at the view point takes the handle: within a handle's width beside it and
     * half its height above it to one and a half below.
     */
    public boolean hitTest(float x, float y) {
        float w = bitmap == null ? DEFAULT_SIZE : bitmap.getWidth();
        float h = bitmap == null ? DEFAULT_SIZE : bitmap.getHeight();
        // With no bitmap the box spans viewX ±40 across and viewY − 20 to viewY + 60 down, so it
        // leans below the point, where the bitmap hangs.
        return Math.abs(x - viewX) <= w && y >= viewY - h / 2 && y <= viewY + h * 1.5f;
    }

    public boolean contains(float x, float y) {
        return hitTest(x, y);
    }

    /**
     * Whether the page point lies at or beyond this handle in reading order: on a later line, or
     * on the handle's line and not left of it. Handle points sit on the bottom of their line.
     */
    public boolean isBefore(float x, float y) {
        return y > pageY || (y == pageY && x >= pageX);
    }

    public boolean isBeyond(float x, float y) {
        // Same test as isBefore.
        return isBefore(x, y);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void draw(Canvas canvas) {
        if (bitmap != null) {
            // Centred on viewX, with its top edge at the point.
            canvas.drawBitmap(bitmap, viewX - bitmap.getWidth() / 2f, viewY, null);
        }
    }
}

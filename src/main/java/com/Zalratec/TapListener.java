/*
 * Takes the view but keeps nothing of it; every callback keeps SimpleOnGestureListener's default
 * of returning false.
 */
package com.Zalratec;

import android.view.GestureDetector;

/**
 * The page view's gesture listener: its taps, drags, flings and long presses are handled in
 * onTouchEvent, so it takes the defaults.
 */
public class TapListener extends GestureDetector.SimpleOnGestureListener {

    public TapListener(PDFPageView view) {
    }
}

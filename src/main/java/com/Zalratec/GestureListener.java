/*
 * The widget argument is not stored, so an instance holds no reference to the view.
 */
package com.Zalratec;

import android.view.GestureDetector;

/**
 * The scroll view's gesture listener: its taps, drags, flings and long presses are handled in
 * onTouchEvent, so it takes the defaults.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    public GestureListener(PageWidget widget) {
    }
}

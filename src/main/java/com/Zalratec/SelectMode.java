/*
 * Same values as ViewMode, which the page view uses instead.
 */
package com.Zalratec;

/**
 * Whether the scroll view is only showing pages or has a text selection.
 */
public enum SelectMode {
    Viewing,
    Selecting
}

/*
 * Same values as SelectMode, which the scroll view uses instead.
 */
package com.Zalratec;

/**
 * Whether the page view is only showing pages or has a text selection.
 */
public enum ViewMode {
    Viewing,
    Selecting
}

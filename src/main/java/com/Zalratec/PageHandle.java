/*
 * PageItem.getHandle makes a new one, loading the page again, on each call.
 */
package com.Zalratec;

import com.artifex.mupdf.fitz.Page;

/**
 * A page of the open document, loaded.
 */
public class PageHandle {
    public final Page page;

    PageHandle(Page page) {
        this.page = page;
    }
}

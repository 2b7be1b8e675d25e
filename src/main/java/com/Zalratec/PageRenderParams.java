/*
 * Only two references; PageRenderTask extracts the words through params.widget, not through its
 * own widget field.
 */
package com.Zalratec;

/**
 * What a PageRenderTask works on: the scroll view and its document.
 */
public class PageRenderParams {
    final PageWidget widget;
    final DocumentCodec codec;

    public PageRenderParams(PageWidget widget, DocumentCodec codec) {
        this.widget = widget;
        this.codec = codec;
    }
}

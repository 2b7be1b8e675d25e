/*
 * run checks that the file is readable, then its header, then opens the codec, and each failure
 * has a code of its own. The password case doesn't call openBookFailed and stops with the document
 * held by the codec, leaving finishOpen, package-visible and final, for later. finishOpen builds
 * the pages on the calling thread and hands them over on the UI thread, checking forceQuit at both
 * steps.
 */
package com.Zalratec;

import android.app.Activity;

import java.io.File;

/**
 * Opens the book on the render queue: checks the file, opens the codec, builds the pages and hands
 * them to the main view. A failure tells the host which code fits; a document that needs a
 * password stops until the host sends one (doAction 309).
 */
public class OpenBookTask implements Runnable {
    final PDFReader reader;
    private final String path;

    public OpenBookTask(PDFReader reader, String path) {
        this.reader = reader;
        this.path = path;
    }

    @Override
    public void run() {
        if (!new File(path).canRead()) {
            failed(PDFReader.PDF_PERMISSIONDENIED, "can't read " + path);
            return;
        }
        String header = reader.getPDFHeader(path);
        // A null header counts as an illegal file, the same as one without %PDF.
        if (header == null || !header.contains("%PDF")) {
            failed(PDFReader.PDF_ILLEGALFILE, "no PDF header in " + path);
            return;
        }
        try {
            if (!reader.mCodec.open(path)) {
                reader.notifyErrorCode(PDFReader.PDF_ENCRYPTEDNOTSUPPORT, "password needed", false);
                return;
            }
        } catch (Exception e) {
            failed(PDFReader.PDF_CODECOPENFAILED, String.valueOf(e.getMessage()));
            return;
        }
        finishOpen();
    }

    /**
     * The rest of the open, once the document can be read.
     */
    final void finishOpen() {
        final int count = reader.mCodec.getPageCount();
        // count is also 0 while the document still needs a password, as getPageCount gives.
        if (count <= 0) {
            failed(PDFReader.PDF_PAGECOUNTZERO, "no pages");
            return;
        }
        final PageItem[] pages = new PageItem[count];
        for (int i = 0; i < count; i++) {
            // Checked for each page, so a quit during a long size pass stops early; the pages
            // built so far are dropped.
            if (reader.forceQuit.get()) {
                return;
            }
            pages[i] = new PageItem(reader, i, reader.mCodec.getPageSize(i));
        }
        Activity activity = reader.myActivity;
        // With no activity there is nothing to post to, so the pages are dropped without a
        // callback.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread, since a quit or the loss of the view can come
                // while the post waits.
                if (reader.forceQuit.get() || reader.myMainView == null) {
                    return;
                }
                // The array and count are set before openBookComplete and setPages, so they are in
                // place when the view receives the pages.
                reader.mPageArray = pages;
                reader.mPageCount = count;
                reader.openBookComplete = true;
                reader.myMainView.setPages(pages);
            }
        });
    }

    private void failed(int code, String reason) {
        if (reader.myListener != null) {
            reader.myListener.openBookFailed();
        }
        // openBookFailed comes first, then the error code; only the illegal-file case passes true.
        reader.notifyErrorCode(code, reason, code == PDFReader.PDF_ILLEGALFILE);
    }
}

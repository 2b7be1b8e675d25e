/*
 * Keeps only the reader and reads its codec when run, so whatever codec it holds then is closed.
 */
package com.Zalratec;

/**
 * Closes the document on the render queue, after the work queued before it.
 */
public class ReleaseCodecTask implements Runnable {
    private final PDFReader reader;

    public ReleaseCodecTask(PDFReader reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        reader.mCodec.close();
    }
}

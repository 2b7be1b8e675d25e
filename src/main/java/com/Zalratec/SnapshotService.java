/*
 * Runs one daemon thread that takes page numbers from an unbounded queue in arrival order. It
 * draws each page with codec.renderFitted at the width and height kept by prepare and passes the
 * bitmap to codec.reader. prepare must run before the worker draws, since the thread reads those
 * fields.
 */
package com.Zalratec;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Draws page snapshots, each fitted into the size that prepare took, on a worker thread in the
 * order asked for, and hands each to the host through the reader.
 */
public class SnapshotService implements Runnable {
    private final DocumentCodec codec;
    private final LinkedBlockingQueue<Integer> requests = new LinkedBlockingQueue<Integer>();
    private Thread worker = null;
    private int width;
    private int height;
    private int pageCount;

    public SnapshotService(DocumentCodec codec) {
        this.codec = codec;
    }

    /**
     * Returns whether there is something to draw: a size and at least one page.
     */
    public boolean prepare(int width, int height) {
        this.width = width;
        this.height = height;
        pageCount = codec.getPageCount();
        // The fields are stored even when the result is false.
        return width > 0 && height > 0 && pageCount > 0;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void start() {
        worker = new Thread(this, "snapshot");
        worker.setDaemon(true);
        worker.start();
    }

    public void requestSnapshot(int page) {
        requests.add(page);
    }

    public void stop() {
        // Drops pending pages, then interrupts a take that is waiting, which ends run. A later
        // start makes a fresh thread.
        requests.clear();
        if (worker != null) {
            worker.interrupt();
        }
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                int page = requests.take();
                codec.reader.notifySnapshotReady(page, codec.renderFitted(page, width, height));
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (Throwable e) {
            // Any other failure is reported and ends the thread, so later requests stay in the
            // queue undrawn.
            codec.reader.reportException(e);
        }
    }
}

/*
 * Every subclass goes through one shared executor with a single daemon thread, so tasks run one
 * after another in the order they were queued. start and execute both enqueue; cancel sets a flag
 * and pulls the task off the queue.
 */
package com.Zalratec;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A task on the render queue: one background thread that does the document's work in order, so
 * that the document is read by one thread at a time.
 */
public abstract class BaseRenderTask implements Runnable {

    /**
     * Core and maximum size 1 with an unbounded LinkedBlockingQueue: submissions never block and
     * are not rejected, they wait their turn.
     */
    private static final ThreadPoolExecutor queue = new ThreadPoolExecutor(1, 1, 0,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "PDFRenderQueue");
            // Daemon, so queued renders never keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Volatile because cancel runs on the caller's thread while run reads the flag on the queue
     * thread.
     */
    private volatile boolean cancelled = false;

    public static ThreadPoolExecutor getInstance() {
        return queue;
    }

    public static Executor getExecutor() {
        return queue;
    }

    public void execute() {
        queue.execute(this);
    }

    public void start() {
        execute();
    }

    /**
     * A task that has not started is taken off the queue; one that runs sees isCancelled.
     */
    public void cancel() {
        cancelled = true;
        // remove finds the task only while it is still queued; a running task has to check
        // isCancelled itself, as PageItem's load task does after rendering.
        queue.remove(this);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public final void run() {
        // Skips a task cancelled after it was taken off the queue but before it began, which
        // remove could no longer reach.
        if (!cancelled) {
            doInBackground();
        }
    }

    protected abstract void doInBackground();
}

/*
 * Every method that reads doc takes docLock, a reentrant lock, so calls from different threads
 * never overlap on it. The second copy is guarded instead by the monitor on this, so text and
 * outline reads wait only for each other. close takes the write side of access before docLock, so
 * it waits for renders that called beginAccess and holds off new ones until both copies are gone.
 * prepareForExtract reopens the path saved by open with the last accepted password, so it has an
 * effect only after an open.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.artifex.mupdf.TextWord;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Outline;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.StructuredText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The open document. lock() keeps it to one thread at a time; an access under way
 * (beginAccess/endAccess) holds off close(). The outline and content threads read a second copy
 * of the document, opened by prepareForExtract, so that they don't hold up the pages.
 */
public class DocumentCodec {
    /**
     * Used for reportException when the second copy fails to open.
     */
    final PDFReader reader;
    /**
     * Reentrant, so a thread that already holds it through lock() can call these methods without
     * blocking itself.
     */
    private final ReentrantLock docLock = new ReentrantLock();
    /**
     * The read side is taken by renderPage and beginTextAccess; the write side only by close.
     */
    private final ReentrantReadWriteLock access = new ReentrantReadWriteLock();
    private Document doc;
    /**
     * Guarded by the monitor on this, not by docLock.
     */
    private Document extractDoc;
    private String path;
    /**
     * Replaced only when authenticatePassword succeeds, and handed on to the second copy.
     */
    private String password = "";

    public DocumentCodec(PDFReader reader) {
        this.reader = reader;
    }

    /**
     * Returns false when the document needs a password before it can be read.
     */
    boolean open(String path) throws IOException {
        lock();
        try {
            // Opening again destroys the document held before, inside the lock.
            if (doc != null) {
                doc.destroy();
            }
            doc = Document.openDocument(path);
            this.path = path;
            // needsPassword makes this false, but the document stays held so that
            // authenticatePassword can unlock it.
            return !doc.needsPassword();
        } finally {
            unlock();
        }
    }

    public boolean authenticatePassword(String password) {
        lock();
        try {
            // No document or a wrong password gives false and leaves the saved password as it was.
            if (doc == null || !doc.authenticatePassword(password)) {
                return false;
            }
            this.password = password;
            return true;
        } finally {
            unlock();
        }
    }

    public int getPageCount() {
        lock();
        try {
            // A document still locked counts 0 pages, which OpenBookTask.finishOpen reports as
            // PDF_PAGECOUNTZERO.
            return doc == null || doc.needsPassword() ? 0 : doc.countPages();
        } finally {
            unlock();
        }
    }

    /**
     * The page's unscaled size in points.
     */
    PointF getPageSize(int index) {
        lock();
        try {
            RectF bounds = doc.loadPage(index).getBounds();
            return new PointF(bounds.width(), bounds.height());
        } finally {
            unlock();
        }
    }

    Page loadPage(int index) {
        lock();
        try {
            return doc.loadPage(index);
        } finally {
            unlock();
        }
    }

    /**
     * The page drawn at the scale into a bitmap of the given size; in night mode dark with light
     * text.
     */
    Bitmap renderPage(int index, int width, int height, float scale, boolean nightMode)
            throws IOException {
        // The bitmap is made before any lock is taken, so the allocation doesn't hold up other
        // threads.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The read lock comes before docLock, the same order close takes them in, so the two can't
        // deadlock.
        beginAccess();
        lock();
        try {
            doc.loadPage(index).draw(bitmap, scale);
        } finally {
            unlock();
            endAccess();
        }
        // The inversion runs after both locks are released; it touches only this bitmap.
        if (nightMode) {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                // XOR with 0x00FFFFFF flips red, green and blue and keeps alpha: opaque white
                // 0xFFFFFFFF becomes 0xFF000000, opaque black.
                pixels[i] ^= 0x00FFFFFF;
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return bitmap;
    }

    /**
     * The page drawn as large as fits into width x height.
     */
    Bitmap renderFitted(int index, int width, int height) throws IOException {
        PointF size = getPageSize(index);
        // Example: a 600×800 page into 300×300 gives min(0.5, 0.375) = 0.375, so a 225×300 bitmap.
        float scale = Math.min(width / size.x, height / size.y);
        // Math.max(1, …) keeps a very thin page from asking createBitmap for a zero side.
        return renderPage(index, Math.max(1, Math.round(size.x * scale)),
                Math.max(1, Math.round(size.y * scale)), scale, false);
    }

    /**
     * The page's words by line, each non-space character a word of its own.
     */
    public TextWord[][] getTextWords(int index) throws IOException {
        ArrayList<TextWord[]> lines = new ArrayList<TextWord[]>();
        StructuredText text;
        lock();
        try {
            // Only the extraction holds the lock; walking the structured text afterwards needs no
            // document access.
            text = doc.loadPage(index).toStructuredText();
        } finally {
            unlock();
        }
        for (StructuredText.TextBlock block : text.getBlocks()) {
            for (StructuredText.TextLine line : block.lines) {
                ArrayList<TextWord> words = new ArrayList<TextWord>();
                for (StructuredText.TextChar c : line.chars) {
                    // 0x20 is the space: spaces are dropped, and every other character,
                    // punctuation too, becomes a one-character TextWord.
                    if (c.c != 0x20) {
                        TextWord word = new TextWord();
                        word.add(c);
                        words.add(word);
                    }
                }
                // A line of only spaces adds no row, so the result has no empty rows.
                if (words.size() > 0) {
                    lines.add(words.toArray(new TextWord[words.size()]));
                }
            }
        }
        return lines.toArray(new TextWord[lines.size()][]);
    }

    /**
     * The boxes of the text on the page, in page units; null where it doesn't stand.
     */
    List<RectF> search(int index, String text) throws IOException {
        lock();
        try {
            RectF[] hits = doc.loadPage(index).search(text);
            // null, not an empty list, when nothing is found, so callers test for null.
            return hits.length == 0 ? null : Arrays.asList(hits);
        } finally {
            unlock();
        }
    }

    public void prepareForExtract() {
        // The monitor lets concurrent callers open only one copy; once it exists, later calls do
        // nothing.
        synchronized (this) {
            // path is null before the first open, and then nothing happens.
            if (extractDoc == null && path != null) {
                try {
                    extractDoc = Document.openDocument(path);
                    extractDoc.authenticatePassword(password);
                } catch (IOException e) {
                    reader.reportException(e);
                }
            }
        }
    }

    /**
     * Synchronized on the same monitor as prepareForExtract and close, so the outline and content
     * threads take turns on the copy.
     */
    synchronized Outline[] getOutline() throws IOException {
        return extractDoc.loadOutline();
    }

    synchronized String getPageText(int index) throws IOException {
        return extractDoc.loadPage(index).toStructuredText().asText();
    }

    /**
     * Waits for the accesses under way, then closes both copies of the document.
     */
    void close() {
        // Write lock first: it waits until every beginAccess has had its endAccess, then blocks
        // new ones while both copies are destroyed.
        access.writeLock().lock();
        lock();
        try {
            if (doc != null) {
                doc.destroy();
                doc = null;
            }
            // The monitor also waits out a getOutline or getPageText under way on the second copy.
            synchronized (this) {
                if (extractDoc != null) {
                    extractDoc.destroy();
                    extractDoc = null;
                }
            }
        } finally {
            unlock();
            access.writeLock().unlock();
        }
    }

    /**
     * Each lock() needs a matching unlock() on the same thread, since ReentrantLock counts holds.
     */
    public void lock() {
        docLock.lock();
    }

    public void unlock() {
        docLock.unlock();
    }

    public void beginAccess() {
        access.readLock().lock();
    }

    public void endAccess() {
        access.readLock().unlock();
    }

    /**
     * Text access shares the read side with rendering, so it also holds off close.
     */
    public void beginTextAccess() {
        beginAccess();
    }

    public void endTextAccess() {
        endAccess();
    }
}

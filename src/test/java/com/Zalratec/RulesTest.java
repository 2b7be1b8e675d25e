/*
 * Checks rules the reader rests on, with no host: which text SelectionOverlay takes from a
 * rectangle over made-up lines, SelectionHandle's reading-order tests, and DocumentCodec.close
 * waiting for an access under way.
 */
package com.Zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.artifex.mupdf.TextWord;
import com.artifex.mupdf.fitz.StructuredText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The selection rules and the document's guards that the reader rests on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));

    /** A line of one-character words 10 wide and 10 high from x 0; a space leaves a gap. */
    static TextWord[] line(float top, String text) {
        // Each character is its own word: "ab cd" gives a at x 0–10, b at 10–20, c at 30–40 and d
        // at 40–50, with the space leaving 20–30 empty.
        ArrayList<TextWord> words = new ArrayList<TextWord>();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != ' ') {
                StructuredText.TextChar c = new StructuredText.TextChar();
                c.c = text.charAt(i);
                c.bbox = new RectF(i * 10, top, i * 10 + 10, top + 10);
                TextWord word = new TextWord();
                word.add(c);
                words.add(word);
            }
        }
        return words.toArray(new TextWord[0]);
    }

    String select(TextWord[][] lines, float x0, float y0, float x1, float y1) {
        SelectionOverlay overlay = new SelectionOverlay();
        return overlay.drawSelection(canvas, lines, new RectF(x0, y0, x1, y1))
                ? overlay.getSelectedText() : null;
    }

    @Test
    public void selectionTakesWordsInReadingOrder() {
        TextWord[][] lines = {line(0, "ab cd"), line(20, "ef")};
        // A point in c takes cd, whose boxes touch, and a point in the gap takes nothing. From b
        // to past the second line gives b cd, with the gap as a space, then ef after a newline. A
        // reversed rectangle selects the same as the forward one.
        assertEquals("cd", select(lines, 35, 5, 35, 5));
        assertEquals(null, select(lines, 25, 5, 25, 5));
        assertEquals("b cd\nef", select(lines, 12, 5, 55, 25));
        assertEquals("b cd", select(lines, 45, 5, 12, 5));
        assertEquals(select(lines, 12, 5, 45, 5), select(lines, 45, 5, 12, 5));
    }

    @Test
    public void handlesCompareInReadingOrder() {
        SelectionHandle handle = new SelectionHandle();
        // From a handle at (20, 10), a point further right on its row or on a lower row lies after
        // it, and a point to its left does not.
        handle.setPagePosition(20, 10);
        assertTrue(handle.isBefore(30, 10));
        assertTrue(handle.isBefore(0, 20));
        assertFalse(handle.isBefore(10, 10));
        assertFalse(handle.isBeyond(90, 5));
    }

    @Test
    public void closingWaitsForTheAccessUnderWay() throws Exception {
        DocumentCodec codec = new DocumentCodec(new PDFReader());
        codec.open(Host.pdf("Hello").getPath());
        // This thread holds an access while close runs on another. After 300 ms close must still
        // be waiting with the page count unchanged, and it finishes only after endAccess, leaving
        // 0 pages.
        codec.beginAccess();
        Thread closer = new Thread(codec::close);
        closer.start();
        closer.join(300);
        assertTrue(closer.isAlive());
        assertEquals(1, codec.getPageCount());
        codec.endAccess();
        closer.join();
        assertEquals(0, codec.getPageCount());
    }
}

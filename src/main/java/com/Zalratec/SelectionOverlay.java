/*
 * Holds the page-to-view transform from setTransform and maps every page-unit box through it
 * before drawing. drawSelection turns a point, or a pair of corners, into a {line, word} range
 * over the page's word lines. It highlights that range and keeps its text and end points for the
 * getters. The getters return the last successful selection, and null before there is one. Search
 * hits use the same mapping.
 */
package com.Zalratec;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.artifex.mupdf.TextWord;

import java.util.List;

/**
 * Draws text selections and search hits over a page. Everything comes in page units and is drawn
 * through the page's transform (its scale and its place in the view).
 */
public class SelectionOverlay {
    private final Paint selectionPaint = fill(0x553399FF);
    private final Paint hitPaint = fill(0x66FFD700);
    private final Paint currentHitPaint = fill(0x99FF6600);
    /**
     * The mapping is view = offset + page × scale, and it is the identity until setTransform is
     * called.
     */
    private float scale = 1;
    private float left = 0;
    private float top = 0;
    /**
     * These hold the results of the last drawSelection that returned true; a call that returns
     * false leaves them as they were.
     */
    private String selectedText = "";
    private PointF startPoint = null;
    private PointF endPoint = null;
    private PointF topLeft = null;

    private static Paint fill(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * Nothing here depends on the view's size: the canvas clips what lies outside.
     */
    public void setViewSize(int width, int height) {
    }

    public void setTransform(float scale, float left, float top) {
        this.scale = scale;
        this.left = left;
        this.top = top;
    }

    public void setPageTransform(float scale, float left, float top) {
        setTransform(scale, left, top);
    }

    private RectF toView(RectF r) {
        // Example: with scale 2, left 10 and top 0, page x 5 maps to view x 20.
        return new RectF(left + r.left * scale, top + r.top * scale, left + r.right * scale,
                top + r.bottom * scale);
    }

    /**
     * Whether b stands apart from a, the word before it on the line: a gap wider than a sixth of
     * a's height is a space.
     */
    private static boolean apart(RectF a, RectF b) {
        // Example: a word 12 high needs a gap of more than 2 to count as a space, so boxes 1 apart
        // join into one word.
        return b.left - a.right > a.height() / 6;
    }

    /**
     * Highlights the words from the selection's start corner (left, top) to its end corner
     * (right, bottom) in reading order, both corners in page units. A selection that is a single
     * point takes the whole word under it. Returns whether anything is selected.
     */
    public boolean drawSelection(Canvas canvas, TextWord[][] lines, RectF selection) {
        int[] from;
        int[] to;
        // Equal corners mean a single point rather than a dragged range.
        if (selection.left == selection.right && selection.top == selection.bottom) {
            from = wordAt(lines, selection.left, selection.top);
            if (from == null) {
                return false;
            }
            to = from.clone();
            TextWord[] line = lines[from[0]];
            // The range widens to neighbours with no space gap between them, so a word split into
            // several boxes is taken whole.
            while (from[1] > 0 && !apart(line[from[1] - 1], line[from[1]])) {
                from[1]--;
            }
            while (to[1] < line.length - 1 && !apart(line[to[1]], line[to[1] + 1])) {
                to[1]++;
            }
        } else {
            // The range runs from the first word at or after the start corner to the last word at
            // or before the end corner.
            from = firstFrom(lines, selection.left, selection.top);
            to = lastUpTo(lines, selection.right, selection.bottom);
            // An empty or reversed range, as from dragging up or left, is retried with the corners
            // swapped.
            if (from == null || to == null || compare(from, to) > 0) {
                from = firstFrom(lines, selection.right, selection.bottom);
                to = lastUpTo(lines, selection.left, selection.top);
            }
            // If neither order finds a word, nothing is drawn and the earlier results stay.
            if (from == null || to == null || compare(from, to) > 0) {
                return false;
            }
        }
        StringBuilder text = new StringBuilder();
        TextWord previous = null;
        for (int l = from[0]; l <= to[0]; l++) {
            int first = l == from[0] ? from[1] : 0;
            int last = l == to[0] ? to[1] : lines[l].length - 1;
            for (int w = first; w <= last; w++) {
                TextWord word = lines[l][w];
                // The first word of each later line gets a newline. Within a line only a real gap
                // adds a space: "foo" and "bar" 4 apart at height 12 give "foo bar".
                if (previous != null) {
                    if (w == first) {
                        text.append('\n');
                    } else if (apart(previous, word)) {
                        text.append(' ');
                    }
                }
                text.append(word.text);
                canvas.drawRect(toView(word), selectionPaint);
                previous = word;
            }
        }
        TextWord first = lines[from[0]][from[1]];
        TextWord last = lines[to[0]][to[1]];
        selectedText = text.toString();
        startPoint = new PointF(first.left, first.bottom);
        endPoint = new PointF(last.right, last.bottom);
        topLeft = new PointF(first.left, first.top);
        return true;
    }

    private static int compare(int[] a, int[] b) {
        // Orders {line, word} pairs by line, then by word; a negative result means a comes first.
        return a[0] != b[0] ? a[0] - b[0] : a[1] - b[1];
    }

    private static float lineTop(TextWord[] line) {
        // Reads line[0], so every line must hold at least one word.
        float top = line[0].top;
        for (TextWord word : line) {
            top = Math.min(top, word.top);
        }
        return top;
    }

    private static float lineBottom(TextWord[] line) {
        float bottom = line[0].bottom;
        for (TextWord word : line) {
            bottom = Math.max(bottom, word.bottom);
        }
        return bottom;
    }

    /**
     * {line, word} of the word whose box holds the point, or null.
     */
    private static int[] wordAt(TextWord[][] lines, float x, float y) {
        for (int l = 0; l < lines.length; l++) {
            for (int w = 0; w < lines[l].length; w++) {
                TextWord word = lines[l][w];
                // The point is matched against the word's own horizontal extent but the whole
                // line's vertical extent. A point between two words on a line hits nothing.
                if (x >= word.left && x <= word.right && y >= lineTop(lines[l])
                        && y <= lineBottom(lines[l])) {
                    return new int[]{l, w};
                }
            }
        }
        return null;
    }

    /**
     * {line, word} of the first word at or after the point in reading order, or null.
     */
    private static int[] firstFrom(TextWord[][] lines, float x, float y) {
        for (int l = 0; l < lines.length; l++) {
            // Lines that end above the point are passed over.
            if (lineBottom(lines[l]) < y) {
                continue;
            }
            for (int w = 0; w < lines[l].length; w++) {
                // A line that starts below the point yields its first word. On the point's own
                // line it takes the first word whose centre is at or right of x. If no word
                // qualifies, the next line's first word is taken.
                if (lineTop(lines[l]) > y || lines[l][w].centerX() >= x) {
                    return new int[]{l, w};
                }
            }
        }
        return null;
    }

    /**
     * {line, word} of the last word at or before the point in reading order, or null.
     */
    private static int[] lastUpTo(TextWord[][] lines, float x, float y) {
        for (int l = lines.length - 1; l >= 0; l--) {
            // Mirrors firstFrom, walking lines and words backwards. Lines that start below the
            // point are skipped, a line that ends above it yields its last word, and on the
            // point's own line it takes the last word whose centre is at or left of x.
            if (lineTop(lines[l]) > y) {
                continue;
            }
            for (int w = lines[l].length - 1; w >= 0; w--) {
                if (lineBottom(lines[l]) < y || lines[l][w].centerX() <= x) {
                    return new int[]{l, w};
                }
            }
        }
        return null;
    }

    public String getSelectedText() {
        return selectedText;
    }

    /**
     * The start handle's point: the bottom-left of the first word selected.
     */
    public PointF getStartPoint() {
        return startPoint;
    }

    public PointF getStartHandlePoint() {
        return getStartPoint();
    }

    /**
     * The end handle's point: the bottom-right of the last word selected.
     */
    public PointF getEndPoint() {
        return endPoint;
    }

    public PointF getSelectionEnd() {
        return getEndPoint();
    }

    /**
     * The top-left corner of the first word selected.
     */
    public PointF getTopLeft() {
        return topLeft;
    }

    public PointF getSelectionStart() {
        return getTopLeft();
    }

    /**
     * Highlights the hits, in page units; the one at selected stands apart.
     */
    public void drawSearchHits(Canvas canvas, List hits, int selected) {
        for (int i = 0; i < hits.size(); i++) {
            // Each hit is cast to RectF, so the list must hold only page-unit RectF boxes.
            canvas.drawRect(toView((RectF) hits.get(i)), i == selected ? currentHitPaint : hitPaint);
        }
    }
}

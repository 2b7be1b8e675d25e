/*
 * Runs a search through doAction and waits for its result callbacks, then checks the counts and
 * drawn highlights. It steps through the hits both ways with wrap-around, clears the search, and
 * tries a miss and empty text.
 */
package com.Zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Finding text through the document. */
@RunWith(RobolectricTestRunner.class)
public class FindTest {

    /** The top-left pixel of hit i on page p, as drawn. */
    static int hitPixel(Host host, Bitmap screen, int p, int i) {
        PageItem page = host.reader.mPageArray[p];
        RectF hit = (RectF) ((PageWidget) host.view()).searchHits[p].get(i);
        // Maps the hit's page-unit corner to the screen by the page's left, top and scale, minus
        // the scroll; the +1 lands just inside the box.
        return screen.getPixel((int) (page.getLeft() + hit.left * page.getScale()) + 1,
                (int) (page.getTop() + hit.top * page.getScale()) + 1 - host.view().getScrollY());
    }

    static void find(Host host, String text) {
        int before = host.all(101).size();
        host.reader.doAction(321, Host.bundle("find_text", text), null);
        // A search produces more than one callback 101, so the helper waits for two new ones
        // beyond the earlier count.
        host.waitFor(() -> host.all(101).size() > before + 1);
    }

    @Test
    public void findsEveryHitAndStepsThroughThemInOrder() throws Exception {
        Host host = new Host().open(Host.pdf("Alpha one alpha", "nothing here", "last alpha"));
        PageWidget widget = (PageWidget) host.view();
        // Matches ignore case: Alpha, alpha and alpha give three hits across the pages.
        find(host, "alpha");
        assertEquals(0, host.data(101).getInt("find_curIdx"));
        assertEquals(3, host.data(101).getInt("find_total"));
        host.settle();
        Bitmap screen = host.draw();
        // The current hit is painted differently from the other hit on the same page.
        assertNotEquals(hitPixel(host, screen, 0, 0), hitPixel(host, screen, 0, 1));
        // Two steps forward reach the hit on the last page. The view scrolls so that at least 60
        // px of that page's top show.
        host.reader.doAction(323, null, null);
        host.reader.doAction(323, null, null);
        assertEquals(2, widget.hitIndex);
        int top = widget.getScrollY();
        PageItem last = host.reader.mPageArray[2];
        assertTrue(top <= last.getTop() && top + widget.getViewHeight() >= last.getTop() + 60);
        // Stepping forward from the last hit wraps to 0, and action 322 steps back, wrapping to 2.
        host.reader.doAction(323, null, null);
        assertEquals(0, widget.hitIndex);
        host.reader.doAction(322, null, null);
        assertEquals(2, widget.hitIndex);
        // Action 310 with false clears the search: the total becomes -1 and no hits are kept.
        host.reader.doAction(310, false, null);
        assertEquals(-1, host.data(101).getInt("find_total"));
        assertNull(widget.searchHits);
        find(host, "zebra");
        assertEquals(0, host.data(101).getInt("find_total"));
        // Empty text reports index -1 at once, without waiting.
        host.reader.doAction(321, Host.bundle("find_text", ""), null);
        assertEquals(-1, host.data(101).getInt("find_curIdx"));
        host.finish();
    }
}

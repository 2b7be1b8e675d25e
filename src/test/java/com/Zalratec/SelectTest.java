/*
 * Selects text end to end through a Host. A long press on a word must report it in callback 20
 * with its box, dragging the end handle must widen the selection, and action 33 must end it, both
 * in the scrolling PageWidget and after action 22 switches to page mode.
 */
package com.Zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Selecting text by long press and handles, in both views. */
@RunWith(RobolectricTestRunner.class)
public class SelectTest {

    /** Helvetica 24 from x 72: "Hello " ends at 133.3, "world" at 190.7, " again" at 256.1. */
    static final String TEXT = "Hello world again\nSecond line here";

    /** The view point of a point on the current page, in page units. */
    static float[] at(Host host, float x, float y) {
        // Maps page units to view pixels: at scale 1.5, with the page at left 0 and no scroll, x
        // 162 lands at 243.
        BaseScrollView view = host.view();
        PageItem page = host.reader.mPageArray[view.getCurrentPage()];
        return new float[]{page.getPageLeft() + x * page.getScale() - view.getScrollX(),
                page.getPageTop() + y * page.getScale() - view.getScrollY()};
    }

    static void longPress(Host host, float[] p) {
        host.touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        // The finger stays down for 150 ms of looper time, and callers lift it later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    @Test
    public void selectsTheWordUnderALongPressAndDragsItsEndInScrollMode() throws Exception {
        Host host = new Host().open(Host.pdf(TEXT));
        host.settle();
        host.reader.doAction(31, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), null);
        PageWidget widget = (PageWidget) host.view();
        // x 162 is inside "world", and y 85 is just above the first baseline, which lies 92 from
        // the page top.
        longPress(host, at(host, 162, 85));
        host.waitFor(() -> widget.textWords != null);
        host.draw();
        host.touch(MotionEvent.ACTION_UP, 0, 0);
        assertEquals("world", host.data(20).getString("selectContent"));
        assertTrue(host.data(20).getInt("right") > host.data(20).getInt("left"));
        // Just after "world" ends at 190.7 and below the baseline, where the test expects the end
        // handle; touching there gives callback 21.
        float[] end = at(host, 191, 98);
        host.touch(MotionEvent.ACTION_DOWN, end[0], end[1]);
        assertEquals(1, host.count(21));
        // Just past " again", which ends at 256.1; the test adds selectionOffset to the touch y
        // and expects the selection's end to land after "again".
        float[] to = at(host, 258, 85);
        host.touch(MotionEvent.ACTION_MOVE, to[0], to[1] + widget.selectionOffset);
        host.draw();
        host.touch(MotionEvent.ACTION_UP, to[0], to[1] + widget.selectionOffset);
        assertEquals("world again", host.data(20).getString("selectContent"));
        host.reader.doAction(33, null, null);
        assertEquals(2, host.count(21));
        assertFalse(widget.isSelecting());
        host.finish();
    }

    @Test
    public void selectsInPageModeAndExitsWithCallback23() throws Exception {
        Host host = new Host().open(Host.pdf(TEXT));
        host.reader.doAction(22, null, null);
        host.settle();
        // x 112 falls in "Second", and y 115 is above the second baseline at 122.
        longPress(host, at(host, 112, 115));
        host.waitFor(() -> host.count(20) > 0);
        host.touch(MotionEvent.ACTION_UP, 0, 0);
        assertEquals("Second", host.data(20).getString("selectContent"));
        assertEquals(1, host.count(22));
        host.reader.doAction(33, null, null);
        assertEquals(1, host.count(23));
        host.ask(20000, null);
        host.finish();
    }
}

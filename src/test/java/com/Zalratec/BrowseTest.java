/*
 * Drives PDFReader through the Host helper. Each test opens small generated PDFs, feeds actions,
 * touches and pinches, then checks scroll state, page geometry, drawn pixels and the callbacks
 * Host recorded. tearDown sends doAction 20000 while a PDFPageView is showing, then finishes the
 * host.
 */
package com.Zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Scrolling, jumping, page mode, zoom, night mode, size change and taps. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Each test must assign this before anything can fail, since tearDown reads it.
     */
    Host host;

    /**
     * Three pages, each holding one line of text.
     */
    static File threePages() throws Exception {
        return Host.pdf("Page one", "Page two", "Page three");
    }

    @After
    public void tearDown() {
        // This is the same call that leaves page mode in the page-mode test, so the host ends in
        // the scroll view.
        if (host.reader.getMainView() instanceof PDFPageView) {
            host.ask(20000, null);
        }
        host.finish();
    }

    @Test
    public void scrollsFromTheTitleBandToTheLastPage() throws Exception {
        host = new Host();
        // Bands of 40 above and 20 below are set before opening. The first page then starts with
        // scrollY at -40, below the title band.
        host.reader.doAction(58, Host.bundle("extra_title_height", 40, "extra_bottom_height", 20), null);
        host.open(threePages()).settle();
        assertEquals(-40, host.view().getScrollY());
        assertTrue(host.reader.isDocumentTop());
        host.drag(160, 300, 160, 100);
        // Dragging 200 px up scrolls more than 100 px and leaves the document top.
        assertTrue(host.view().getScrollY() > 100);
        assertFalse(host.reader.isDocumentTop());
        assertTrue(host.count("scrollBegin") > 0 && host.count("scroll") > 0);
        assertTrue(host.data(50).containsKey("touch_ratio"));
        // Four full-height drags, each settled, reach the last page. cur_page counts from one, so
        // 3 means index 2.
        for (int i = 0; i < 4; i++) {
            host.drag(160, 380, 160, 20);
            host.settle();
        }
        assertEquals(3, host.data(1).getInt("cur_page"));
        // Callback 14 arrives exactly once across all this scrolling.
        assertEquals(1, host.count(14));
        assertTrue(host.reader.mPageArray[2].isLoaded());
        assertTrue(host.count("scrollEnd") > 0);
    }

    @Test
    public void flingStoppedAtTheEndMovesTheTitleOffsetByTheDistanceScrolled() throws Exception {
        host = new Host();
        host.reader.doAction(58, Host.bundle("extra_title_height", 100), null);
        host.open(threePages()).settle();
        // Scrolls down, then 80 px back up, so the next drag starts short of the end.
        host.drag(160, 380, 160, 20);
        host.settle();
        host.drag(160, 200, 160, 280);
        host.settle();
        int start = host.view().getScrollY();
        // The drag reaches the end and the fling after it stops there at once; its callback 50,
        // before the one that settles the band, carries the offset moved by what was scrolled.
        host.drag(160, 300, 160, 200);
        host.settle();
        List<Object> offsets = host.all(50);
        float atStop = ((Bundle) offsets.get(offsets.size() - 2)).getFloat("touch_y");
        // The value checked is the second-to-last callback 50. Worked: with start 500 and a final
        // scrollY of 580, the expected offset is -100 + 80 = -20.
        assertEquals(-100 + host.view().getScrollY() - start, atStop, 0);
    }

    @Test
    public void jumpsAndReopensAtTheSavedPlace() throws Exception {
        File pdf = threePages();
        host = new Host().open(pdf);
        // Progress 1 with jumppage moves to index 1 and puts that page's top 5 px below the view's
        // top.
        host.reader.doAction(307, Host.bundle("progress", 1, "jumppage", true), null);
        assertEquals(1, host.view().getCurrentPage());
        int y = host.view().getScrollY();
        assertEquals(host.reader.mPageArray[1].getTop() - 5, y);
        Bundle saved = new Bundle();
        // Action 8 fills saved with the current place.
        host.reader.doAction(8, null, saved);
        host.finish();
        host = new Host();
        // Given saved before the next open, action 7 restores the same place, within 1 px.
        host.reader.doAction(7, saved, null);
        host.open(pdf);
        assertEquals(y, host.view().getScrollY(), 1);
    }

    @Test
    public void pageModeShowsWholePagesAndTurnsThemByDragging() throws Exception {
        host = new Host().open(threePages());
        // Action 22 swaps in a PDFPageView and asks for portrait; action 15 sets its background.
        host.reader.doAction(22, null, null);
        host.reader.doAction(15, Host.bundle("bgColor", Color.BLUE), null);
        host.settle();
        BaseScrollView view = host.view();
        assertTrue(view instanceof PDFPageView);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
        assertEquals(Color.BLUE, ((ColorDrawable) view.getBackground()).getColor());
        PageItem page = host.reader.mPageArray[0];
        // The first page is fitted whole inside the view.
        assertTrue(page.getWidth() <= view.getWidth() && page.getHeight() <= view.getHeight());
        // A short drag held still before lifting snaps back (released while moving, it flings).
        host.touch(MotionEvent.ACTION_DOWN, 200, 200);
        host.touch(MotionEvent.ACTION_MOVE, 180, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        host.touch(MotionEvent.ACTION_UP, 180, 200);
        host.settle();
        assertEquals(0, view.getCurrentPage());
        // A 200 px drag to the left turns to the next page. The host is told page 2, counting from
        // one, and the view scrolls to 5 px before that page's left edge.
        host.drag(300, 200, 100, 200);
        host.settle();
        assertEquals(1, view.getCurrentPage());
        assertEquals(2, host.data(1).getInt("cur_page"));
        assertEquals(host.reader.mPageArray[1].getPageLeft() - 5, view.getScrollX());
        // The first action 20000 reports handleBack while leaving page mode and keeps page 1. A
        // second one reports false, since nothing is left to leave.
        assertTrue(host.ask(20000, null).getBoolean("handleBack"));
        assertTrue(host.view() instanceof PageWidget);
        assertEquals(1, host.view().getCurrentPage());
        assertFalse(host.ask(20000, null).getBoolean("handleBack"));
    }

    @Test
    public void browserModeChosenBeforeOpeningShowsPageMode() throws Exception {
        host = new Host();
        // Chosen before opening, page mode is shown directly and draws text into the top-left
        // area.
        host.reader.doAction(10002, Host.bundle("mode", PDFReader.BROWSER_MODE_PAGE), null);
        host.open(threePages()).settle();
        assertTrue(host.view() instanceof PDFPageView);
        assertTrue(Host.dark(host.draw(), 10, 20, 160, 80) > 50);
    }

    @Test
    public void browserModeSwitchedOnAnOpenDocumentKeepsItsPages() throws Exception {
        host = new Host().open(threePages());
        host.reader.doAction(307, Host.bundle("progress", 1, "jumppage", true), null);
        host.reader.doAction(10002, Host.bundle("mode", PDFReader.BROWSER_MODE_PAGE), null);
        host.settle();
        assertTrue(host.view() instanceof PDFPageView);
        assertEquals(1, host.view().getCurrentPage());
        assertTrue(Host.dark(host.draw(), 10, 20, 160, 80) > 50);
        // Switching back also keeps page 1, and callback 210 never fires across both switches.
        host.reader.doAction(10002, Host.bundle("mode", PDFReader.BROWSER_MODE_SCROLL), null);
        host.settle();
        assertTrue(host.view() instanceof PageWidget);
        assertEquals(1, host.view().getCurrentPage());
        assertEquals(0, host.count(210));
    }

    @Test
    public void pinchZoomsEitherView() throws Exception {
        host = new Host().open(threePages());
        host.settle();
        // A two-finger spread: scaleBegin fires once and scaleEnd carries the new zoom.
        host.pinch(160, 200, 180, 300);
        assertEquals(1, host.count("scaleBegin"));
        float zoom = (Float) host.last("scaleEnd")[1];
        assertTrue(zoom > 1.2f);
        // Page width follows the zoom. The width is 310 unzoomed in this view, so a zoom of 1.3
        // would give 403, within 2.
        assertEquals(Math.round(310 * zoom), host.reader.mPageArray[0].getWidth(), 2);
        host.settle();
        assertTrue(host.reader.mPageArray[0].isLoaded());
        // The same gesture in the page view zooms it too, making two scaleEnd callbacks across
        // both views.
        host.reader.doAction(22, null, null);
        host.settle();
        host.pinch(160, 200, 180, 300);
        assertTrue(((PDFPageView) host.view()).zoom > 1.2f);
        assertEquals(2, host.count("scaleEnd"));
    }

    @Test
    public void zoomedScrollViewStaysWithinItsPagesAndKeepsItsPlaceOnRelayout() throws Exception {
        host = new Host().open(threePages());
        host.pinch(160, 200, 180, 300);
        PageWidget view = (PageWidget) host.view();
        // Once zoomed, the pages are wider than the view, so a 150 px drag to the left scrolls
        // past 100.
        host.drag(250, 200, 100, 200);
        int x = view.getScrollX();
        assertTrue(x > 100);
        // Reporting the same size again lays the pages out again and keeps scrollX within 1 px.
        host.reader.doAction(3, Host.bundle("view_width", view.getWidth(), "view_height", view.getHeight()), null);
        assertEquals(x, view.getScrollX(), 1);
        for (int i = 0; i < 3; i++) {
            host.drag(160, 380, 160, 20);
            host.settle();
        }
        // At the bottom, a further 40 px drag cannot pass the end, so scrollY stays at content
        // height minus view height.
        host.drag(160, 300, 160, 260);
        assertEquals(view.getContentHeight() - view.getHeight(), view.getScrollY());
    }

    @Test
    public void nightModeDrawsPagesDarkAndBack() throws Exception {
        host = new Host().open(threePages());
        host.settle();
        host.reader.setNightMode(true);
        host.settle();
        // In night mode the blank page area is black and the text area has many dark pixels.
        // Turned off, the same pixel is white again.
        assertEquals(Color.BLACK, host.draw().getPixel(160, 300));
        assertTrue(Host.dark(host.draw(), 10, 30, 160, 60) > 1500);
        host.reader.setNightMode(false);
        host.settle();
        assertEquals(Color.WHITE, host.draw().getPixel(160, 300));
    }

    @Test
    public void viewSizeChangeLaysThePagesOutAgain() throws Exception {
        host = new Host().open(threePages());
        // In portrait, a view 200 wide gives a page 190 wide. After landscape is requested, 300 by
        // 400 gives 390.
        host.reader.doAction(3, Host.bundle("view_width", 200, "view_height", 300), null);
        assertEquals(190, host.reader.mPageArray[0].getWidth());
        host.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        host.reader.doAction(3, Host.bundle("view_width", 300, "view_height", 400), null);
        assertEquals(390, host.reader.mPageArray[0].getWidth());
    }

    @Test
    public void singleTapReachesTheHost() throws Exception {
        host = new Host().open(threePages());
        host.touch(MotionEvent.ACTION_DOWN, 100, 120);
        host.touch(MotionEvent.ACTION_UP, 100, 120);
        // The tap callback carries the touch's x, then its y.
        assertEquals(100, host.last("tap")[1]);
        assertEquals(120, host.last("tap")[2]);
        assertNotEquals(null, host.last("tap"));
    }
}

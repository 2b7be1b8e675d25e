/*
 * Builds a three-page PDF with PDFBox whose outline has a nested entry. Through the Host helper it
 * checks the outline callback and its current-entry mark, text extraction with its progress
 * callbacks, and fitted page snapshots.
 */
package com.Zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.mtt.external.reader.PDFOutlineData;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The outline, the text and page snapshots. */
@RunWith(RobolectricTestRunner.class)
public class ExtractTest {

    /**
     * Adds an outline item titled title under parent, with a page-fit destination on page index
     * page.
     */
    static void entry(PDDocument doc, PDOutlineNode parent, String title, int page) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        PDPageFitDestination dest = new PDPageFitDestination();
        dest.setPage(doc.getPage(page));
        item.setDestination(dest);
        parent.addLast(item);
    }

    static Host openWithOutline() throws Exception {
        return new Host().open(Host.pdf(doc -> {
            PDDocumentOutline outline = new PDDocumentOutline();
            doc.getDocumentCatalog().setDocumentOutline(outline);
            entry(doc, outline, "One", 0);
            entry(doc, outline, "Two", 1);
            // Nested under Two, which is the outline's last child at this point.
            entry(doc, outline.getLastChild(), "Two more", 1);
            entry(doc, outline, "Three", 2);
        }, "First text", "Second text", "Third text"));
    }

    @Test
    public void givesTheOutlineWithTheCurrentEntryMarked() throws Exception {
        Host host = openWithOutline();
        host.reader.doAction(307, Host.bundle("progress", 1, "jumppage", true), null);
        host.reader.doAction(308, null, null);
        // The test waits for callback 205 before reading the outline.
        host.waitFor(() -> host.count(205) > 0);
        assertTrue(host.data(204).getBoolean("bflag"));
        List<?> outline = (List<?>) host.last(205)[1];
        // Each entry prints as its depth, title and page index. On page index 1 the mark goes to
        // the nested Two more, not to Two.
        assertEquals("[0 One p0, 0 Two p1, * 1 Two more p1, 0 Three p2]", outline.toString());
        host.reader.doAction(307, Host.bundle("progress", 0, "jumppage", true), null);
        host.reader.doAction(308, null, null);
        // This time callback 205 is counted without waiting.
        assertEquals(2, host.count(205));
        // The list from the first callback now marks One, the entry for page 0.
        assertTrue(((PDFOutlineData) outline.get(0)).isCurrOutline());
        host.finish();
    }

    @Test
    public void extractsTheTextOfEveryPageWithProgress() throws Exception {
        Host host = openWithOutline();
        host.reader.doAction(201, null, null);
        host.waitFor(() -> host.count(202) > 0);
        // Progress comes per page as whole percents: 100/3 gives 33, then 66, then 100.
        assertEquals(List.of(33, 66, 100), host.all(203));
        // The pages' text is joined, with a newline after each page.
        assertEquals("First text\nSecond text\nThird text\n", host.last(202)[1]);
        host.reader.doAction(201, null, null);
        host.reader.doAction(201, null, null);
        // Two requests sent back to back produce a single callback 207.
        assertEquals(1, host.count(207));
        host.finish();
    }

    @Test
    public void drawsSnapshotsOfTheRequestedPagesWithinTheSize() throws Exception {
        Host host = openWithOutline();
        host.reader.doAction(313, Host.bundle("snapshot_width", 200, "snapshot_height", 200), null);
        // Callback 208 reports all three pages.
        assertEquals(3, host.data(208).getInt("snapshot_count"));
        // Page 7 lies beyond the three pages, so only pages 2 and 0 come back, in the order asked.
        host.reader.doAction(314, new int[]{2, 7, 0}, null);
        host.waitFor(() -> host.count(209) == 2);
        List<Object> shots = host.all(209);
        assertEquals(2, ((Bundle) shots.get(0)).getInt("snapshot_index"));
        assertEquals(0, ((Bundle) shots.get(1)).getInt("snapshot_index"));
        Bitmap shot = ((Bundle) shots.get(0)).getParcelable("snapshot");
        // Fitted into 200 by 200 by its height, the shot is narrower than 200 and has dark text
        // near the top.
        assertEquals(200, shot.getHeight());

        assertTrue(shot.getWidth() < 200 && Host.dark(shot, 0, 0, shot.getWidth(), 40) > 10);
        host.reader.doAction(315, null, null);
        host.finish();
    }
}

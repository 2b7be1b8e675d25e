/*
 * Flattens the tree depth first, so each entry comes before its children, which get level + 1, and
 * level 0 marks the top entries. The list is published only if mStopGetOutline is still clear
 * after the whole read, and mOutlineData is assigned before the callbacks go out.
 */
package com.Zalratec;

import com.artifex.mupdf.fitz.Outline;
import com.tencent.mtt.external.reader.PDFOutlineData;

import java.util.ArrayList;

/**
 * Reads the document's outline into the reader's list, in order with each entry's level, then
 * tells the host whether there is one (204) and hands it the list (205) with the current page's
 * entry marked.
 */
public class OutlineThread extends Thread {
    private final PDFReader reader;

    public OutlineThread(PDFReader reader, String name) {
        super(name);
        this.reader = reader;
    }

    @Override
    public void run() {
        try {
            ArrayList<PDFOutlineData> entries = new ArrayList<PDFOutlineData>();
            // Reads from the codec's second copy, under its monitor.
            add(entries, reader.mCodec.getOutline(), 0);
            if (reader.mStopGetOutline.get()) {
                return;
            }
            reader.mOutlineData = entries;
            reader.notifyContainOutline(!entries.isEmpty());
            reader.resetHighlightOutline();
            reader.myListener.callbackAction(205, entries, null);
        } catch (Throwable e) {
            reader.reportException(e);
        }
    }

    private static void add(ArrayList<PDFOutlineData> entries, Outline[] outline, int level) {
        // A null array adds nothing, which ends the recursion.
        if (outline != null) {
            for (Outline entry : outline) {
                // Example: A with a child B, followed by C, gives A at level 0, B at 1 and C at 0.
                entries.add(new PDFOutlineData(entry.title, entry.page, level));
                add(entries, entry.down, level + 1);
            }
        }
    }
}

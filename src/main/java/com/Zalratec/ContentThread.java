/*
 * Runs on its own thread, apart from the render queue, and reads pages through the codec's second
 * copy, so a long text pass doesn't hold up page rendering. mStopGetContent is checked before each
 * page, so a stop takes effect between pages.
 */
package com.Zalratec;

/**
 * Reads the text of every page in order, telling the host the progress after each (203), and
 * hands it the whole text (202) unless it was stopped.
 */
public class ContentThread extends Thread {
    private final PDFReader reader;

    public ContentThread(PDFReader reader) {
        super("contentthread");
        this.reader = reader;
    }

    @Override
    public void run() {
        try {
            int count = reader.mCodec.getPageCount();
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < count; i++) {
                if (reader.mStopGetContent.get()) {
                    return;
                }
                text.append(reader.mCodec.getPageText(i));
                reader.sendGetContentProgress(i + 1, count);
            }
            reader.myListener.callbackAction(202, text.toString(), null);
        } catch (Throwable e) {
            // Any failure goes to reportException, and then no 202 is sent.
            reader.reportException(e);
        }
    }
}

/*
 * Plays the host program for the tests: a Robolectric activity showing a FrameLayout, and a
 * PDFReader wired to both with this object as listener, every callback kept as an array of name or
 * code, arg0 and arg1. Tests act through openBook, doAction and synthetic touches, then wait with
 * waitFor or settle, which advance the paused main looper and redraw the root so rendering moves
 * on. Results come back from the kept calls and from dark pixels of a drawn screen, and pdf makes
 * the input files with PDFBox.
 */
package com.Zalratec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.tencent.mtt.external.reader.IReaderCallbackListener;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: an activity with a FrameLayout root and a reader driven as the
 * host drives it, keeping every callback it gets; and PDFs made by PDFBox.
 */
class Host implements IReaderCallbackListener {
    /**
     * Element 0 is a boxed Integer from callbackAction or a String from the other methods, so
     * codes and names never match each other. Iterating a synchronized list needs its lock, hence
     * the synchronized blocks below.
     */
    final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final FrameLayout root = new FrameLayout(activity);
    final PDFReader reader = new PDFReader();

    /**
     * Wired before any openBook so the first callbacks are kept.
     */
    Host() {
        activity.setContentView(root);
        reader.setActivity(activity);
        reader.setListener(this);
        reader.setRootView(root);
    }

    /** Opens the file and waits until a page shows. */
    Host open(File pdf) {
        reader.openBook(pdf.getPath(), null);
        // Code 12 is taken as the sign that a page shows.
        waitFor(() -> count(12) > 0);
        return this;
    }

    /** Idles the main looper and redraws the screen, as a display would, until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        // The limit is wall-clock time, not looper time, and a timeout lists the names of all
        // calls kept so far.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; calls: " + names(), System.currentTimeMillis() < end);
            // Runs main-looper work that falls due within the next 20 ms, then draws, since
            // drawing can start work too; yield gives background threads a turn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            draw();
            Thread.yield();
        }
    }

    /** Lets the queued work finish: every page in sight rendered and drawn. */
    void settle() {
        // Three rounds, as a draw or a delayed post can queue render work after the render task
        // looked idle; each round waits for no active task and an empty queue, then passes 600 ms
        // and draws.
        for (int i = 0; i < 3; i++) {
            waitFor(() -> BaseRenderTask.getInstance().getActiveCount() == 0
                    && BaseRenderTask.getInstance().getQueue().isEmpty());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            draw();
        }
    }

    Bitmap draw() {
        // At least 1 by 1, as createBitmap throws on a zero size, which the root has before
        // layout.
        Bitmap screen = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        return screen;
    }

    /** How many pixels in the box are darker than near white. */
    static int dark(Bitmap screen, int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int p = screen.getPixel(x, y);
                // Alpha is ignored: grey 200 in each channel sums to 600 and is not counted, grey
                // 199 sums to 597 and is. Right and bottom are excluded.
                n += ((p >> 16 & 0xFF) + (p >> 8 & 0xFF) + (p & 0xFF)) < 600 ? 1 : 0;
            }
        }
        return n;
    }

    /** The data of every call of this code, in order. */
    List<Object> all(int code) {
        synchronized (calls) {
            List<Object> data = new ArrayList<Object>();
            calls.stream().filter(c -> c[0].equals(code)).forEach(c -> data.add(c[1]));
            return data;
        }
    }

    BaseScrollView view() {
        return reader.getMainView();
    }

    Bundle ask(int code, Object arg0) {
        Bundle answer = new Bundle();
        // The reader answers in the Bundle passed as the third argument, which is returned whether
        // or not it was written.
        reader.doAction(code, arg0, answer);
        return answer;
    }

    static Bundle bundle(Object... pairs) {
        Bundle b = new Bundle();
        // Pairs run key, value, as in bundle("pwd", "secret"); any value that is not Integer or
        // Boolean is cast to String, so another type throws ClassCastException, and an odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof Integer) {
                b.putInt((String) pairs[i], (Integer) v);
            } else if (v instanceof Boolean) {
                b.putBoolean((String) pairs[i], (Boolean) v);
            } else {
                b.putString((String) pairs[i], (String) v);
            }
        }
        return b;
    }

    long count(Object name) {
        synchronized (calls) {
            return calls.stream().filter(c -> c[0].equals(name)).count();
        }
    }

    /** The arguments of the last call of this name or code. */
    Object[] last(Object name) {
        synchronized (calls) {
            // Newest first, so the latest match wins; null when none matches.
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i)[0].equals(name)) {
                    return calls.get(i);
                }
            }
        }
        return null;
    }

    Bundle data(int code) {
        // Throws NullPointerException when no call has this code.
        return (Bundle) last(code)[1];
    }

    List<Object> names() {
        synchronized (calls) {
            List<Object> names = new ArrayList<Object>();
            calls.forEach(c -> names.add(c[0]));
            return names;
        }
    }

    /** Sends a touch to the main view; pointers are x, y pairs. */
    void touch(int action, float... xy) {
        // A trailing odd value is dropped, and pointer ids equal their index.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Each event's down time is its own time; it goes straight to the main view, not the root,
        // and is recycled after dispatch.
        MotionEvent ev = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view().dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** A one-finger drag in steps of 20 ms. */
    void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Ten moves a tenth apart with 20 ms of looper time after each: from y 500 to 300 they
        // fall at 480, 460 and on down to 300.
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    /** Two fingers about (x, y) moving from span d0 to d1, apart along x. */
    void pinch(float x, float y, float d0, float d1) {
        touch(MotionEvent.ACTION_DOWN, x - d0 / 2, y);
        // Index 1 in the action's pointer bits makes this the second finger's down, and both
        // fingers are listed from here on.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x - d0 / 2, y, x + d0 / 2, y);
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // From span 100 to 300 about x 200, the first move puts the fingers at 140 and 260,
            // the last at 100 and 300.
            float d = d0 + (d1 - d0) * i / 10;
            touch(MotionEvent.ACTION_MOVE, x - d / 2, y, x + d / 2, y);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x - d1 / 2, y, x + d1 / 2, y);
        touch(MotionEvent.ACTION_UP, x - d1 / 2, y);
    }

    void finish() {
        reader.toFinish();
    }

    /** A PDF of US-letter pages, each string a page of lines in Helvetica 24. */
    static File pdf(String... pages) throws IOException {
        return pdf(null, pages);
    }

    static File pdf(PDDocumentHook hook, String... pages) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (String text : pages) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                doc.addPage(page);
                try (PDPageContentStream out = new PDPageContentStream(doc, page)) {
                    out.beginText();
                    out.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                    out.setLeading(30);
                    out.newLineAtOffset(72, 700);
                    for (String line : text.split("\n")) {
                        // Characters outside Helvetica's encoding make showText throw.
                        out.showText(line);
                        out.newLine();
                    }
                    out.endText();
                }
            }
            if (hook != null) {
                hook.apply(doc);
            }
            File file = File.createTempFile("doc", ".pdf");
            file.deleteOnExit();
            doc.save(file);
            return file;
        }
    }

    interface PDDocumentHook {
        void apply(PDDocument doc) throws IOException;
    }

    @Override
    public void callbackAction(int code, Object arg0, Object arg1) {
        calls.add(new Object[]{code, arg0, arg1});
    }

    @Override
    public void openBookFailed() {
        calls.add(new Object[]{"openBookFailed", null, null});
    }

    @Override
    public void notifyScrollThumbRatio(float ratio) {
        calls.add(new Object[]{"thumb", ratio, null});
    }

    @Override
    public void onSingleTap(int x, int y) {
        calls.add(new Object[]{"tap", x, y});
    }

    @Override
    public void onScrollBegin(float value) {
        calls.add(new Object[]{"scrollBegin", value, null});
    }

    @Override
    public void onScroll(float value) {
        calls.add(new Object[]{"scroll", value, null});
    }

    @Override
    public void onScrollEnd(float value) {
        calls.add(new Object[]{"scrollEnd", value, null});
    }

    @Override
    public void onScaleBegin(float value) {
        calls.add(new Object[]{"scaleBegin", value, null});
    }

    @Override
    public void onScaleEnd(float value) {
        calls.add(new Object[]{"scaleEnd", value, null});
    }
}

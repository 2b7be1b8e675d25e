// The example host: does, under Robolectric, the part of the app that loads the plug-in. It makes an
// activity with a FrameLayout root, gives the reader the activity, a listener that prints every
// callback, and the root, opens the PDF named by -Dpdf (answering a password request with
// -Dpassword when given), redraws the screen while it idles the main looper until a page shows (and
// three seconds more, for the pages to render) or the open fails, writes the screen to
// target/example-host.png and finishes the reader.
package com.Zalratec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.Zalratec.PDFReader;
import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost implements IReaderCallbackListener {
    private final IReader reader = new PDFReader();
    private volatile boolean shown = false;
    private volatile boolean failed = false;
    private volatile boolean passwordAsked = false;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        reader.setActivity(activity);
        reader.setListener(this);
        reader.setRootView(root);
        reader.openBook(System.getProperty("pdf"), null);
        long end = System.currentTimeMillis() + 30000;
        while (!failed && System.currentTimeMillis() < end) {
            if (passwordAsked && System.getProperty("password") != null) {
                passwordAsked = false;
                Bundle pwd = new Bundle();
                pwd.putString("pwd", System.getProperty("password"));
                Bundle result = new Bundle();
                reader.doAction(309, pwd, result);
                System.out.println("doAction 309 -> " + result);
                failed = !result.getBoolean("validpass");
            } else if (passwordAsked) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            draw(root);
            if (shown) {
                // the pages render in the background: the screen keeps refreshing a while longer
                end = Math.min(end, System.currentTimeMillis() + 3000);
            }
        }
        File png = new File("target/example-host.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            draw(root).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png);
        reader.toFinish();
    }

    /** What the display does on each frame. */
    private static Bitmap draw(FrameLayout root) {
        Bitmap screen = Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        screen.eraseColor(0xFF808080);
        root.draw(new Canvas(screen));
        return screen;
    }

    @Override
    public void callbackAction(int actionType, Object arg0, Object arg1) {
        System.out.println("callbackAction " + actionType + " " + arg0 + " " + arg1);
        shown |= actionType == 12;
        if (actionType == 19 && arg0 instanceof Bundle) {
            passwordAsked = ((Bundle) arg0).getInt("errcode") == PDFReader.PDF_ENCRYPTEDNOTSUPPORT;
            failed = !passwordAsked;
        }
    }

    @Override
    public void openBookFailed() {
        System.out.println("openBookFailed");
        failed = true;
    }

    @Override
    public void notifyScrollThumbRatio(float ratio) {
        System.out.println("notifyScrollThumbRatio " + ratio);
    }

    @Override
    public void onSingleTap(int x, int y) {
        System.out.println("onSingleTap " + x + " " + y);
    }

    @Override
    public void onScrollBegin(float value) {
        System.out.println("onScrollBegin " + value);
    }

    @Override
    public void onScroll(float value) {
        System.out.println("onScroll " + value);
    }

    @Override
    public void onScrollEnd(float value) {
        System.out.println("onScrollEnd " + value);
    }

    @Override
    public void onScaleBegin(float value) {
        System.out.println("onScaleBegin " + value);
    }

    @Override
    public void onScaleEnd(float value) {
        System.out.println("onScaleEnd " + value);
    }
}

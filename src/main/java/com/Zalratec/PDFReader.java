/*
 * Implements the host's reader interface for PDF documents. The host hands over a root view, opens
 * a file with openBook, drives the reader through numbered doAction codes carrying Bundles, and
 * gets answers back as numbered callbackAction calls on the listener. One main view is shown at a
 * time: a scroll-mode PageWidget or a page-mode PDFPageView, both built on the same DocumentCodec,
 * and mode switches rebuild the view, hand it the page array and restore the current page. Opening
 * and codec release run on the shared BaseRenderTask executor, while content and outline
 * extraction each run on their own thread, which is stopped through an atomic flag. toFinish must
 * come last, because it drops the activity, listener and views.
 */
package com.Zalratec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;
import com.tencent.mtt.external.reader.PDFOutlineData;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class PDFReader implements IReader {

  public static final String PDFReaderVer = "4.3.6_64";

  /**
   * PDF_GEN_ERR_CODE is the code that open failures and reported exceptions are sent with through
   * notifyErrorCode and reportErr.
   */
  public final static int PDF_GEN_ERR_CODE = 30001;
  public final static int PDF_ILLEGALFILE = 30002;
  public final static int PDF_CODECOPENFAILED = 30003;
  public final static int PDF_PAGECOUNTZERO = 30004;
  public final static int PDF_PERMISSIONDENIED = 30005;
  public final static int PDF_ENCRYPTEDNOTSUPPORT = 300016;
  private final String TAG = "PDFReader";
  /**
   * Created lazily in setRootView and shared by both views, the extraction threads and the
   * snapshot service; toFinish queues its release on the render executor.
   */
  DocumentCodec mCodec;
  /**
   * Nothing is restored until page mode saves an orientation.
   */
  private int oldOrientation = ORIENTATION_NO_CHANGED;
  /**
   * Null until setListener and again after toFinish, which is why most callbacks check it before
   * use.
   */
  IReaderCallbackListener myListener = null;
  public BaseScrollView myMainView = null;
  public PageWidget myScrollView = null;
  public PDFPageView myPageView = null;
  /**
   * Static, so it applies to every instance. LoadLibrary joins it directly with the library name,
   * so it needs its trailing separator.
   */
  public static String mLibsPath = "";
  public TextView pageToast = null;
  Runnable mOpenBookRunnable;

  public Activity myActivity;
  /**
   * Static field, even though setRootView writes it through this.
   */
  public static FrameLayout myRootView = null;
  /**
   * Indexed by the current page in enterPageMode and handed to the new view after every mode
   * switch.
   */
  PageItem[] mPageArray;
  public boolean openBookComplete = false;
  /**
   * Cleared when an open starts and set by terminateOpenBook; OpenBookTask is built with this
   * reader and so can reach it.
   */
  public AtomicBoolean forceQuit = new AtomicBoolean(false);

  public boolean isNightMode = false;
  /**
   * Set only by action 7, where a reported -1 becomes 0; nothing in this class applies it to the
   * view.
   */
  public int mGotoPosition = 0;
  public boolean mSetGotoPosition = false;
  /**
   * Stored by action 15 in either mode, but pushed to the view only in page mode.
   */
  public int bgColor = Color.GRAY;
  public String mTempPath = null;
  public String mTitle = null;

  private static final int READER_PDF_TOAST = 1;
  private static final int UPDATE_PAGETOAST = 1;
  private static final int ORIENTATION_NO_CHANGED = -2;

  public final static int BROWSER_MODE_PAGE = 1;
  public final static int BROWSER_MODE_SCROLL = 2;

  /**
   * Static, so the chosen mode outlives a reader instance and is shared by all instances. It
   * starts in scroll mode.
   */
  private static int mBrowserMode = BROWSER_MODE_SCROLL;

  private Thread mThreadExtractContent = null;
  private Thread mThreadGetOutline = null;
  /**
   * Set to true by the terminate methods and back to false just before a new thread starts; the
   * threads are built with this reader.
   */
  public AtomicBoolean mStopGetContent = new AtomicBoolean(false);
  public AtomicBoolean mStopGetOutline = new AtomicBoolean(false);
  private SnapshotService mSnapshotService = null;
  int mPageCount;

  /**
   * Outline cache. Once it is non-null, getOutline answers from it without starting a thread.
   */
  volatile ArrayList mOutlineData = null;

  /**
   * System.load needs a full path to a file, so the name is appended to the path given through
   * setLibsPath.
   */
  public static void LoadLibrary(String name) {
    System.load(mLibsPath + name);
  }

  public void setActivity(Activity activity) {
    myActivity = activity;
  }

  /**
   * Swaps the visible view to match mBrowserMode. Views are kept once created, so switching back
   * reuses the earlier widget. The size comes from the cached width and height, and a
   * NullPointerException is reported instead of thrown. It does nothing before a root view and an
   * activity are set.
   */
  private void resetMainView() {
    if (myRootView == null || myActivity == null) {
      return;
    }

    try {
      if (myMainView != null) {
        myRootView.removeView(myMainView);
      }
      if (mBrowserMode == BROWSER_MODE_SCROLL) {
        if (myScrollView == null) {
          myScrollView = new PageWidget(this, mCodec);
        }
        this.myMainView = myScrollView;
      } else {
        if (this.myPageView == null) {
          this.myPageView = new PDFPageView(this, mCodec);
        }
        this.myMainView = this.myPageView;
      }
      this.myMainView.setLayoutParams(
          new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, 1));
      int width = getViewWidth();
      int height = getViewHeight();
      myMainView.setViewSize(width, height);
      // Index 0 puts the view beneath any other children of the root.
      myRootView.addView(myMainView, 0);
    } catch (NullPointerException e) {
      e.printStackTrace();
      reportException(e);
    }
  }

  /**
   * Creating the codec comes first. If it throws any RuntimeException or Error, the failure is
   * reported and nothing is attached, and openBook will then report "null codec". An existing view
   * is kept, its layout is forced to match its parent, and it is re-parented.
   */
  @Override
  public synchronized void setRootView(View v) {
    try {
      if (mCodec == null) {
        mCodec = new DocumentCodec(this);
      }
    } catch (RuntimeException e) {
      reportException(e);
      return;
    } catch (Error e) {
      reportException(e);
      return;
    }

    // Mode switches, extraction and page mode all wait until a fresh open sets this again.
    openBookComplete = false;
    this.myRootView = (FrameLayout) v;
    if (this.myMainView == null) {
      if (mBrowserMode == BROWSER_MODE_SCROLL) {
        if (myScrollView == null) {
          myScrollView = new PageWidget(this, mCodec);
        }
        this.myMainView = myScrollView;
      } else {
        if (this.myPageView == null) {
          this.myPageView = new PDFPageView(this, mCodec);
        }
        this.myMainView = this.myPageView;
      }

      this.myMainView.setLayoutParams(
          new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, 1));
    } else {
      ViewGroup.LayoutParams layoutParams = myMainView.getLayoutParams();
      layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
      myMainView.setLayoutParams(layoutParams);
    }
    int width = getViewWidth();
    int height = getViewHeight();
    myMainView.setViewSize(width, height);

    // Android refuses to add a view that still has a parent, so the view is detached from any
    // FrameLayout first.
    ViewParent parent = myMainView.getParent();
    if (parent != null && parent instanceof FrameLayout) {
      ((FrameLayout) parent).removeView(myMainView);
    }
    this.myRootView.addView(this.myMainView);
  }

  /**
   * -1 means the size is not known yet. The getters fill it from the display on first use, and
   * action 3 and the page-mode switches overwrite it.
   */
  private int mMainViewWidth = -1;
  private int mMainViewHeight = -1;

  /**
   * Stays at -1 while no activity is set and no size has been reported.
   */
  private int getViewWidth() {
    if (mMainViewWidth == -1 && myActivity!=null) {
      mMainViewWidth = myActivity.getWindowManager().getDefaultDisplay().getWidth();
    }
    return mMainViewWidth;
  }

  private int getViewHeight() {
    if (mMainViewHeight == -1 && myActivity!=null) {
      mMainViewHeight = myActivity.getWindowManager().getDefaultDisplay().getHeight();
    }
    return mMainViewHeight;
  }

  /**
   * Takes a zero-based page index and reports it one-based. Index 9 of 10 becomes 10, equal to
   * pageCount, so callback 14 fires. A one-page document never fires it.
   */
  @MainThread
  public void setPageToast(int currentPage, int pageCount) {
    currentPage++;
    // 到最后一页回调

    if (pageCount > 1 && (currentPage) == pageCount) {
      myListener.callbackAction(14, null, null);
    }
    Bundle data = new Bundle();
    data.putInt("cur_page", currentPage);
    data.putInt("page_count", pageCount);
    doPDFToast(data);
  }

  /**
   * Without a codec it reports failure at once. Otherwise it clears forceQuit and queues
   * OpenBookTask, keeping the runnable so terminateOpenBook can remove it.
   */
  public synchronized void openBook(String filePath, String password) {
    if (mCodec == null) {
      openBookFailed("null codec");
    } else {
      forceQuit.set(false);
      mOpenBookRunnable = new OpenBookTask(this, filePath);
      if (mOpenBookRunnable != null) {
        BaseRenderTask.getInstance().execute(mOpenBookRunnable);
      }
    }
  }

  /**
   * Reads at most the first 20 bytes and decodes them as UTF-8. An empty file gives null, because
   * read returns -1. A missing file or an I/O error gives a fixed message string instead of an
   * exception.
   */
  final String getPDFHeader(String filepath) {
    String header = null;
    try (FileInputStream fis = new FileInputStream(new File(filepath))) {
      byte[] buffer = new byte[20];
      int iread;
      iread = fis.read(buffer);

      if (iread > 0) {
        header = new String(buffer, 0, iread, "utf-8");
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      header = "getPDFHeader file not found";
    } catch (IOException e) {
      e.printStackTrace();
      header = "getPDFHeader ioexception";
    }

    return header;
  }

  /**
   * Sets forceQuit before asking the executor to remove the open runnable, which may be the
   * password task queued by action 309. It returns true in every case.
   */
  private boolean terminateOpenBook() {
    forceQuit.set(true);
    BaseRenderTask.getInstance().remove(mOpenBookRunnable);
    return true;
  }

  public BaseScrollView getMainView() {
    return this.myMainView;
  }

  /**
   * Loads the class through the given loader and invokes the named public method. Any Throwable is
   * swallowed, so a null result can mean a failure, a void method or a real null.
   */
  Object invokeMethod(
      ClassLoader cl,
      Object instance,
      String className,
      String methodName,
      Class[] argsClass,
      Object... arg) {
    Object result = null;
    try {
      Class c = cl.loadClass(className);
      Method method = c.getMethod(methodName, argsClass);
      method.setAccessible(true);
      result = method.invoke(instance, arg);
    } catch (Throwable e) {
    }

    return result;
  }

  /**
   * With no arguments, or a null argument array, the method is invoked without arguments. On
   * failure the result is null, except for a method named initTesRuntimeEnvironment in any letter
   * case, where the Throwable itself becomes the result.
   */
  Object invokeStaticMethod(
      Class c, String className, String methodName, Class[] argsClass, Object... arg) {
    Object result = null;
    try {
      Method method = c.getMethod(methodName, argsClass);
      method.setAccessible(true);
      if (arg != null && arg.length > 0) {
        result = method.invoke(null, arg);
      } else {
        result = method.invoke(null);
      }
    } catch (Throwable e) {
      if (methodName != null && methodName.equalsIgnoreCase("initTesRuntimeEnvironment"))
        result = e;
      else
        result = null;
    }

    return result;
  }

  @Override
  public void addPlugin(DexClassLoader dexclassloader, String classType) {

  }

  @Override
  public void setMainView(View view) {

  }

  /**
   * With no view yet, the document counts as being at its top.
   */
  @Override
  public boolean isDocumentTop() {
    return (myMainView != null ? myMainView.isDocumentTop() : true);
  }

  /**
   * The flag is kept even when no view exists; an existing view is updated at once.
   */
  @Override
  public void setNightMode(boolean nightMode) {
    isNightMode = nightMode;

    if (myMainView != null) {
      myMainView.setNightMode(isNightMode);
    }
  }

  /**
   * The listener is stored first. Then a host class is looked up by name: its static method b
   * yields an instance, a() on that instance yields a context, and a(Context) registers a
   * PluginListener. Any reflective failure is ignored, so the listener stays set either way.
   */
  public void setListener(IReaderCallbackListener listener) {
    myListener = listener;
    if (listener != null) {
      try {
        Object context;
        Object instance;
        Class hostClass = Class.forName("com.tencent.mtt.external.reader.c.a");
        Method getContext = hostClass.getMethod("a");
        Method getInstance = hostClass.getMethod("b");
        instance = getInstance.invoke(null);
        context = getContext.invoke(instance);
        // Registration happens only when the host returns a context.
        if (context != null) {
          PluginListener pluginListener = new PluginListener(this, (Context) context);
          Method register = hostClass.getMethod("a", Context.class);
          register.invoke(getInstance.invoke(null), pluginListener);
        }
      } catch (Throwable e) {
      }
    }
  }

  /**
   * Numbered command dispatcher. arg0 carries the input, usually a Bundle, and arg1 is a Bundle
   * that query codes fill in for the caller. Unknown codes are ignored.
   */
  @MainThread
  @Override
  public void doAction(int actionType, Object arg0, Object arg1) {
    switch (actionType) {
      case 1: // scale support query
        if (arg1 != null && arg1 instanceof Bundle) {
          ((Bundle) arg1).putBoolean("scale", true);
        }
        break;

      case 3: // view size changed
        if (arg0 instanceof Bundle) {
          Bundle params = (Bundle) arg0;
          if (myMainView != null) {
            // The reported values are kept as they are unless the requested orientation is exactly
            // landscape or portrait.
            mMainViewWidth = params.getInt("view_width");
            mMainViewHeight = params.getInt("view_height");
            // The view size is reoriented to the requested orientation. In landscape the longer
            // side becomes the width, so view_width 1080 and view_height 1920 give 1920 x 1080. In
            // portrait the shorter side becomes the width. Any other orientation keeps the
            // reported values.
            int orientation = myActivity == null ? ORIENTATION_NO_CHANGED : myActivity
                .getRequestedOrientation();
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {//横屏
              mMainViewWidth = Math.max(params.getInt("view_width"), params.getInt("view_height"));
              mMainViewHeight = Math.min(params.getInt("view_width"), params.getInt("view_height"));
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {//竖屏

              mMainViewWidth = Math.min(params.getInt("view_width"), params.getInt("view_height"));
              mMainViewHeight = Math.max(params.getInt("view_width"), params.getInt("view_height"));
            }
            myMainView.onViewSizeChanged(mMainViewWidth, mMainViewHeight);
          }
        }
        break;

      // The position is only stored here.
      case 7: // goto position
        if (arg0 != null && arg0 instanceof Bundle) {
          Bundle data = (Bundle) arg0;
          mSetGotoPosition = true;
          mGotoPosition = data.getInt("Position");
          if (mGotoPosition == -1)
            mGotoPosition = 0;
        }
        break;

      // The view writes its own information into the caller's output Bundle.
      case 8:
        if (myMainView != null && arg1 instanceof Bundle) {
          myMainView.fillInfo((Bundle) arg1);
        }
        break;

      case 15: { // background color
        if (arg0 instanceof Bundle) {
          Bundle data = (Bundle) arg0;
          if (myMainView != null && data.containsKey("bgColor")) {
            bgColor = data.getInt("bgColor");
            if (mBrowserMode == BROWSER_MODE_PAGE) {
              myMainView.setColor(data.getInt("bgColor"));
            }
          }
        }
      }
      break;

      // Query and toggle share code 22: an output Bundle in arg1 selects the query, and its
      // absence flips the mode.
      case 22: { // page mode support query, otherwise toggle page mode
        if (arg1 != null && arg1 instanceof Bundle) {
          ((Bundle) arg1).putBoolean("support", true);
        } else if (mBrowserMode == BROWSER_MODE_PAGE) {
          exitPageMode();
        } else {
          enterPageMode();
        }
      }
      break;

      // The selection image is copied as an immutable ARGB_8888 bitmap, so the view holds its own
      // copy. Any Throwable from the copy, such as running out of memory, is reported and the
      // selection is not set.
      case 31: {
        if (myMainView != null && arg0 instanceof Bitmap) {
          try {
            myMainView.setSelectBitmap(((Bitmap) arg0).copy(Bitmap.Config.ARGB_8888, false));
          } catch (Throwable e) {
            reportException(e);
            e.printStackTrace();
          }
        }
      }
      break;

      case 33: {
        myMainView.exitSelectMode();
      }
      break;

      // The three keys are handled independently. The support query is answered even when no view
      // exists.
      case 58: { // extra title / bottom heights
        if (arg0 != null && arg0 instanceof Bundle) {
          Bundle data = (Bundle) arg0;
          if (myMainView != null && data.containsKey("extra_title_height")) {
            int height = data.getInt("extra_title_height");
            myMainView.setTitleHeight(height);
          }
          if (data.containsKey("extra_scroll_query_support") && arg1 != null && arg1 instanceof Bundle) {
            ((Bundle) arg1).putBoolean("extra_supported", true);
          }

          if (myMainView != null && data.containsKey("extra_bottom_height")) {
            int height = data.getInt("extra_bottom_height");
            myMainView.setBottomHeight(height);
          }
        }
      }
      break;

      // getContent does nothing until an open has completed.
      case 201: // extract content
        if (mCodec != null) {
          getContent();
        }
        break;

      // The progress value is used directly as the page index, and only when jumppage is true.
      case 307: { // jump by progress
        if (arg0 != null && arg0 instanceof Bundle && ((Bundle) arg0).containsKey("progress")) {
          Bundle data = (Bundle) arg0;
          if (data.containsKey("jumppage") && data.getBoolean("jumppage")) {
            myMainView.gotoPage(data.getInt("progress"));
          }
        }
      }
      break;

      case 308: // outline
        if (mCodec != null) {
          getOutline();
        }
        break;

      // A password is accepted only if authentication succeeds and the codec then reports at least
      // one page. The PasswordOpenTask replaces mOpenBookRunnable, so terminateOpenBook removes it
      // instead. validpass is false when the Bundle has no pwd key.
      case 309: { // password check
        boolean result = false;
        if (mCodec != null && arg0 != null && arg0 instanceof Bundle) {
          Bundle data = (Bundle) arg0;
          if (data.containsKey("pwd")) {
            if (mCodec.authenticatePassword(data.getString("pwd")) == true
                && mCodec.getPageCount() > 0) {
              result = true;
              mOpenBookRunnable = new PasswordOpenTask(this);
              BaseRenderTask.getInstance().execute(mOpenBookRunnable);
            } else {
              result = false;
            }
          }
        }
        if (arg1 instanceof Bundle) {
          ((Bundle) arg1).putBoolean("validpass", result);
        }
      }
      break;

      // Search stops only when arg0 is false. arg0 is unboxed, so it must be a Boolean.
      case 310: { // stop find
        if (!((boolean) arg0)) {
          if (myScrollView != null) {
            myScrollView.stopSearch();
          }
        }
      }
      break;

      case 311: {
        ((Bundle) arg1).putBoolean("findSupport", true);
      }
      break;

      case 312: {
        if (arg1 instanceof Bundle) {
          ((Bundle) arg1).putBoolean("encryptEnabled", true);
        }
      }
      break;

      // The service is created only when both dimensions are given, and only once until it is
      // stopped.
      case 313: { // prepare snapshots
        if (arg0 instanceof Bundle) {
          Bundle data = (Bundle) arg0;
          if (data.containsKey("snapshot_width")
              && data.containsKey("snapshot_height")) {
            initSnapshotService(data.getInt("snapshot_width"), data.getInt("snapshot_height"));
          }
        }
      }
      break;

      // Generation needs initSnapshotService to have run first, because generateSnapshot uses the
      // service without a null check.
      case 314: { // generate snapshots
        if (arg0 instanceof int[]) {
          generateSnapshot((int[]) arg0);
        }
      }
      break;

      case 315: {
        stopSnapshotService();
      }
      break;

      // Search always goes to myScrollView, whichever mode is showing. Empty or null text stops
      // the current search.
      case 321: { // find text
        String text = ((Bundle) arg0).getString("find_text");
        if (!TextUtils.isEmpty(text)) {
          if (myScrollView != null) {
            myScrollView.startSearch(text);
          }
        } else {
          if (myScrollView != null) {
            myScrollView.stopSearch();
          }
        }
      }
      break;

      case 322: {
        if (myScrollView != null) {
          myScrollView.previousHit();
        }
      }
      break;

      case 323: {
        if (myScrollView != null) {
          myScrollView.nextHit();
        }
      }
      break;

      case 10000: {
        if (arg1 != null && arg1 instanceof Bundle) {
          ((Bundle) arg1).putString("version", PDFReaderVer);
        }
      }
      break;

      case 10001: {
        if (arg1 != null && arg1 instanceof Bundle) {
          ((Bundle) arg1).putString("name", "PDFReader");
        }
      }
      break;

      // Any mode value other than scroll selects page mode. The current page is read before
      // resetMainView replaces myMainView, and pages and position are restored only after an open
      // has completed. Unlike enterPageMode, this path never changes the orientation.
      case 10002: { // browser mode
        if (arg0 != null && arg0 instanceof Bundle) {
          Bundle data = (Bundle) arg0;
          if (data.getInt("mode") == BROWSER_MODE_SCROLL) {
            mBrowserMode = BROWSER_MODE_SCROLL;
          } else {
            mBrowserMode = BROWSER_MODE_PAGE;
          }
          int currentPage = openBookComplete ? myMainView.getCurrentPage() : 0;
          resetMainView();
          if (openBookComplete) {
            myMainView.setPages(mPageArray);
            myMainView.gotoPage(currentPage);
          }
        }
      }
      break;

      // In page mode, back is consumed and leaves page mode; in scroll mode, handleBack false lets
      // the host handle it.
      case 20000: { // back key
        if (arg1 != null && arg1 instanceof Bundle) {
          if (mBrowserMode == BROWSER_MODE_PAGE) {
            exitPageMode();
            ((Bundle) arg1).putBoolean("handleBack", true);
          } else {
            ((Bundle) arg1).putBoolean("handleBack", false);
          }
        }
      }
      break;

    default:
      break;
    }
  }

  /**
   * Needs a completed open. It saves the requested orientation, then requests landscape for a page
   * wider than tall and portrait otherwise. If that orientation was already requested,
   * oldOrientation becomes ORIENTATION_NO_CHANGED so exitPageMode restores nothing. For example,
   * an 842 x 595 page while portrait is requested switches to landscape and saves portrait.
   */
  @SuppressLint("WrongConstant")
  public synchronized void enterPageMode() {
    if (!openBookComplete || mCodec == null) {
      return;
    }
    mBrowserMode = BROWSER_MODE_PAGE;
    int currentPage = myMainView.getCurrentPage();

    oldOrientation = myActivity.getRequestedOrientation();
    PointF size = mPageArray[currentPage].getSize();

    if (mCodec != null) {
      if (size.x > size.y && oldOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {//横屏
        myActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      } else if (size.x <= size.y && oldOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {//竖屏
        myActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else {
        oldOrientation = ORIENTATION_NO_CHANGED;
      }
    }
    // The cached size is swapped so that its long side lies along the display's longer axis.
    // Cached 1080 x 1920 with a 1920 x 1080 display gives width 1920 and height 1080.
    int displayWidth = myActivity.getWindowManager().getDefaultDisplay().getWidth();
    int displayHeight = myActivity.getWindowManager().getDefaultDisplay().getHeight();
    int longSide = Math.max(mMainViewWidth, mMainViewHeight);
    int shortSide = Math.min(mMainViewWidth, mMainViewHeight);

    if (displayWidth > displayHeight) {
      mMainViewWidth = longSide;
      mMainViewHeight = shortSide;
    } else {
      mMainViewHeight = longSide;
      mMainViewWidth = shortSide;
    }
    resetMainView();
    myMainView.setPages(mPageArray);
    myMainView.gotoPage(currentPage);
  }

  /**
   * Restores the saved orientation only if page mode changed it, then applies the same long-side
   * swap as enterPageMode. The current page is read from the page view before resetMainView
   * replaces it.
   */
  public synchronized void exitPageMode() {
    mBrowserMode = BROWSER_MODE_SCROLL;

    if (oldOrientation != ORIENTATION_NO_CHANGED) {
      myActivity.setRequestedOrientation(oldOrientation);
    }

    int displayWidth = myActivity.getWindowManager().getDefaultDisplay().getWidth();
    int displayHeight = myActivity.getWindowManager().getDefaultDisplay().getHeight();
    int longSide = Math.max(mMainViewWidth, mMainViewHeight);
    int shortSide = Math.min(mMainViewWidth, mMainViewHeight);

    if (displayWidth > displayHeight) {
      mMainViewWidth = longSide;
      mMainViewHeight = shortSide;
    } else {
      mMainViewHeight = longSide;
      mMainViewWidth = shortSide;
    }

    int currentPage = myMainView.getCurrentPage();

    resetMainView();

    myMainView.setPages(mPageArray);
    myMainView.gotoPage(currentPage);
  }

  /**
   * Callback 1 carries the one-based page and page count built by setPageToast.
   */
  public void doPDFToast(Bundle data) {
    if (myListener != null) {
      myListener.callbackAction(1, data, null);
    }
  }

  /**
   * Integer percent of pages done, so page 3 of 8 reports 300 / 8 = 37. pageCount must not be
   * zero.
   */
  public void sendGetContentProgress(int currentPage, int pageCount) {
    if (myListener != null) {
      myListener.callbackAction(
          203, (currentPage * 100) / pageCount, null);
    }
  }

  /**
   * Acts as a toggle. A call while the outline thread is alive only stops that thread and returns.
   * A finished thread is forgotten, because a Java Thread cannot be started twice. A cached
   * outline is sent as callback 205 with its current entry refreshed; otherwise a new thread
   * starts.
   */
  public void getOutline() {
    if (!openBookComplete) {
      return;
    }

    if (mThreadGetOutline != null) {
      if (mThreadGetOutline.isAlive()) {
        this.terminateGetOutline();
        return;
      }
      this.terminateGetOutline();
    }

    if (mOutlineData != null) {
      this.resetHighlightOutline();
      myListener.callbackAction(205, mOutlineData, null);
    } else {
      if (mThreadGetOutline == null) {
        mThreadGetOutline = createGetOutlineThread();
      }
      mStopGetOutline.set(false);
      mThreadGetOutline.start();
    }
  }

  /**
   * Only signals the thread and forgets it; it does not wait for the thread to end.
   */
  private boolean terminateGetOutline() {
    if (mThreadGetOutline == null) {
      return false;
    }
    mStopGetOutline.set(true);
    mThreadGetOutline = null;
    return true;
  }

  /**
   * The codec is prepared for extraction before every new outline thread.
   */
  private Thread createGetOutlineThread() {
    mCodec.prepareForExtract();
    return new OutlineThread(this, "outlinethread");
  }

  /**
   * Marks as current the last entry, in list order, whose page is at or before the current page,
   * and clears all the others. With entries on pages 0, 4 and 9 and the view on page 6, the entry
   * at index 1 is marked. If every entry lies after the current page, none is marked.
   */
  void resetHighlightOutline() {
    if (mOutlineData == null || mOutlineData.isEmpty()) {
      return;
    }

    int currentPage = 0;
    if (myMainView != null) {
      currentPage = myMainView.getCurrentPage();
    }

    int lastIndex = -1;
    Iterator outlineIterator = mOutlineData.iterator();
    while (outlineIterator.hasNext()) {
      PDFOutlineData outlineData = (PDFOutlineData) outlineIterator.next();
      outlineData.setCurrOutline(false);
      int outlinePage = outlineData.getPage();
      if (outlinePage <= currentPage) {
        lastIndex = mOutlineData.indexOf(outlineData);
      }
    }

    if (lastIndex >= 0 && lastIndex < mOutlineData.size()) {
      PDFOutlineData outlineData = (PDFOutlineData) mOutlineData.get(lastIndex);
      outlineData.setCurrOutline(true);
    }
  }

  /**
   * Same toggle as getOutline, except that cancelling a running extraction also sends callback
   * 207.
   */
  public void getContent() {
    if (!openBookComplete) {
      return;
    }

    if (mThreadExtractContent != null) {
      if (mThreadExtractContent.isAlive()) {
        this.terminateGetContent();
        myListener.callbackAction(207, null, null);
        return;
      }
      this.terminateGetContent();
    }

    if (mThreadExtractContent == null) {
      mCodec.prepareForExtract();
      mThreadExtractContent = new ContentThread(this);
    }
    mStopGetContent.set(false);
    mThreadExtractContent.start();
  }

  private boolean terminateGetContent() {
    if (mThreadExtractContent == null) {
      return false;
    }
    mStopGetContent.set(true);
    mThreadExtractContent = null;
    return true;
  }

  /**
   * Stops pending and running work first, then detaches and clears the view, then queues the codec
   * release. Afterwards the listener, activity and view are null, so later callbacks do nothing.
   * The root is cleared only when one was set.
   */
  public synchronized void toFinish() {
    terminateOpenBook();
    openBookComplete = false;
    terminateGetContent();
    terminateGetOutline();
    stopSnapshotService();
    if (myRootView != null) {
      if (myMainView != null) {
        if (myMainView.getParent() == myRootView) {
          myRootView.removeView(myMainView);
        }
        myMainView.clear();
        myMainView = null;
      }
      myRootView = null;
    }
    // ReleaseCodecTask is queued on the same executor as the open task.
    if (mCodec != null) {
      ReleaseCodecTask releaseTask = new ReleaseCodecTask(this);
      BaseRenderTask.getInstance().execute(releaseTask);
    }
    myActivity = null;
    myListener = null;
    myMainView = null;
    pageToast = null;
  }

  /**
   * Sends nothing when no listener is set. The reason becomes the message of a general error
   * tagged as type pdf.
   */
  public void openBookFailed(String reason) {
    if (myListener != null) {
      myListener.openBookFailed();
      notifyErrorCode(PDF_GEN_ERR_CODE, reason, false);
    }
  }

  /**
   * mLibsPath is static, so this changes which path LoadLibrary uses for every instance.
   */
  public void setLibsPath(String libsPath, String tempPath) {
    mLibsPath = libsPath;
    mTempPath = tempPath;
  }

  /**
   * Callback 210 carries the code and text; nothing is sent without a listener.
   */
  public void reportErr(int code, String desc) {
    if (myListener != null) {
      Bundle data = new Bundle();
      data.putInt("errcode", code);
      data.putString("errmsg", desc);
      myListener.callbackAction(210, data, null);
    }
  }

  //***********************************************************************************
  // 异常处理，统一以后再抛出给上层
  //***********************************************************************************
  public void reportException(Throwable e) {
    // Builds one string: the exception message, then each stack frame as
    // [i]class.method(file:line), for example
    // [0]com.Zalratec.PDFReader.openBook(PDFReader.java:218). The string is sent through reportErr
    // with the general error code.
    StackTraceElement[] arr = e.getStackTrace();
    Formatter formatter = new Formatter();
    formatter.format("%s", e.getMessage());
    int size = arr.length;
    if (arr != null) {
      for (int i = 0; i < size; i++) {
        formatter.format(
            "[%d]%s.%s(%s:%d)",
            i,
            arr[i].getClassName(),
            arr[i].getMethodName(),
            arr[i].getFileName(),
            arr[i].getLineNumber());
      }
    }

    reportErr(PDF_GEN_ERR_CODE, formatter.toString());
    formatter.close();
  }

  /**
   * Callback 20 carries the selection rectangle's four sides and the selected text.
   */
  public void showSelectMenu(Rect rect, String selectContent) {
    if (myListener != null) {
      Bundle data = new Bundle();
      data.putInt("left", rect.left);
      data.putInt("top", rect.top);
      data.putInt("right", rect.right);
      data.putInt("bottom", rect.bottom);
      data.putString("selectContent", selectContent);
      myListener.callbackAction(20, data, null);
    }
  }

  /**
   * Callbacks 21, 22 and 23 tell the host to hide the selection menu, enter selection mode and
   * leave selection mode.
   */
  public void hideSelectMenu() {
    if (myListener != null) {
      myListener.callbackAction(21, null, null);
    }
  }

  public void enterSelectMode() {
    if (myListener != null) {
      myListener.callbackAction(22, null, null);
    }
  }

  public void exitSelectMode() {
    if (myListener != null) {
      myListener.callbackAction(23, null, null);
    }
  }

  /**
   * Later calls do nothing until stopSnapshotService clears the service. The page count goes out
   * as callback 208 only when prepare succeeds, but the service is started either way.
   */
  public void initSnapshotService(int width, int height) {
    if (mSnapshotService == null) {
      mSnapshotService = new SnapshotService(mCodec);
      if (mSnapshotService.prepare(width, height)) {
        Bundle data = new Bundle();
        data.putInt("snapshot_count", mSnapshotService.getPageCount());
        myListener.callbackAction(208, data, null);
      }
      mSnapshotService.start();
    }
  }

  /**
   * Indexes outside 0 to count - 1 are skipped, so with 12 pages a request for 12 or -1 is
   * ignored.
   */
  public void generateSnapshot(int[] pages) {
    if (pages != null) {
      int len = pages.length;
      for (int i = 0; i < len; i++) {
        if (pages[i] >= 0 && pages[i] < mSnapshotService.getPageCount()) {
          mSnapshotService.requestSnapshot(pages[i]);
        }
      }
    }
  }

  /**
   * Stopping drops the service, so the next initSnapshotService builds and prepares a new one.
   */
  public void stopSnapshotService() {
    if (mSnapshotService != null) {
      mSnapshotService.stop();
      mSnapshotService = null;
    }
  }

  /**
   * Returns the mPageCount field; the codec is not asked.
   */
  public int getPageCnt() {
    return mPageCount;
  }

  public void notifyScrollThumbRatio(float ratio) {
    if (myListener != null) {
      myListener.notifyScrollThumbRatio(ratio);
    }
  }

  public void notifyCanDisplay() {
    if (myListener != null) {
      myListener.callbackAction(12, null, null);
    }
  }

  /**
   * Callback 24 tells the host whether the window needs gestures.
   */
  public void setWindowNeedGresture(boolean needGesture) {
    if (myListener != null) {
      Bundle data = new Bundle();
      data.putBoolean("bflag", needGesture);
      myListener.callbackAction(24, data, null);
    }
  }

  /**
   * Callback 204 tells the host whether the document has an outline.
   */
  public void notifyContainOutline(boolean contain) {
    if (myListener != null) {
      Bundle data = new Bundle();
      data.putBoolean("bflag", contain);
      myListener.callbackAction(204, data, null);
    }
  }

  /**
   * Callback 209 carries the page index and the rendered bitmap as a parcelable.
   */
  public void notifySnapshotReady(int index, Bitmap snapshotBmp) {
    if (myListener != null) {
      Bundle data = new Bundle();
      data.putInt("snapshot_index", index);
      data.putParcelable("snapshot", snapshotBmp);
      myListener.callbackAction(209, data, null);
    }
  }

  /**
   * Nothing is cancelled here; toFinish and the terminate methods stop the background work.
   */
  @Override
  public void cancelRenderQueue() {
  }

  /**
   * The version string is answered through action 10000 instead.
   */
  public String getVersion() {
    return null;
  }

  /**
   * This and the following gesture methods forward to the listener and do nothing once it is null.
   */
  public void onSingleTap(int x, int y) {
    if (myListener != null) {
      myListener.onSingleTap(x, y);
    }
  }

  public void onScrollBegin(float value) {
    if (myListener != null) {
      myListener.onScrollBegin(value);
    }
  }

  public void onScroll(float value) {
    if (myListener != null) {
      myListener.onScroll(value);
    }
  }

  public void onScrollEnd(float value) {
    if (myListener != null) {
      myListener.onScrollEnd(value);
    }
  }

  public void onScaleBegin(float value) {
    if (myListener != null) {
      myListener.onScaleBegin(value);
    }
  }

  public void onScaleEnd(float value) {
    if (myListener != null) {
      myListener.onScaleEnd(value);
    }
  }

  /**
   * Callback 50 forwards the view's scroll Bundle unchanged.
   */
  public void onScrollInfo(Bundle data) {
    if (myListener != null) {
      myListener.callbackAction(50, data, null);
    }
  }

  /**
   * Callback 19 carries the code, both in the Bundle and as the third argument. When the real file
   * type is unknown, a second callback 19 follows with errcode -101, the message and the
   * UNEXPECTEDFILE category.
   */
  public void notifyErrorCode(int code, String errorMsg, boolean isRealTypeUnknown) {
    if (myListener != null) {
      Bundle data = new Bundle();
      data.putInt("errcode", code);
      data.putString("realtype", isRealTypeUnknown ? "unknown" : "pdf");
      myListener.callbackAction(19, data, code);
      if (isRealTypeUnknown) {

        Bundle unknownTypeData = new Bundle();
        unknownTypeData.putInt("errcode", -101);
        unknownTypeData.putString("errmsg", errorMsg);
        unknownTypeData.putString("category", "UNEXPECTEDFILE");
        myListener.callbackAction(19, unknownTypeData, code);
      }
    }
  }

  /**
   * Callback 101 reports the current hit index and the total number of hits.
   */
  @MainThread
  public void setFindResult(int currentIndex, int totalCount) {
    if (myListener != null) {
      Bundle data = new Bundle();
      data.putInt("find_curIdx", currentIndex);
      data.putInt("find_total", totalCount);
      myListener.callbackAction(101, data, null);
    }
  }
}

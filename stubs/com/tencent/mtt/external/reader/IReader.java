// Stand-in for the host program's IReader interface, which the app that loads the plug-in hands in.
// It holds only what PDFReader overrides and what the example host calls through it.
package com.tencent.mtt.external.reader;

import android.app.Activity;
import android.view.View;

import dalvik.system.DexClassLoader;

public interface IReader {
  void setActivity(Activity activity);

  void setListener(IReaderCallbackListener listener);

  void setLibsPath(String libsPath, String tempPath);

  void setRootView(View v);

  void openBook(String filePath, String password);

  void addPlugin(DexClassLoader dexclassloader, String classType);

  void setMainView(View view);

  boolean isDocumentTop();

  void setNightMode(boolean nightMode);

  void doAction(int actionType, Object arg0, Object arg1);

  void cancelRenderQueue();

  void toFinish();
}

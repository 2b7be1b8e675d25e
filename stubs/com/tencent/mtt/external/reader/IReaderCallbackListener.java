// Stand-in for the host program's callback interface: the host implements it to hear from the
// plug-in. Only the methods that the plug-in calls are here.
package com.tencent.mtt.external.reader;

public interface IReaderCallbackListener {
  void callbackAction(int actionType, Object arg0, Object arg1);

  void openBookFailed();

  void notifyScrollThumbRatio(float ratio);

  void onSingleTap(int x, int y);

  void onScrollBegin(float value);

  void onScroll(float value);

  void onScrollEnd(float value);

  void onScaleBegin(float value);

  void onScaleEnd(float value);
}

// Stand-in for the host program's outline entry: a title, a zero-based page, a nesting level and
// whether it is the entry of the current page.
package com.tencent.mtt.external.reader;

public class PDFOutlineData {
  private final String title;
  private final int page;
  private final int level;
  private boolean currOutline = false;

  public PDFOutlineData(String title, int page, int level) {
    this.title = title;
    this.page = page;
    this.level = level;
  }

  public String getTitle() {
    return title;
  }

  public int getPage() {
    return page;
  }

  public int getLevel() {
    return level;
  }

  public boolean isCurrOutline() {
    return currOutline;
  }

  public void setCurrOutline(boolean currOutline) {
    this.currOutline = currOutline;
  }

  @Override
  public String toString() {
    return (currOutline ? "* " : "") + level + " " + title + " p" + page;
  }
}

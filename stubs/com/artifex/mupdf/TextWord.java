// Stand-in for the MuPDF viewer's TextWord: a word's box on the page, grown by each character that
// add(TextChar) adds, with the word's text in text.
package com.artifex.mupdf;

import android.graphics.RectF;

import com.artifex.mupdf.fitz.StructuredText;

public class TextWord extends RectF {
  public String text = "";

  public void add(StructuredText.TextChar tc) {
    if (text.isEmpty()) {
      set(tc.bbox);
    } else {
      union(tc.bbox);
    }
    text += new String(Character.toChars(tc.c));
  }
}

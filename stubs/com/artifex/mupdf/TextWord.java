// Stand-in for the MuPDF viewer's TextWord: a word's box on the page, grown by each character that
// a(TextChar) adds, with the word's text in e.
package com.artifex.mupdf;

import android.graphics.RectF;

import com.artifex.mupdf.fitz.StructuredText;

public class TextWord extends RectF {
  public String e = "";

  public void a(StructuredText.TextChar tc) {
    if (e.isEmpty()) {
      set(tc.bbox);
    } else {
      union(tc.bbox);
    }
    e += new String(Character.toChars(tc.c));
  }
}

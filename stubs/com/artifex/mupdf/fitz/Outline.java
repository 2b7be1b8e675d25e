// Stand-in for MuPDF's fitz Outline: one outline entry with its zero-based page (-1 when it leads
// nowhere) and its children.
package com.artifex.mupdf.fitz;

public class Outline {
  public String title;
  public int page;
  public Outline[] down;
}

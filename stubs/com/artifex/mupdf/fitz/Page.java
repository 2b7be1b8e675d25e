// Stand-in for MuPDF's fitz Page: its size, drawing it into an android Bitmap, its text with the
// box of each character, and finding text, all through Apache PDFBox.
package com.artifex.mupdf.fitz;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class Page {
  private final Document doc;
  private final int number;

  Page(Document doc, int number) {
    this.doc = doc;
    this.number = number;
  }

  /** The page's box in points, turned as the page is shown. */
  public RectF getBounds() {
    PDPage page = doc.pdf.getPage(number);
    PDRectangle box = page.getCropBox();
    boolean turned = page.getRotation() % 180 != 0;
    return new RectF(0, 0, turned ? box.getHeight() : box.getWidth(),
        turned ? box.getWidth() : box.getHeight());
  }

  /** Draws the page at the scale from the bitmap's top-left corner, on white. */
  public void draw(Bitmap bitmap, float scale) throws IOException {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setBackground(java.awt.Color.WHITE);
    g.clearRect(0, 0, w, h);
    doc.renderer.renderPageToGraphics(number, g, scale, scale);
    g.dispose();
    bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
  }

  public StructuredText toStructuredText() throws IOException {
    return new StructuredText(doc.pdf, number);
  }

  /** The box of each place where the text stands on a line, ignoring case. */
  public RectF[] search(String needle) throws IOException {
    ArrayList<RectF> hits = new ArrayList<RectF>();
    String wanted = needle.toLowerCase(Locale.ROOT);
    for (StructuredText.TextBlock block : toStructuredText().getBlocks()) {
      for (StructuredText.TextLine line : block.lines) {
        String text = line.toString().toLowerCase(Locale.ROOT);
        for (int at = text.indexOf(wanted); at >= 0; at = text.indexOf(wanted, at + 1)) {
          RectF hit = new RectF(line.chars[at].bbox);
          for (int i = at + 1; i < at + wanted.length(); i++) {
            hit.union(line.chars[i].bbox);
          }
          hits.add(hit);
        }
      }
    }
    return hits.toArray(new RectF[0]);
  }
}

// Stand-in for MuPDF's fitz StructuredText: a page's text as blocks of lines of characters, each
// character with its box in page units (origin at the top-left), read by Apache PDFBox.
package com.artifex.mupdf.fitz;

import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the text from PDFBox's stripper for the one page, sorted by position, rather than from
 * MuPDF's own text extraction. PDFBox's line and paragraph breaks close each line and block. A
 * word gap becomes a zero-width space at the end of the previous character. A glyph that maps to
 * several code points has its width split evenly among them.
 */
public class StructuredText {
  private final ArrayList<TextBlock> blocks = new ArrayList<TextBlock>();
  private final ArrayList<TextLine> lines = new ArrayList<TextLine>();
  private final ArrayList<TextChar> chars = new ArrayList<TextChar>();

  StructuredText(PDDocument pdf, int number) throws IOException {
    PDFTextStripper stripper = new PDFTextStripper() {
      @Override
      protected void writeString(String text, List<TextPosition> positions) {
        for (TextPosition p : positions) {
          int[] codes = p.getUnicode().codePoints().toArray();
          float w = p.getWidthDirAdj() / codes.length;
          for (int i = 0; i < codes.length; i++) {
            float left = p.getXDirAdj() + w * i;
            add(codes[i], new RectF(left, p.getYDirAdj() - p.getHeightDir(), left + w,
                p.getYDirAdj()));
          }
        }
      }

      @Override
      protected void writeWordSeparator() {
        if (!chars.isEmpty()) {
          RectF last = chars.get(chars.size() - 1).bbox;
          add(' ', new RectF(last.right, last.top, last.right, last.bottom));
        }
      }

      @Override
      protected void writeLineSeparator() {
        endLine();
      }

      @Override
      protected void writeParagraphEnd() {
        endBlock();
      }
    };
    stripper.setSortByPosition(true);
    stripper.setStartPage(number + 1);
    stripper.setEndPage(number + 1);
    stripper.writeText(pdf, new StringWriter());
    endBlock();
  }

  private void add(int c, RectF bbox) {
    TextChar ch = new TextChar();
    ch.c = c;
    ch.bbox = bbox;
    chars.add(ch);
  }

  private void endLine() {
    if (!chars.isEmpty()) {
      TextLine line = new TextLine();
      line.chars = chars.toArray(new TextChar[0]);
      lines.add(line);
      chars.clear();
    }
  }

  private void endBlock() {
    endLine();
    if (!lines.isEmpty()) {
      TextBlock block = new TextBlock();
      block.lines = lines.toArray(new TextLine[0]);
      blocks.add(block);
      lines.clear();
    }
  }

  public TextBlock[] getBlocks() {
    return blocks.toArray(new TextBlock[0]);
  }

  /** The text, a line a row. */
  public String asText() {
    StringBuilder text = new StringBuilder();
    for (TextBlock block : blocks) {
      for (TextLine line : block.lines) {
        text.append(line).append('\n');
      }
    }
    return text.toString();
  }

  public static class TextBlock {
    public TextLine[] lines;
  }

  public static class TextLine {
    public TextChar[] chars;

    /** One char per TextChar, so that an index in the string is an index in chars. */
    @Override
    public String toString() {
      StringBuilder text = new StringBuilder();
      for (TextChar ch : chars) {
        text.append((char) ch.c);
      }
      return text.toString();
    }
  }

  public static class TextChar {
    public int c;
    public RectF bbox;
  }
}

// Stand-in for MuPDF's fitz Document, which no registry serves: the members that the plug-in calls,
// with the work handed on to Apache PDFBox.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Document {
  private final File file;
  PDDocument pdf;
  PDFRenderer renderer;

  private Document(File file) {
    this.file = file;
  }

  /** Opens a PDF file; one that needs a password stays locked until authenticatePassword. */
  public static Document openDocument(String filename) throws IOException {
    Document doc = new Document(new File(filename));
    doc.open("");
    return doc;
  }

  public boolean needsPassword() {
    return pdf == null;
  }

  public boolean authenticatePassword(String password) {
    try {
      return open(password);
    } catch (IOException e) {
      return false;
    }
  }

  private boolean open(String password) throws IOException {
    try {
      PDDocument opened = Loader.loadPDF(file, password);
      destroy();
      pdf = opened;
      renderer = new PDFRenderer(pdf);
      return true;
    } catch (InvalidPasswordException e) {
      return false;
    }
  }

  public int countPages() {
    return pdf.getNumberOfPages();
  }

  public Page loadPage(int number) {
    return new Page(this, number);
  }

  /** The outline's top entries, each with its children under down; null when there is none. */
  public Outline[] loadOutline() throws IOException {
    PDDocumentOutline outline = pdf.getDocumentCatalog().getDocumentOutline();
    return outline == null ? null : outlineOf(outline);
  }

  private Outline[] outlineOf(PDOutlineNode node) throws IOException {
    ArrayList<Outline> entries = new ArrayList<Outline>();
    for (PDOutlineItem item : node.children()) {
      Outline entry = new Outline();
      entry.title = item.getTitle();
      entry.page = pdf.getPages().indexOf(item.findDestinationPage(pdf));
      entry.down = item.hasChildren() ? outlineOf(item) : null;
      entries.add(entry);
    }
    return entries.toArray(new Outline[0]);
  }

  public void destroy() {
    if (pdf != null) {
      try {
        pdf.close();
      } catch (IOException e) {
        // closing a read-only document loses nothing
      }
      pdf = null;
    }
  }
}

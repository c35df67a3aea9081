/*
 * Backs PdfRenderer and its Page under Robolectric; pages are made through Page's constructor,
 * which ShadowPage turns into a no-op.
 */
package com.syrebex.preview.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's PDF renderer, whose constructor throws under Robolectric (no native
 * renderer): the page count is read from the file's page tree and pages render blank, A4 sized.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  private static final Pattern COUNT = Pattern.compile("/Type\\s*/Pages\\b[^>]*?/Count\\s+(\\d+)");
  @RealObject private PdfRenderer renderer;
  private int pageCount;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    // Reads through a duplicate, so the caller's descriptor keeps its position and stays open.
    try (FileInputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(input.dup())) {
      String text = new String(stream.readAllBytes(), StandardCharsets.ISO_8859_1);
      Matcher matcher = COUNT.matcher(text);
      if (!text.startsWith("%PDF-") || !matcher.find()) throw new IOException("file not in PDF format or corrupted");
      pageCount = Integer.parseInt(matcher.group(1));
    }
  }

  @Implementation
  protected int getPageCount() { return pageCount; }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    // The platform throws IllegalStateException while another page is still open; this opens any
    // number of pages at once.
    if (index < 0 || index >= pageCount) throw new IllegalArgumentException("Invalid page index");
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close() {}

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    @Implementation protected void __constructor__(PdfRenderer renderer, int index) {}
    @Implementation protected int getWidth() { return 595; }
    @Implementation protected int getHeight() { return 842; }
    @Implementation protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {}
    @Implementation protected void close() {}
  }
}

/*
 * Renders every page of a PDF into a bitmap as wide as the screen and stacks the bitmaps in a
 * vertical scroll view titled with the file name; if opening or rendering fails, it shows a toast
 * and finishes.
 */
package com.syrebex.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;

/** Shows the pages of the PDF named by the "file" extra (an absolute path), one under another. */
public final class PdfViewerActivity extends Activity {
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout pages = new LinearLayout(this);
    pages.setOrientation(LinearLayout.VERTICAL);
    // String.valueOf turns a missing extra into the path "null", which fails to open and takes the
    // error path.
    File file = new File(String.valueOf(getIntent().getStringExtra("file")));
    try (ParcelFileDescriptor input = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
         PdfRenderer renderer = new PdfRenderer(input)) {
      int width = getResources().getDisplayMetrics().widthPixels;
      for (int index = 0; index < renderer.getPageCount(); index++) {
        try (PdfRenderer.Page page = renderer.openPage(index)) {
          // The height keeps the page's aspect ratio in whole pixels: a 1080-pixel screen and a
          // 595×842 page give 1080*842/595 = 1528.
          Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
          // A new bitmap starts transparent, so each page is drawn over white.
          bitmap.eraseColor(Color.WHITE);
          page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
          ImageView view = new ImageView(this);
          view.setImageBitmap(bitmap);
          view.setAdjustViewBounds(true);
          pages.addView(view);
        }
      }
    } catch (Exception error) {
      Toast.makeText(this, "Не удалось открыть PDF", Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    setTitle(file.getName());
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(Color.rgb(238, 243, 247));
    scroll.addView(pages);
    setContentView(scroll);
  }
}

package com.syrebex.preview;

import static com.syrebex.preview.stubs.Screens.await;
import static com.syrebex.preview.stubs.Screens.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.ImageView;

import com.syrebex.preview.stubs.StandIns;

import java.io.File;
import java.io.InputStream;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PdfBridgeTest {
  private ReaderPage page;

  @Before public void signedIn() throws Exception {
    StandIns.install();
    page = ReaderPage.signedIn();
  }

  private JSONObject pdf(String id, String command, String key) throws Exception {
    page.bridge.pdf(id, command);
    return page.reply("konspektPdfNativeResult", id, key);
  }

  private JSONObject prepared(int pages) throws Exception {
    JSONObject prepared = pdf("prepare", "{\"op\":\"prepare\",\"items\":[{\"blockId\":\"intro\",\"title\":\"Intro\",\"pages\":" + pages + "}]}", "ok");
    return prepared.getJSONArray("items").getJSONObject(0);
  }

  private String handle(int pages) throws Exception {
    // The handle from the download reply is what the action commands take.
    return pdf("download", new JSONObject().put("op", "download").put("item", prepared(pages)).toString(), "ok").getString("handle");
  }

  private JSONObject action(String action, String handle) throws Exception {
    return pdf(action, "{\"op\":\"action\",\"action\":\"" + action + "\",\"files\":[{\"handle\":\"" + handle + "\"}]}", "ok");
  }

  @Test public void pingAndPrepareReachTheGateway() throws Exception {
    assertTrue(pdf("ping", "{\"op\":\"ping\"}", "ok").getBoolean("ok"));
    JSONObject item = prepared(2);
    assertEquals("Intro.pdf", item.getString("filename"));
    assertTrue(item.getLong("size") > 0);
    // An unknown op still gets an ok-keyed reply, which carries the error code.
    assertEquals("PDF_ACTION_INVALID", pdf("bad", "{\"op\":\"print\"}", "ok").getString("error"));
  }

  @Test public void downloadReportsProgressAndKeepsTheFile() throws Exception {
    JSONObject item = prepared(3000);
    page.bridge.pdf("download", new JSONObject().put("op", "download").put("item", item).toString());
    // The first wait ends at a reply carrying progress, the second at the final ok reply; progress
    // stays within 0 to 99 before completion.
    long progress = page.reply("konspektPdfNativeResult", "download", "progress").getLong("progress");
    assertTrue(progress >= 0 && progress <= 99);
    JSONObject done = page.reply("konspektPdfNativeResult", "download", "ok");
    assertEquals(item.getLong("size"), done.getLong("size"));
  }

  @Test public void aCancelledDownloadLeavesNoFile() throws Exception {
    JSONObject item = prepared(5000);
    page.bridge.pdf("download", new JSONObject().put("op", "download").put("item", item).toString());
    page.reply("konspektPdfNativeResult", "download", "progress");
    page.bridge.pdf("cancel", "{\"op\":\"cancel\",\"target\":\"download\"}");
    JSONObject done = page.reply("konspektPdfNativeResult", "download", "ok");
    // Depending on when the cancel lands, the download ends as cancelled or as a network failure;
    // either way no .part file is left in the cache's shared folder.
    assertTrue(Set.of("PDF_CANCELLED", "PDF_NETWORK").contains(done.getString("error")));
    assertEquals(0, new File(page.activity.getCacheDir(), "shared").list((dir, name) -> name.endsWith(".part")).length);
  }

  @Test public void aSizeThatDoesNotMatchIsInvalid() throws Exception {
    JSONObject item = prepared(2);
    // Claiming one byte more than the gateway sends makes the check of the finished file fail.
    item.put("size", item.getLong("size") + 1);
    assertEquals("PDF_INVALID", pdf("download", new JSONObject().put("op", "download").put("item", item).toString(), "ok").getString("error"));
  }

  @Test public void viewShowsThePages() throws Exception {
    assertTrue(action("view", handle(3)).getBoolean("ok"));
    Intent view = shadowOf(page.activity).getNextStartedActivity();
    // The viewer is built from the very intent the view action started; with ShadowPdfRenderer
    // reading three pages from the file, it shows three images.
    PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, view).setup().get();
    assertEquals(3, views(viewer, ImageView.class).size());

    // A path with no file behind it makes the viewer finish and show a toast.
    PdfViewerActivity broken = Robolectric.buildActivity(PdfViewerActivity.class, new Intent().putExtra("file", "/missing.pdf")).setup().get();
    assertTrue(broken.isFinishing());
    assertEquals("Не удалось открыть PDF", ShadowToast.getTextOfLatestToast());
  }

  @Test public void saveWritesTheChosenDocument() throws Exception {
    action("save", handle(2));
    ShadowActivity shadow = shadowOf(page.activity);
    ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
    assertEquals("Intro.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    File target = new File(page.activity.getCacheDir(), "saved.pdf");
    // The picker is answered with a file URI in the cache; await runs the looper until the success
    // toast appears, and only then is the file checked.
    shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
    await(() -> "PDF сохранён".equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(target.length() > 0);
  }

  @Test public void shareHandsOutAContentUriThatTheProviderOpens() throws Exception {
    action("share", handle(2));
    // The send intent sits inside a chooser as EXTRA_INTENT, with read permission granted on a
    // content URI rather than a file path.
    Intent send = shadowOf(page.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", uri.getScheme());
    try (InputStream input = page.activity.getContentResolver().openInputStream(uri)) {
      // The provider serves the file's bytes, its display name and the PDF type.
      assertEquals("%PDF-", new String(input.readNBytes(5)));
    }
    try (Cursor row = page.activity.getContentResolver().query(uri, null, null, null, null)) {
      row.moveToFirst();
      assertEquals("Intro.pdf", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
    }
    assertEquals("application/pdf", page.activity.getContentResolver().getType(uri));

    // The text op shares plain text through the same chooser, with no file.
    assertTrue(pdf("text", "{\"op\":\"text\",\"title\":\"Введение\",\"text\":\"Конспект\"}", "ok").getBoolean("ok"));
    Intent text = shadowOf(page.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Конспект", text.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test public void gatewayErrorsMapToCodes() {
    // The arguments are the status, the content type and the body's code. A non-JSON response
    // gives PDF_GATEWAY, and 403 gives PDF_AUTH whatever the code. The JSON type matches in any
    // case or with parameters, 502 gives PDF_SERVER, and a 404 without a code gives PDF_NETWORK.
    assertEquals("PDF_GATEWAY", PdfHttpError.code(401, "text/html", null));
    assertEquals("PDF_AUTH", PdfHttpError.code(403, "application/json; charset=utf-8", "PDF_NOT_FOUND"));
    assertEquals("PDF_NOT_FOUND", PdfHttpError.code(404, "Application/JSON", "PDF_NOT_FOUND"));
    assertEquals("PDF_SERVER", PdfHttpError.code(502, "application/json", "bad gateway"));
    assertEquals("PDF_NETWORK", PdfHttpError.code(404, "application/json", null));
  }
}

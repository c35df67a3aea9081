/*
 * Keeps each signed-in user's bookmarks as JSON rows in a private SQLite table, and moves bookmark
 * text between the page and files through the system document pickers and share sheet. `storage`
 * answers list, remove and put requests at once with a JSON string. `transfer` starts a picker or
 * share on the UI thread and records a single pending operation (id, text, owner). The activity
 * must pass its activity results to `result`, which reads or writes the chosen document on a
 * worker thread. Every outcome ends in `finish`, which clears the pending state and calls back
 * into the page; an empty owner id is treated as signed out and rejected.
 */
package com.syrebex.preview;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebView;

import com.syrebex.preview.mobile.security.AndroidKeystoreSessionStore;
import com.syrebex.preview.mobile.security.SecureSessionStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BookmarkBridge {
  /**
   * Request codes that tell import results from export results in `result`; any other code is left
   * to the caller.
   */
  private static final int IMPORT = 7940, EXPORT = 7941;
  private final Activity activity;
  private final WebView view;
  private final SQLiteDatabase db;
  private final Supplier<String> identity;
  /**
   * State of the one outstanding transfer: while `pendingId` is non-null, new transfers are
   * rejected until `finish` clears it.
   */
  private String pendingId, pendingText, pendingOwner;

  public BookmarkBridge(Activity activity, WebView view) {
    this(activity, view, () -> readOwner(activity));
  }

  /**
   * The composite primary key keeps ids per owner, so two users may store the same bookmark id
   * without clashing.
   */
  BookmarkBridge(Activity activity, WebView view, Supplier<String> identity) {
    this.identity = identity;
    this.activity = activity; this.view = view;
    this.db = activity.openOrCreateDatabase("bookmarks-v1.db", Context.MODE_PRIVATE, null);
    db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks("
      + "owner TEXT NOT NULL,id TEXT NOT NULL,json TEXT NOT NULL,PRIMARY KEY(owner,id))");
  }

  public String owner() { return identity.get(); }

  /**
   * A missing session and any failure to read it both give an empty string, which callers treat as
   * not signed in.
   */
  private static String readOwner(Activity activity) {
    try {
      SecureSessionStore.Session session =
        new AndroidKeystoreSessionStore(activity).readSession();
      return session == null ? "" : session.userId();
    } catch (Exception ignored) { return ""; }
  }

  /** Handles list, remove and put requests on the signed-in owner's stored bookmarks. */
  public synchronized String storage(String raw) {
    // Bad JSON, a missing field, an unknown op and database errors all collapse into the same
    // generic error response; the specific message is dropped.
    try {
      String ownerId = owner();
      if (ownerId.isEmpty()) throw new IOException("Войдите в аккаунт");
      JSONObject request = new JSONObject(raw);
      String op = request.getString("op");
      if (op.equals("list")) {
        JSONArray out = new JSONArray();
        // Each stored string is parsed back, so `items` holds JSON objects rather than strings.
        try (Cursor c = db.rawQuery("SELECT json FROM bookmarks WHERE owner=?",
            new String[] { ownerId })) {
          while (c.moveToNext()) out.put(new JSONObject(c.getString(0)));
        }
        return new JSONObject().put("ok", true).put("items", out).toString();
      }
      // Removing an id that is not stored deletes nothing and still reports success.
      if (op.equals("remove"))
        db.delete("bookmarks", "owner=? AND id=?", new String[] { ownerId, request.getString("id") });
      else if (op.equals("put")) {
        JSONArray items = request.getJSONArray("items");
        // The batch is all-or-nothing: if any item throws, for example the second of three has no
        // `id`, `setTransactionSuccessful` is skipped and `endTransaction` rolls back the whole
        // batch.
        db.beginTransaction();
        try {
          for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            ContentValues row = new ContentValues();
            // The row's owner always comes from the session, whatever the item contains.
            row.put("owner", ownerId);
            row.put("id", item.getString("id"));
            row.put("json", item.toString());
            // With REPLACE, putting an existing id for this owner overwrites its JSON; a return of
            // -1 means the insert failed.
            if (db.insertWithOnConflict("bookmarks", null, row, SQLiteDatabase.CONFLICT_REPLACE) < 0)
              throw new IOException("Недостаточно места");
          }
          db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
      } else if (!op.equals("list") && !op.equals("remove"))
        throw new IOException("Неизвестное действие");
      return "{\"ok\":true}";
    } catch (Exception error) {
      try {
        return new JSONObject().put("ok", false)
          .put("error", "Не удалось сохранить закладки на устройстве").toString();
      } catch (Exception ignored) { return "{}"; }
    }
  }

  /** Starts an import, share or export of bookmark text; the outcome is reported back to the page. */
  public void transfer(String id, String raw) {
    // Runs on the UI thread because it starts activities; `pendingId` is set before the owner
    // check, so that check's failure clears it again in `finish`.
    activity.runOnUiThread(() -> {
      try {
        if (pendingId != null) throw new IOException("Завершите предыдущую операцию");
        JSONObject request = new JSONObject(raw);
        pendingId = id; pendingOwner = owner();
        if (pendingOwner.isEmpty()) throw new IOException("Войдите в аккаунт");
        if (request.getString("op").equals("import")) {
          Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
            .addCategory(Intent.CATEGORY_OPENABLE);
          activity.startActivityForResult(intent, IMPORT);
        } else if (request.getString("op").equals("share")) {
          // A random subdirectory per share keeps two shares with the same filename from
          // overwriting each other.
          File directory = new File(activity.getCacheDir(), "shared/" + UUID.randomUUID());
          if (!directory.mkdirs()) throw new IOException();
          // Characters not allowed in file names become '-', e.g. "a/b:c.json" becomes
          // "a-b-c.json".
          File file = new File(directory, request.getString("filename")
            .replaceAll("[\\\\/:*?\"<>|]", "-"));
          try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(request.getString("text").getBytes(StandardCharsets.UTF_8));
          }
          // The URI names the cache file by its random directory and file name under the package's
          // ".files" authority.
          Uri uri = new Uri.Builder().scheme("content")
            .authority(activity.getPackageName() + ".files").appendPath(directory.getName())
            .appendPath(file.getName()).build();
          // The read grant, together with the ClipData, lets the receiving app open the URI.
          Intent intent = new Intent(Intent.ACTION_SEND).setType("application/json")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          intent.setClipData(ClipData.newUri(activity.getContentResolver(), "Закладки", uri));
          activity.startActivity(Intent.createChooser(intent, "Передать закладки"));
          // Sharing reports success as soon as the chooser opens; no activity result is awaited.
          finish(id, null, null);
        } else {
          // The export text is kept until `result`, because the picker only returns the
          // destination.
          pendingText = request.getString("text");
          Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json")
              .addCategory(Intent.CATEGORY_OPENABLE)
              .putExtra(Intent.EXTRA_TITLE, request.getString("filename"));
          activity.startActivityForResult(intent, EXPORT);
        }
      } catch (Exception error) { finish(id, null, error.getMessage()); }
    });
  }

  private void finish(String id, String text, String error) {
    // The operation's own pending state is cleared before reporting, so the page can start a new
    // transfer when it receives the callback; a rejected second transfer leaves the first pending.
    if (Objects.equals(id, pendingId)) pendingId = pendingText = pendingOwner = null;
    try {
      JSONObject result = new JSONObject().put("ok", error == null);
      if (text != null) result.put("text", text);
      if (error != null) result.put("error", error);
      // `JSONObject.quote` turns the id into a quoted, escaped script string; the result object
      // becomes an object literal.
      String script = "window.konspektBookmarkTransferResult("
        + JSONObject.quote(id) + "," + result + ")";
      // Posted to the UI thread because `finish` is also called from the transfer worker thread.
      activity.runOnUiThread(() -> view.evaluateJavascript(script, null));
    } catch (Exception ignored) {}
  }

  /**
   * Returns true for the two bookmark codes, even when nothing is pending, so the caller treats
   * them as handled.
   */
  public boolean result(int code, int outcome, Intent data) {
    if (code != IMPORT && code != EXPORT) return false;
    // Copied into locals before the worker thread starts.
    String id = pendingId, text = pendingText, owner = pendingOwner;
    if (id == null) return true;
    if (outcome != Activity.RESULT_OK || data == null) { finish(id, null, "Операция отменена"); return true; }
    new Thread(() -> {
      try {
        // If the signed-in account changed while the picker was open, the file is neither read nor
        // written.
        if (!owner().equals(owner)) throw new IOException("Аккаунт изменился. Повторите действие.");
        if (code == IMPORT) {
          try (InputStream input = activity.getContentResolver().openInputStream(data.getData());
              ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[65536]; int read;
            while ((read = input.read(buffer)) != -1) {
              // The size is checked before writing, so at most 64,000,000 bytes are accepted:
              // 63,990,000 buffered plus a 65,536-byte read gives 64,055,536 and fails.
              if (output.size() + read > 64_000_000)
                throw new IOException("Файл слишком большой: максимум 64 МБ за один импорт");
              output.write(buffer, 0, read);
            }
            finish(id, output.toString("UTF-8"), null);
          }
        } else {
          try (OutputStream output = activity.getContentResolver().openOutputStream(data.getData())) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
          }
          finish(id, null, null);
        }
      } catch (Exception error) { finish(id, null, "Не удалось прочитать или сохранить файл закладок"); }
    }, "bookmarks-transfer").start();
    return true;
  }
}

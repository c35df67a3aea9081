/*
 * Maps content URIs with exactly two path segments to files under the cache's shared directory and
 * serves them read-only. query reports the display name and size, and getType picks a MIME type
 * from the extension. openFile opens a read-only descriptor, and every write operation throws.
 */
package com.syrebex.preview;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves the files that PdfBridge and BookmarkBridge share, read-only, as
 * content://<package>.files/<dir>/<name> for cache/shared/<dir>/<name>.
 */
public final class SharedFilesProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }

  private File file(Uri uri) throws FileNotFoundException {
    List<String> path = uri.getPathSegments();
    if (path.size() != 2 || path.contains("..")) throw new FileNotFoundException(uri.toString());
    File file = new File(new File(new File(getContext().getCacheDir(), "shared"), path.get(0)), path.get(1));
    // Directories and absent files are also reported as not found.
    if (!file.isFile()) throw new FileNotFoundException(uri.toString());
    return file;
  }

  @Override public String getType(Uri uri) {
    String name = uri.getLastPathSegment();
    return name == null ? null : name.endsWith(".pdf") ? "application/pdf"
      : name.endsWith(".json") ? "application/json" : "application/octet-stream";
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    File file;
    // A URI that resolves to no file yields a null cursor rather than an exception.
    try { file = file(uri); } catch (FileNotFoundException missing) { return null; }
    // Without a projection, the two openable columns are returned; a requested column other than
    // these gets null in the single row.
    String[] columns = projection != null ? projection : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
    Object[] row = new Object[columns.length];
    for (int i = 0; i < columns.length; i++) {
      row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName()
        : OpenableColumns.SIZE.equals(columns[i]) ? (Object) file.length() : null;
    }
    MatrixCursor cursor = new MatrixCursor(columns, 1);
    cursor.addRow(row);
    return cursor;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any mode other than exactly "r", including "rw", is refused with SecurityException.
    if (!"r".equals(mode)) throw new SecurityException("read-only");
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
